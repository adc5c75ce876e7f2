/*
 * Response carrying the orders list inherited from AbstractPacketListOrders; it adds only
 * toString.
 */
package rhen.taxiandroid.protocol;

public class PacketListHistoryOrderResponse extends AbstractPacketListOrders {

	@Override
	public String toString() {
		return "PacketListHistoryOrderResponse [orders=" + orders + "]";
	}

	
}
