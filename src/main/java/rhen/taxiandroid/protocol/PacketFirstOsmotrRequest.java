/*
 * Carries one int, lenPhoto, through the map under the key "lenPhoto", read as 0 when the key is
 * absent. Only its registered type code separates it from PacketFinishOsmotrRequest.
 */
package rhen.taxiandroid.protocol;

public class PacketFirstOsmotrRequest extends AbstractPacketUniversal {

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
        return "PacketFirstOsmotrRequest [lenPhoto=" + lenPhoto + "]";
    }
    
    public void setLenPhoto(int lenPhoto) {
        this.lenPhoto = lenPhoto;
    }

    public int getLenPhoto() {
        return lenPhoto;
    }

}
