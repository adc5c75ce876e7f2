/*
 * Request with no fields of its own, because both map hooks are empty, so its registered type code
 * alone carries the request.
 */
package rhen.taxiandroid.protocol;

public class PacketCreditRequest extends AbstractPacketUniversal {

	@Override
	protected void readUniversalInternal(MyHashMap in_) {
	}

	@Override
	protected void writeUniversalInternal(MyHashMap out_) {
	}
	
	public String toString() {
		return "PacketCreditRequest";
	}

}
