/*
 * Thrown by PacketWaiter.sendPacketAndWait when clear() cancels its pending wait.
 */
package rhen.taxiandroid.comm;

@SuppressWarnings("serial")
public class CancelPacketTimeOutException extends Exception {

}
