/*
 * Packet holding an OrderRecord plus a comment, a timeOut and an action string, all kept in one
 * universal map. The order record reads and writes its keys at index 0.
 */
package rhen.taxiandroid.protocol;

public class PacketPredlagRequest extends AbstractPacketUniversal {

	/**
	 * The two values the action field is expected to hold; a map without "action" reads as
	 * ACTION_PREDLAG.
	 */
	public static final  String ACTION_PREDLAG = "PREDLAG";
	public static final  String ACTION_PREDVARPREDLAG = "PREDVARPREDLAG";
	String comment;
	/**
	 * Created up front because readUniversalInternal fills this instance in place rather than
	 * creating a new one.
	 */
	OrderRecord orderRecord = new OrderRecord();
	int timeOut;
	String action;

	@Override
	protected void readUniversalInternal(MyHashMap hashMap) {
		// Missing keys give an empty comment and a timeOut of 0.
		comment = hashMap.getString("comment", "");
		timeOut = hashMap.getInt("timeOut", 0);
		// The index 0 must match the one used in writeUniversalInternal, or the record's keys
		// would not be found.
		orderRecord.read(hashMap, 0);
		action = hashMap.getString("action", ACTION_PREDLAG);

	}

	@Override
	protected void writeUniversalInternal(MyHashMap hashMap) {
		hashMap.putString("comment", comment);
		hashMap.putInt("timeOut", timeOut);
		orderRecord.write(hashMap, 0);
		hashMap.putString("action", action);
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public OrderRecord getOrderRecord() {
		return orderRecord;
	}

	public void setOrderRecord(OrderRecord orderRecord) {
		this.orderRecord = orderRecord;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	@Override
	public String toString() {
		return "PacketPredlagRequest{" +
			"orderRecord=" + orderRecord +
			", comment='" + comment + '\'' +
			", timeOut=" + timeOut +
			", action='" + action + '\'' +
			'}';
	}
}
