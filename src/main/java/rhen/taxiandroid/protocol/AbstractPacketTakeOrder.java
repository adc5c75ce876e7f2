/*
 * Carries an order index under "o" (default -1) and a wait time under "w" (default 0) in the
 * key-value body.
 */
package rhen.taxiandroid.protocol;

public abstract class AbstractPacketTakeOrder extends AbstractPacketUniversal {
	protected int orderIdx;
	protected byte waitTime;

	@Override
	protected void readUniversalInternal(MyHashMap in_) {
		orderIdx = in_.getInt("o", -1);
		// The int is narrowed to a byte, so a stored 200 reads back as -56.
		waitTime = (byte) in_.getInt("w", 0);
	}

	@Override
	protected void writeUniversalInternal(MyHashMap out_) {
		out_.putInt("o", orderIdx);
		out_.putInt("w", waitTime);
	}

	public int getOrderIdx() {
		return orderIdx;
	}

	public void setOrderIdx(int orderIdx) {
		this.orderIdx = orderIdx;
	}

	public byte getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(byte waitTime) {
		this.waitTime = waitTime;
	}

}
