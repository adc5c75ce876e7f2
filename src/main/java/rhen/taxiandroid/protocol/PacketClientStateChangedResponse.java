/*
 * Answer to the client state report; toString prints the inherited message and success flag.
 */
package rhen.taxiandroid.protocol;

public class PacketClientStateChangedResponse extends AbstractPacketSimpleResponse {

    public String toString() {
        return "PacketClientStateChangedResponse [message=" + message + ", successful=" + successful + "]";
    }

}
