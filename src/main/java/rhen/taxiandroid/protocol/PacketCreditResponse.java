/*
 * Answer to the credit request; toString shows the inherited message and success flag.
 */
package rhen.taxiandroid.protocol;

public class PacketCreditResponse extends AbstractPacketSimpleResponse {

    @Override
    public String toString() {
        return "PacketCreditResponse [message=" + message + ", successful=" + successful + "]";
    }

}
