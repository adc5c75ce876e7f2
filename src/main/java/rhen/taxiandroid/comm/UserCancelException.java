/*
 * A checked exception that IConnection.connect declares; it carries no message.
 */
package rhen.taxiandroid.comm;

@SuppressWarnings("serial")
public class UserCancelException extends Exception {

}
