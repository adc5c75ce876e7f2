/*
 * Echo request that adds nothing to AbstractPacketSimple except toString.
 */
package rhen.taxiandroid.protocol;

public class PacketEchoRequest extends AbstractPacketSimple {

    @Override
    public String toString() {
        return "PacketEchoRequest []";
    }

}
