/*
 * Request with no fields of its own beyond AbstractPacketUniversal.
 */
package rhen.taxiandroid.protocol;

public class PacketListHistoryOrderRequest extends AbstractPacketUniversal {

	@Override
	public String toString() {
		return "PacketListHistoryOrderRequest []";
	}
	
	

}
