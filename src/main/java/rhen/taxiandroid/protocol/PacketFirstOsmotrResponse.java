/*
 * Answer to the first request; toString shows the inherited message and success flag.
 */
package rhen.taxiandroid.protocol;

public class PacketFirstOsmotrResponse extends AbstractPacketSimpleResponse {

    
    public String toString() {
        return "PacketRegularOsmotrResponse [message=" + message + ", successful=" + successful
            + "]";
    }
}
