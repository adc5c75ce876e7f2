/*
 * Carries the inherited message and success flag and prints both in its text form.
 */
package rhen.taxiandroid.protocol;

public class PacketVersionInfoResponse extends AbstractPacketSimpleResponse {

	public String toString() {
		return "PacketVersionInfoResponse [message=" + message + ", successful=" + successful + "]";
	}

}
