/*
 * Echo reply that adds nothing to AbstractPacketSimple except toString.
 */
package rhen.taxiandroid.protocol;

public class PacketEchoResponse extends AbstractPacketSimple {

    @Override
    public String toString() {
        return "PacketEchoResponse []";
    }

}
