/*
 * Keeps a list of OrderRecord entries in the key-value body as a "countOrd" count plus indexed
 * fields that each record reads and writes itself.
 */
package rhen.taxiandroid.protocol;

import java.util.Enumeration;
import java.util.Vector;

public abstract class AbstractPacketListOrders extends AbstractPacketUniversal {
	Vector orders;

	@Override
	protected void readUniversalInternal(MyHashMap content) {
		int count = content.getInt("countOrd", 0);
		// Clearing first makes a read replace any earlier orders, and a missing count leaves the
		// list empty.
		getOrders().removeAllElements();
		for (int i = 0; i < count; i++) {
			OrderRecord ord = new OrderRecord();
			ord.read(content, i);
			getOrders().addElement(ord);
		}
	}

	@Override
	protected void writeUniversalInternal(MyHashMap content) {
		content.putInt("countOrd", getOrders().size());
		int i = 0;
		for (Enumeration en = getOrders().elements(); en.hasMoreElements(); i++) {
			OrderRecord ord = (OrderRecord) en.nextElement();
			ord.write(content, i);
		}
	}

	/**
	 * Created lazily, so it is never null.
	 */
	public Vector getOrders() {
		if (orders == null) {
			orders = new Vector();
		}
		return orders;
	}

	@Override
	public String toString() {
		return "AbstractPacketListOrders [orders=" + orders + "]";
	}
}
