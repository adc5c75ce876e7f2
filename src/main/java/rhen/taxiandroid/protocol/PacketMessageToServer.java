/*
 * Text sent from the client to the server together with a pozivnoy and a forDisp flag, stored
 * under the keys "m", "p" and "d".
 */
package rhen.taxiandroid.protocol;

public class PacketMessageToServer extends AbstractPacketUniversal {

	String message;
	boolean forDisp;
	int pozivnoy;

	@Override
	protected void readUniversalInternal(MyHashMap hashMap) {
		// Missing keys fall back to "PMS Error" for the message, -1 for pozivnoy and true for
		// forDisp.
		message = hashMap.getString("m", "PMS Error");
		pozivnoy = hashMap.getInt("p", -1);
		forDisp = hashMap.getBool("d", true);
	}

	@Override
	protected void writeUniversalInternal(MyHashMap hashMap) {
		hashMap.putString("m", message);
		hashMap.putInt("p", pozivnoy);
		hashMap.putBool("d", forDisp);
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String comment) {
		this.message = comment;
	}

	public boolean isForDisp() {
		return forDisp;
	}

	public void setForDisp(boolean forDisp) {
		this.forDisp = forDisp;
	}

	public int getPozivnoy() {
		return pozivnoy;
	}

	public void setPozivnoy(int pozivnoy) {
		this.pozivnoy = pozivnoy;
	}

	@Override
	public String toString() {
		return "PacketMessageToServer [forDisp=" + forDisp + ", message=" + message + ", pozivnoy=" + pozivnoy + "]";
	}

}
