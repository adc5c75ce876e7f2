/*
 * Carries the inherited message and success flag and prints both in its text form.
 */
package rhen.taxiandroid.protocol;

public class PacketTakeFreeOrderResponse extends AbstractPacketSimpleResponse {

	public String toString() {
		return "PacketTakeFreeOrderResponse [message=" + message + ", successful=" + successful + "]";
	}

}
