/*
 * Response carrying only the message and successful fields from AbstractPacketSimpleResponse, plus
 * its own toString.
 */
package rhen.taxiandroid.protocol;

public class PacketPredlagResponseAcc extends AbstractPacketSimpleResponse {

	@Override
	public String toString() {
		return "PacketPredlagResponseAcc [message=" + message + ", successful=" + successful + "]";
	}



}
