/*
 * Carries the inherited message and success flag and prints both in its text form.
 */
package rhen.taxiandroid.protocol;

public class PacketTripFinishedInfoResponse extends AbstractPacketSimpleResponse {

	public String toString() {
		return "PacketTripFinishedInfoResponse [message=" + message + ", successful=" + successful + "]";
	}

}
