package rhen.taxiandroid.gps;

/**
 * One position of a trip: a real fix or a pseudo point filled in between two fixes.
 */
public class Point {
	public final double latitude;
	public final double longitude;

	public Point(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
