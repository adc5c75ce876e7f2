/*
 * Answer to the reserved-order confirmation; toString shows the inherited message and success
 * flag.
 */
package rhen.taxiandroid.protocol;

public class PacketConfirmReservOrderResponse extends AbstractPacketSimpleResponse {

    public String toString() {
        return "PacketConfirmReservOrderResponse [message=" + message + ", successful=" + successful + "]";
    }

}
