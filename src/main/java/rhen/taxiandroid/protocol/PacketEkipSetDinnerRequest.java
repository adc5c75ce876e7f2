/*
 * Request with no fields of its own, because both map hooks are empty, so the type code alone
 * tells the server what is asked.
 */
package rhen.taxiandroid.protocol;

public class PacketEkipSetDinnerRequest extends AbstractPacketUniversal {
    

	@Override
	protected void readUniversalInternal(MyHashMap in_) {
	}

	@Override
	protected void writeUniversalInternal(MyHashMap out_) {
	}

	@Override
	public String toString() {
		return "PacketEkipSetDinnerRequest []";
	}
}
