/*
 * Adds only a toString showing the inherited orderIdx and waitTime, the latter cast to int.
 */
package rhen.taxiandroid.protocol;

public class PacketTakeFreeOrderRequest extends AbstractPacketTakeOrder {


	@Override
	public String toString() {
		return "PacketTakeFreeOrderRequest [orderIdx=" + orderIdx + ", waitTime=" + (int) waitTime + "]";
	}

}
