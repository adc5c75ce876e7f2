/*
 * Adds an accepted flag under the key "ac" to the fields handled by AbstractPacketTakeOrder. The
 * superclass is called first when reading and when writing.
 */
package rhen.taxiandroid.protocol;

public class PacketPredlagResponse extends AbstractPacketTakeOrder {

	boolean accepted;

	@Override
	protected void readUniversalInternal(MyHashMap hashMap) {
		super.readUniversalInternal(hashMap);
		// A missing "ac" key reads as not accepted.
		accepted = hashMap.getBool("ac", false);
	}

	@Override
	protected void writeUniversalInternal(MyHashMap hashMap) {
		super.writeUniversalInternal(hashMap);
		hashMap.putBool("ac", accepted);
	}
	

	public boolean isAccepted() {
		return accepted;
	}
	public void setAccepted(boolean accepted) {
		this.accepted = accepted;
	}

	@Override
	public String toString() {
		return "PacketPredlagResponse [accepted=" + accepted + ", orderIdx=" + orderIdx + ", waitTime=" + (int) waitTime
				+ "]";
	}

	

}
