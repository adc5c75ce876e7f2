/*
 * Carries one int, lenPhoto, under the map key "lenPhoto", read as 0 when the key is missing. It
 * has the same layout as PacketFirstOsmotrRequest but is sent under a different type code.
 */
package rhen.taxiandroid.protocol;

public class PacketFinishOsmotrRequest extends AbstractPacketUniversal {

    private int lenPhoto;
    
    @Override
    protected void readUniversalInternal(MyHashMap in_) {
        lenPhoto = in_.getInt("lenPhoto",0);
    }

    @Override
    protected void writeUniversalInternal(MyHashMap out_) {
        out_.putInt("lenPhoto", lenPhoto);
    }

    public String toString() {
        return "PacketFinishOsmotrRequest [lenPhoto=" + lenPhoto + "]";
    }
    
    public void setLenPhoto(int lenPhoto) {
        this.lenPhoto = lenPhoto;
    }

    public int getLenPhoto() {
        return lenPhoto;
    }
}
