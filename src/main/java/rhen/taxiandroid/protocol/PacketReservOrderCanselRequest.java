/*
 * Adds only a toString showing the orderIdx inherited from AbstractPacketTakeOrder.
 */
package rhen.taxiandroid.protocol;

public class PacketReservOrderCanselRequest extends AbstractPacketTakeOrder {

	@Override
	public String toString() {
		return "PacketReservOrderCanselRequest [orderIdx=" + orderIdx + "]";
	}

	

}
