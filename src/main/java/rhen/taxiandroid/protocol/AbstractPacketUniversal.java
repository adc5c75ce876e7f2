/*
 * Reading fills a string key-value map from a count-prefixed list of UTF key/value pairs, then
 * lets the subclass pull its fields; writing lets the subclass push its fields, then dumps the
 * whole map in the same format.
 */
package rhen.taxiandroid.protocol;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;

public abstract class AbstractPacketUniversal extends Packet {
	private MyHashMap content = new MyHashMap();

	@Override
	protected final void readInternal(DataInput in_) throws IOException {
		int count = in_.readInt();
		for (int i = 0; i < count; i++) {
			content.putString(in_.readUTF(), in_.readUTF());
		}
		readUniversalInternal(content);
	}

	@Override
	protected final void writeInternal(DataOutput out_) throws IOException {
		// Runs before size() so the written count includes the keys the subclass just added.
		writeUniversalInternal(content);
		int count = content.size();
		out_.writeInt(count);
		for (Enumeration en = content.getKeys(); en.hasMoreElements();) {
			String key = (String) en.nextElement();
			String value = content.getString(key, "");
			out_.writeUTF(key);
			out_.writeUTF(value);
		}
	}

	protected void readUniversalInternal(MyHashMap in_) {
	}

	protected void writeUniversalInternal(MyHashMap out_) {
	}

	protected MyHashMap getContent() {
		return content;
	}

	@Override
	public String toString() {
		return "AbstractPacketUniversal [content=" + content + "]";
	}

}
