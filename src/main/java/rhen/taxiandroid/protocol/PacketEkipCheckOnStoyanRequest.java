/*
 * Carries a stoyanId from AbstractPacketForStoyanRequest plus a boolean under the key "ch". Read
 * and write call super first and then handle the flag, so the flag defaults to false when the key
 * is absent. PacketEkipCheckOnStoyanFinishRequest has the same layout.
 */
package rhen.taxiandroid.protocol;

public class PacketEkipCheckOnStoyanRequest extends
		AbstractPacketForStoyanRequest {
	
	boolean check;

	@Override
	protected void readUniversalInternal(MyHashMap in_) {
		super.readUniversalInternal(in_);
		check = in_.getBool("ch", false);
	}

	@Override
	protected void writeUniversalInternal(MyHashMap out_) {
		super.writeUniversalInternal(out_);
		out_.putBool("ch", check);
	}

    /**
     * @return the check
     */
    public boolean isCheck() {
        return check;
    }

    /**
     * @param check the check to set
     */
    public void setCheck(boolean check) {
        this.check = check;
    }

    public String toString() {
        return "PacketEkipCheckOnStoyanRequest [check=" + check
                + ", stoyanId=" + stoyanId + "]";
    }
}
