/*
 * Carries a list of StoyanRecord entries through a MyHashMap as a "count" key plus records, each
 * read and written by its 0-based index.
 */
package rhen.taxiandroid.protocol;

import java.util.Vector;

public class PacketStoyanFullResponse  extends AbstractPacketUniversal {

	Vector stoyanList;

	@Override
	protected void readUniversalInternal(MyHashMap in_) {
		int count = in_.getInt("count", 0);
		// Clears the list first so that a repeated read replaces the entries rather than appending
		// to them.
		getStoyanList().removeAllElements();
		for (int i = 0; i < count; i++) {
			StoyanRecord stoy = new StoyanRecord();
			stoy.read(in_, i);
			getStoyanList().addElement(stoy);
		}
	}

	@Override
	protected void writeUniversalInternal(MyHashMap out_) {
		Vector list = getStoyanList();
		out_.putInt("count", list.size());
		for (int i = 0; i <list.size(); i++) {
			StoyanRecord stoy = (StoyanRecord) list.elementAt(i);
			stoy.write(out_, i);
		}
	}
	
	/**
	 * Creates the Vector on first use, so read and write never see null.
	 */
	public Vector getStoyanList() {
		if (stoyanList == null)
			stoyanList = new Vector();
		return stoyanList;
	}

	@Override
	public String toString() {
		return "PacketStoyanFullResponse [stoyanList=" + stoyanList + "]";
	}	
	
}
