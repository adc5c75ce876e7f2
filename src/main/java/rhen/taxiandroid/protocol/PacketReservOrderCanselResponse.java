/*
 * Adds only a toString showing the message and successful values inherited from
 * AbstractPacketSimpleResponse.
 */
package rhen.taxiandroid.protocol;

public class PacketReservOrderCanselResponse extends AbstractPacketSimpleResponse {

	@Override
	public String toString() {
		return "PacketReservOrderCanselResponse [message=" + message + ", successful=" + successful + "]";
	}
	
}
