/*
 * Carries an order id, a client id and a rating as three ints under the map keys ORDERID, CLIENTID
 * and RATING. Write puts all three, and read takes each back, using 0 when its key is absent.
 */
package rhen.taxiandroid.protocol;

public class PacketRatingRequest extends AbstractPacketUniversal {

	private static final String RATING_ORDERID = "ORDERID";
	private static final String RATING_CLIENTID = "CLIENTID";
	private static final String RATING_VALUE = "RATING";
	
	/**
	 * All three start at 0, the same value a read gives for a missing key. So a fresh object and
	 * one read from an empty map are indistinguishable.
	 */
	private int orderID = 0, clientID = 0, rating = 0;

	@Override
	protected void readUniversalInternal(MyHashMap in_) {
		orderID = in_.getInt(RATING_ORDERID, 0);
		clientID = in_.getInt(RATING_CLIENTID, 0);
		rating = in_.getInt(RATING_VALUE, 0);
	}

	@Override
	protected void writeUniversalInternal(MyHashMap out_) {
		out_.putInt(RATING_ORDERID, orderID);
		out_.putInt(RATING_CLIENTID, clientID);
		out_.putInt(RATING_VALUE, rating);
	}

	public int getOrderID() {
		return orderID;
	}

	public void setOrderID(int orderID) {
		this.orderID = orderID;
	}

	public int getClientID() {
		return clientID;
	}

	public void setClientID(int clientID) {
		this.clientID = clientID;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	@Override
	public String toString() {
		return "PacketRatingRequest [ orderID=" + orderID +", clientID=" + clientID+ ", rating=" + rating +"]";
	}

}
