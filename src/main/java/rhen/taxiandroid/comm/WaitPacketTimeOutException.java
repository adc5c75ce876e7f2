/*
 * Thrown by sendPacketAndWait when no matching reply has arrived by the end of the wait.
 */
package rhen.taxiandroid.comm;

@SuppressWarnings("serial")
public class WaitPacketTimeOutException extends Exception {

}
