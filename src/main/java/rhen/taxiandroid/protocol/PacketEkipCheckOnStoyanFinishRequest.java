/*
 * Adds a boolean flag under the key "ch" to the stoyanId handled by
 * AbstractPacketForStoyanRequest. Each hook calls super first, so the parent's keys and this flag
 * share one map, and the flag reads as false when "ch" is missing. It has the same layout as
 * PacketEkipCheckOnStoyanRequest and is told apart from it only by its type code.
 */
package rhen.taxiandroid.protocol;

public class PacketEkipCheckOnStoyanFinishRequest extends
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
