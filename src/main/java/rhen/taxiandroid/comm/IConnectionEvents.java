/*
 * Callbacks a connection makes: one for each received packet, and one on an error.
 */
package rhen.taxiandroid.comm;

import rhen.taxiandroid.protocol.Packet;

public interface IConnectionEvents {
  public abstract void onReadPacket(Packet packet);

  public abstract void onConnectionError(String message, Exception e);
}
