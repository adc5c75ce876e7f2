// Part of the dispatch server stand-in (stubs/rhen/taxiandroid/stubs/DispatchServer): builds the
// app's own records from the fields of a data-file line through the records' own read methods, so
// the stand-in keeps no second copy of the wire format.
package rhen.taxiandroid.protocol;

import java.util.Map;

public class StubRecords {

	private static MyHashMap map(Map<String, String> fields, String suffix) {
		MyHashMap m = new MyHashMap();
		for (Map.Entry<String, String> e : fields.entrySet())
			m.putString(e.getKey() + suffix, e.getValue());
		return m;
	}

	public static OrderRecord order(Map<String, String> fields) {
		OrderRecord o = new OrderRecord();
		o.read(map(fields, "0"), 0);
		return o;
	}

	public static StoyanRecord rank(Map<String, String> fields) {
		StoyanRecord r = new StoyanRecord();
		r.read(map(fields, "0"), 0);
		return r;
	}

	public static MessageRecord message(Map<String, String> fields) {
		MessageRecord m = new MessageRecord();
		m.read(map(fields, "0"), 0);
		return m;
	}

	/** Settings under the keys of the 0x07 packet. */
	public static void settings(PacketPrefsCommon prefs, Map<String, String> fields) {
		prefs.readUniversalInternal(map(fields, ""));
	}

	/** Changes the fields of an order that a line names, keeping the others. */
	public static OrderRecord change(OrderRecord order, Map<String, String> fields) {
		MyHashMap m = new MyHashMap();
		order.write(m, 0);
		for (Map.Entry<String, String> e : fields.entrySet())
			m.putString(e.getKey() + "0", e.getValue());
		OrderRecord changed = new OrderRecord();
		changed.read(m, 0);
		changed.setTariff(order.getTariff());
		return changed;
	}

	/** A copy that can be changed without touching the original. */
	public static OrderRecord copy(OrderRecord order) {
		return change(order, new java.util.HashMap<String, String>());
	}
}
