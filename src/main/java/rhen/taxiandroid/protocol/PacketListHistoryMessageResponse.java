/*
 * Packs a list of MessageRecord into the universal key map. The key "countMsg" holds the count,
 * and each record reads or writes its own keys under its list index.
 */
package rhen.taxiandroid.protocol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PacketListHistoryMessageResponse extends AbstractPacketUniversal {

	List<MessageRecord> messages;

	@Override
	protected void readUniversalInternal(MyHashMap hashMap) {
		// If the map has no "countMsg", this yields zero messages, and any earlier contents are
		// still cleared.
		int size = hashMap.getInt("countMsg", 0);
		getMessages().clear();
		for (int i = 0; i < size; i++) {
			MessageRecord message = new MessageRecord();
			message.read(hashMap, i);
			getMessages().add(message);
		}
	}

	@Override
	protected void writeUniversalInternal(MyHashMap hashMap) {
		hashMap.putInt("countMsg", getMessages().size());
		// Indices run from 0 to size-1 with no gaps, matching the read loop; for example, three
		// messages use indices 0, 1 and 2.
		int i = 0;
		for (Iterator<MessageRecord> iterator = getMessages().iterator(); iterator
			.hasNext(); ) {
			MessageRecord next = iterator.next();
			next.write(hashMap, i);
			i++;
		}
	}

	public List<MessageRecord> getMessages() {
		if (messages == null) {
			messages = new ArrayList<MessageRecord>();
		}
		return messages;
	}

	@Override
	public String toString() {
		return "PacketListHistoryMessageResponse [messages=" + messages + "]";
	}

	
	
}
