/*
 * Carries a success flag under "s" and a message under "m" in the key-value body; a body lacking
 * them reads as unsuccessful with a fixed default message.
 */
package rhen.taxiandroid.protocol;

public abstract class AbstractPacketSimpleResponse extends AbstractPacketUniversal {
	protected String message;
	protected boolean successful;

	@Override
	protected void readUniversalInternal(MyHashMap in_) {
		successful = in_.getBool("s", false);
		message = in_.getString("m", "APSR Ошибка");
	}

	@Override
	protected void writeUniversalInternal(MyHashMap out_) {
		out_.putBool("s", successful);
		// A null message is stored as "" and so reads back as "", not as the default.
		out_.putString("m", message);
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public void setSuccessful(boolean succefull) {
		successful = succefull;
	}

	@Override
	public String toString() {
		return "AbstractPacketSimpleResponse [message=" + message + ", successful=" + successful + "]";
	}

}
