/*
 * Carries one OrderRecord through the universal packet map. Reading fills the held record from
 * slot 0 and writing puts it back at slot 0, so both sides must agree on that slot.
 */
package rhen.taxiandroid.protocol;

/**
 * Order data changed by the dispatcher: one OrderRecord at slot 0.
 */
public class PacketOrderInfo extends AbstractPacketUniversal {

	/**
	 * Starts non-null, so a read right after construction has a record to fill.
	 */
	OrderRecord orderRecord = new OrderRecord();

	@Override
	protected void readUniversalInternal(MyHashMap hashMap) {
		orderRecord.read(hashMap, 0);
	}

	@Override
	protected void writeUniversalInternal(MyHashMap hashMap) {
		orderRecord.write(hashMap, 0);
	}

	public OrderRecord getOrderRecord() {
		return orderRecord;
	}

	public void setOrderRecord(OrderRecord orderRecord) {
		this.orderRecord = orderRecord;
	}

	@Override
	public String toString() {
		return "PacketOrderInfo{orderRecord=" + orderRecord + '}';
	}
}
