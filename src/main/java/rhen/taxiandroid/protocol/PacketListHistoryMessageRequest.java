/*
 * Request with no fields of its own beyond AbstractPacketUniversal.
 */
package rhen.taxiandroid.protocol;

public class PacketListHistoryMessageRequest extends AbstractPacketUniversal {

	@Override
	public String toString() {
		return "PacketListHistoryMessageRequest []";
	}

	

}
