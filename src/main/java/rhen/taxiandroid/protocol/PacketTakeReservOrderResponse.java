/*
 * Carries the inherited message and success flag and prints both in its text form.
 */
package rhen.taxiandroid.protocol;

public class PacketTakeReservOrderResponse extends AbstractPacketSimpleResponse {

	public String toString() {
		return "PacketTakeReservOrderResponse [message=" + message + ", successful=" + successful + "]";
	}

}
