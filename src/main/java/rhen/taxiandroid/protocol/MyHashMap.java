/*
 * A string-only key-value table: each typed put stores the value as text and each typed get parses
 * it back, returning the caller's default when the key is absent or the text does not parse.
 */
package rhen.taxiandroid.protocol;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class MyHashMap {
	Hashtable _hm = new Hashtable();

	public MyHashMap() {
	}

	public void putString(String key, String value) {
		// Null becomes "" because Hashtable rejects null values.
		String s = (value == null) ? "" : value;
		_hm.put(key, s);
	}

	public void putInt(String key, int value) {
		_hm.put(key, String.valueOf(value));
	}

	public void putDouble(String key, double value) {
		_hm.put(key, String.valueOf(value));
	}

	public void putBigDeciaml(String key, BigDecimal value) {
		// toPlainString avoids exponent form, e.g. 1E+3 is stored as "1000".
		_hm.put(key, value.toPlainString());
	}

	public void putBool(String key, boolean value) {
		_hm.put(key, value ? "1" : "0");
	}

	public void putDateTime(String key, Date value) {
		_hm.put(key, MyDateTime.parseDateToString(value));
	}

	/**
	 * Throwing on a missing key lets every typed getter fall back to its default through one
	 * catch.
	 */
	private String getValue(String key) throws Exception {
		String res = (String) _hm.get(key);
		if (res == null) {
			throw new Exception("MyHashMap. Не найдено значение по ключу " + key);
		}
		return res;
	}

	public String getString(String key, String defaultValue) {
		try {
			defaultValue = getValue(key);
		} catch (Exception ex) {
			// ignore
		}
		return defaultValue;
	}

	public int getInt(String key, int defaultValue) {
		try {
			defaultValue = Integer.parseInt(getValue(key));
		} catch (Exception ex) {
			// ignore
		}
		return defaultValue;
	}

	public double getDouble(String key, double defaultValue) {
		try {
			defaultValue = Double.parseDouble(getValue(key));
		} catch (Exception ex) {
			// ignore
		}
		return defaultValue;
	}

	public BigDecimal getBigDeciaml(String key, BigDecimal defaultValue) {
		try {
			defaultValue = new BigDecimal(getValue(key));
		} catch (Exception ex) {
			// ignore
		}
		return defaultValue;
	}

	public boolean getBool(String key, boolean defaultValue) {
		try {
			// Only "1" reads as true; any other stored text reads as false.
			defaultValue = getValue(key).equals("1");
		} catch (Exception ex) {
			// ignore
		}
		return defaultValue;
	}

	public Date getDateTime(String key, Date defaultValue) {
		try {
			// Unlike the other getters, a failure prints the stored text, or the lookup's stack
			// trace if the key is absent, then the parse stack trace.
			defaultValue = MyDateTime.parseToDate(getValue(key));
		} catch (Exception ex) {
			try {
				System.out.println(getValue(key));
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
			ex.printStackTrace();
		}
		return defaultValue;
	}

	public int size() {
		return _hm.size();
	}

	public Enumeration getKeys() {
		return _hm.keys();
	}

	public String toString() {
		return _hm.toString();
	}
}
