/*
 * Answer to the dinner request; toString shows the inherited message and success flag.
 */
package rhen.taxiandroid.protocol;

public class PacketEkipSetDinnerResponse extends AbstractPacketSimpleResponse {

    public String toString() {
        return "PacketEkipSetDinnerResponse [message=" + message + ", successful=" + successful
            + "]";
    }
    
}
