/*
 * Abstract base for a connection. It keeps the events listener given at construction and leaves
 * connect, disconnect and sendPacket to subclasses, which report received packets and errors
 * through that listener.
 */
package rhen.taxiandroid.comm;

import java.io.IOException;

import rhen.taxiandroid.protocol.Packet;

public abstract class IConnection {
  protected IConnectionEvents eventListener;

  public IConnection(IConnectionEvents evtListener) {
    eventListener = evtListener;
  }

  public abstract void connect() throws IOException, UserCancelException,
      SecurityException;

  public abstract void disconnect();

  public abstract void sendPacket(Packet packet) throws IOException;
}
