/*
 * Adds only a fixed-label toString to the inherited simple-response behaviour.
 */
package rhen.taxiandroid.protocol;

public class PacketRatingResponse extends AbstractPacketSimpleResponse {

	@Override
	public String toString() {
		return "PacketRatingResponse";
	}
}
