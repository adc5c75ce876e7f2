/*
 * Holds a named coordinate, stored in a MyHashMap under index-suffixed keys or packed with others
 * into a "name;lat;lon" string joined by "^", where a caller-supplied ICoder transforms each name.
 */
package rhen.taxiandroid.protocol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AddressRecord {
	/**
	 * Applied to names only; coordinates are written as plain Java double text.
	 */
	public static interface ICoder {
		String decode(String textIn);

		String encode(String textIn);
	}

	String name;
	double latitude;
	double longitude;

	/**
	 * Missing keys give an empty name and 0.0 coordinates.
	 */
	void read(MyHashMap content, int index) {
		name = content.getString("name" + index, "");
		latitude = content.getDouble("lat" + index, 0.0);
		longitude = content.getDouble("lon" + index, 0.0);
	}

	void write(MyHashMap content, int index) {
		content.putString("name" + index, name);
		content.putDouble("lat" + index, latitude);
		content.putDouble("lon" + index, longitude);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return name + ";" + latitude + ";" + longitude;
	}

	public static List<AddressRecord> parseFromStr(String adrList, ICoder coder) {
		List<AddressRecord> res = new ArrayList<AddressRecord>();
		// A failure, such as an entry with fewer than three parts or a bad number, ends parsing;
		// records built before it are kept.
		try {
			String[] listS = PacketPrefsCommon.split(adrList, "^");
			for (String str : listS) {
				String[] m = PacketPrefsCommon.split(str, ";");
				AddressRecord r = new AddressRecord();
				String dec = coder.decode(m[0]);
				r.setName(dec);
				r.setLatitude(Double.parseDouble(m[1]));
				r.setLongitude(Double.parseDouble(m[2]));
				res.add(r);
			}
		} catch (Exception ex) {
			// ignore
		}
		return res;
	}

	public static String packToStr(List<AddressRecord> addressToList, ICoder coder) {
		StringBuilder res = new StringBuilder();
		res.append("");
		for (Iterator<AddressRecord> iter = addressToList.iterator(); iter.hasNext();) {
			AddressRecord r = iter.next();
			String enc = coder.encode(r.getName());
			// E.g. name "A" at 55.1, 37.2 gives "A;55.1;37.2" if the coder leaves it unchanged;
			// "^" goes only between entries, and an empty list gives "".
			res.append(enc + ";" + r.getLatitude() + ";" + r.getLongitude());
			if (iter.hasNext()) {
				res.append("^");
			}
		}
		return res.toString();
	}
}
