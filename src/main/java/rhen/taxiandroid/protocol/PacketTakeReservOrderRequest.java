/*
 * Adds only a text form to the inherited order-taking packet, printing the inherited orderIdx.
 */
package rhen.taxiandroid.protocol;

/***
 * Заказ взят
 *
 */

public class PacketTakeReservOrderRequest extends AbstractPacketTakeOrder {

	public String toString() {
		return "PacketTakeReservOrderRequest [orderIdx=" + orderIdx + "]";
	}

}
