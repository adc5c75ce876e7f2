/*
 * Sends one terminal state byte, stored under the key "s" of the universal map. STATE_IDLE is both
 * the field's initial value and the value used when the key is missing on read.
 */
package rhen.taxiandroid.protocol;

public class PacketTerminalStateChanged extends AbstractPacketUniversal {
	public static final byte STATE_IDLE = 0x0;

	public static final byte STATE_TAXOMETERSTARTEDNMIN = 0x0a;

	byte state = STATE_IDLE;

	@Override
	protected void readUniversalInternal(MyHashMap in_) {
		// The stored int is narrowed to a byte, so values outside -128..127 wrap around.
		state = (byte) in_.getInt("s", STATE_IDLE);
	}

	@Override
	protected void writeUniversalInternal(MyHashMap out_) {
		out_.putInt("s", state);
	}

	public byte getState() {
		return state;
	}

	public void setState(byte state) {
		this.state = state;
	}

	public String toString() {
		return "PacketTerminalStateChanged [state=" + state + "]";
	}
}
