/*
 * Asks to confirm a reserved order, identified by the inherited orderIdx.
 */
package rhen.taxiandroid.protocol;

public class PacketConfirmReservOrderRequest extends AbstractPacketTakeOrder {
    public String toString() {
        return "PacketConfirmReservOrderRequest [orderIdx=" + orderIdx + "]";
    }
}
