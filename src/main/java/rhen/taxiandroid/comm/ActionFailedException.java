/*
 * A checked exception with no message or fields of its own.
 */
package rhen.taxiandroid.comm;

@SuppressWarnings("serial")
public class ActionFailedException extends Exception {

}
