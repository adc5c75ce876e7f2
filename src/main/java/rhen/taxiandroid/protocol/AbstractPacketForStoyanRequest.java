/*
 * Carries one integer under the key "sid" in the key-value body; a missing or unparsable value
 * reads as -1.
 */
package rhen.taxiandroid.protocol;

public abstract class AbstractPacketForStoyanRequest extends AbstractPacketUniversal {
	protected int stoyanId;

	@Override
	protected void readUniversalInternal(MyHashMap in_) {
		stoyanId = in_.getInt("sid", -1);
	}

	@Override
	protected void writeUniversalInternal(MyHashMap out_) {
		out_.putInt("sid", stoyanId);
	}

	public int getStoyanId() {
		return stoyanId;
	}

	public void setStoyanId(int stoyanId) {
		this.stoyanId = stoyanId;
	}

}
