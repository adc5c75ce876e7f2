/*
 * Answer to the finishing request; toString shows the inherited message and success flag.
 */
package rhen.taxiandroid.protocol;

public class PacketFinishOsmotrResponse extends AbstractPacketSimpleResponse {

    
    public String toString() {
        return "PacketFinishOsmotrResponse [message=" + message + ", successful=" + successful
            + "]";
    } 
}
