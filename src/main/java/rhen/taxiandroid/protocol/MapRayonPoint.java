/*
 * A polygon vertex for MapRayon holding an ordinal idx and its longitude and latitude, set only by
 * the constructor since no setters exist.
 */
package rhen.taxiandroid.protocol;

public class MapRayonPoint {
	int idx;// порядковый номер
	double longitude;
	double latitude;

	public MapRayonPoint(int idx, double longitude, double latitude) {
		this.idx = idx;
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public int getIdx() {
		return idx;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

}
