/*
 * Carries a list of ints as a count under "c" and one entry per index under "p0", "p1" and so on.
 * For example, two entries write c=2, p0 and p1.
 */
package rhen.taxiandroid.protocol;

import java.util.Vector;

public class PacketEkipListOnStoyanResponse extends AbstractPacketUniversal {

    Vector ekips = new Vector();

    @Override
    protected void readUniversalInternal(MyHashMap in_) {
        int count = in_.getInt("c", 0);
        // Cleared first, so reading into a reused packet replaces the old entries instead of
        // appending to them. An index with no key reads as 0.
        ekips.removeAllElements();
        for (int i = 0; i < count; i++) {
            int pozivnoy = in_.getInt("p"+i, 0);
            ekips.addElement(new Integer(pozivnoy));
        }
    }

    @Override
    protected void writeUniversalInternal(MyHashMap out_) {
        out_.putInt("c", ekips.size());
        for (int i=0; i<ekips.size(); i++) {
            Integer ekip = (Integer) ekips.elementAt(i);
            // getEkips hands out the live Vector, so anything added through it is written here,
            // and each element must be an Integer for this cast.
            out_.putInt("p"+i, ekip);
        }
    }
    
    public Vector getEkips() {
        return ekips;
    }

    public String toString() {
        return "PacketEkipListOnStoyanResponse [ekips=" + ekips + "]";
    }
}
