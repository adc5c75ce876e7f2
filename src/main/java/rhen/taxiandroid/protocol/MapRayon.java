/*
 * Holds an ordered polygon and tests whether a coordinate lies inside it by ray casting; it also
 * converts the polygon to and from an "idx+lon+lat" string joined by "=", and to and from
 * MyHashMap keys numbered from 1.
 */
package rhen.taxiandroid.protocol;

import java.util.Vector;

public class MapRayon {

	private Vector pointList;

	public MapRayon() {
		pointList = new Vector();
	}

	public void addPoint(int idx, double longitude, double latitude) {
		pointList.addElement(new MapRayonPoint(idx, longitude, latitude));
	}

	public Vector getPointList() {
		return pointList;
	}

	public boolean getIsInner(double longitude, double latitude) {
		return isPointInside(pointList, new MapRayonPoint(0, longitude, latitude));
	}

	/**
	 * Fewer than two vertices always count as outside; longitude serves as x and latitude as y.
	 */
	private boolean isPointInside(Vector polygon, MapRayonPoint point) {
		if (polygon.size() <= 1)
			return false;
		/*
		 * Проверка peresechenia
		 */
		int intersections_num = 0;
		int i, len = polygon.size();
		boolean under = false;
		// Starting prev at the last vertex makes the first edge run from last to first, closing
		// the polygon.
		int prev = polygon.size() - 1;
		boolean prev_under = (((MapRayonPoint) polygon.elementAt(prev)).getLatitude() < point.getLatitude()) ? true
				: false;

		for (i = 0; i < len; i++) {
			// A vertex exactly on the probe's latitude counts as above it.
			under = (((MapRayonPoint) polygon.elementAt(i)).getLatitude() < point.getLatitude()) ? true : false;
			/*
			 * Счет пересечений проводим только для точек с разных сторон относительно
			 * проверяемой
			 */
			if (under != prev_under) {
				// Вычисляем, с какой стороны ogrinichnoy tochki luch idet v kakuyu storonu
				double a_x = ((MapRayonPoint) polygon.elementAt(prev)).getLongitude() - point.getLongitude();
				double a_y = ((MapRayonPoint) polygon.elementAt(prev)).getLatitude() - point.getLatitude();
				double b_x = ((MapRayonPoint) polygon.elementAt(i)).getLongitude() - point.getLongitude();
				double b_y = ((MapRayonPoint) polygon.elementAt(i)).getLatitude() - point.getLatitude();
				// t is the edge's latitude change times the longitude offset where it crosses the
				// probe's latitude, so both tests below count only crossings west of the probe;
				// e.g. probe (0,0) in square (-1,-1),(1,-1),(1,1),(-1,1) counts the edge at -1 but
				// not the one at +1, giving 1, odd, so inside.
				double t = (b_y - a_y) * a_x - (b_x - a_x) * a_y;
				/*
				 * t >0 от нижней x к верхней y, t <0 от верхней x к нижней y
				 */
				if ((under) && (!prev_under) && (t > 0))
					intersections_num++; /* луч пересек границу многоугольника снизу вверх */
				if ((!under) && (prev_under) && (t < 0))
					intersections_num++; /* сверху вних */
			}
			prev = i;
			prev_under = under;
		}
		/*
		 * Четное количество пересечений - точка снаружи, нечетное - точка внутри
		 */
		return ((intersections_num & 1) != 0);
	}

	/**
	 * A null rayon gives ""; "=" goes only between entries, e.g. "1+37.5+55.7=2+37.6+55.8".
	 */
	public static String packMapRayon(MapRayon mr) {
		StringBuilder res = new StringBuilder();
		if (mr != null) {
			for (int i = 0; i < mr.getPointList().size(); i++) {
				MapRayonPoint item = (MapRayonPoint) mr.getPointList().elementAt(i);
				String it = item.getIdx() + "+" + Double.toString(item.getLongitude()) + "+"
						+ Double.toString(item.getLatitude());
				if (res.length() == 0) {
					res.append(it);
				} else {
					res.append("=" + it);
				}
			}
		}
		return res.toString();
	}

	public static MapRayon parseMapRayon(String tl) {
		MapRayon res = new MapRayon();
		// A null or one-character string yields an empty rayon, and a malformed entry ends parsing
		// while keeping the points added before it.
		try {
			String[] masListStr = PacketPrefsCommon.split(tl, "=");
			if (tl.length() > 1) {
				for (int i = 0; i < masListStr.length; i++) {
					String[] masStr = PacketPrefsCommon.split(masListStr[i], "+");
					int idx = Integer.parseInt(masStr[0]);
					double longitude = Double.parseDouble(masStr[1]);
					double latitude = Double.parseDouble(masStr[2]);
					res.addPoint(idx, longitude, latitude);
				}
			}
		} catch (Exception e) {
			// ignore
		}
		return res;
	}

	/**
	 * Reads the count under "MR1_"+j, then 1-based point keys; absent keys give an empty rayon or
	 * zero-valued points.
	 */
	public static MapRayon readUniversalInternal(MyHashMap in_, String j) {
		try {
			int cnt = in_.getInt("MR1_" + j, 0);
			MapRayon mr = new MapRayon();
			for (int i = 1; i <= cnt; i++) {
				int idx = in_.getInt("MR2_" + j + "_" + i, 0);
				double longitude = in_.getDouble("MR3_" + j + "_" + i, 0d);
				double latitude = in_.getDouble("MR4_" + j + "_" + i, 0d);
				mr.addPoint(idx, longitude, latitude);
			}
			return mr;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void writeUniversalInternal(MyHashMap out_, String j, MapRayon mr) {
		if (mr != null && mr.pointList != null) {
			out_.putInt("MR1_" + j, mr.pointList.size());
			for (int i = 1; i <= mr.pointList.size(); i++) {
				out_.putInt("MR2_" + j + "_" + i, ((MapRayonPoint) mr.pointList.elementAt(i - 1)).getIdx());
				// Rounds to six decimals, e.g. 37.12345678 is stored as 37.123457.
				out_.putDouble("MR3_" + j + "_" + i, Math.round(((MapRayonPoint) mr.pointList.elementAt(i - 1))
						.getLongitude() * 1000000d) / 1000000d);
				out_.putDouble("MR4_" + j + "_" + i, Math.round(((MapRayonPoint) mr.pointList.elementAt(i - 1))
						.getLatitude() * 1000000d) / 1000000d);
			}
		}
	}
}
