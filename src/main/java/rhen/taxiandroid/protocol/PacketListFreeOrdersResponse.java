/*
 * Response carrying the orders list inherited from AbstractPacketListOrders; it adds only
 * toString.
 */
package rhen.taxiandroid.protocol;

public class PacketListFreeOrdersResponse extends AbstractPacketListOrders {

	@Override
	public String toString() {
		return "PacketListFreeOrdersResponse [orders=" + orders + "]";
	}

	
}
