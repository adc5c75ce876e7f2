/*
 * A plain holder for one position fix: latitude, longitude and speed as BigDecimal, plus the GPS
 * and device timestamps. Nothing is checked, so any field may be null. The constructor and setters
 * store the given Date objects themselves, and the getters return those same objects, so changing
 * a Date outside the class also changes what this holder reports.
 */
package rhen.taxiandroid.gps;

import java.math.BigDecimal;
import java.util.Date;

public class GPSPositionInfo {

	private BigDecimal latitude;
	private BigDecimal longitude;
	private BigDecimal speed;
	private Date gpsDateTime;
	private Date deviceDateTime;

	
	public GPSPositionInfo(BigDecimal latitude, BigDecimal longitude, BigDecimal speed, Date gpsDateTime, Date deviceDateTime) {
		this.latitude = latitude;
		this.longitude =longitude;
		this.speed = speed;
		this.gpsDateTime = gpsDateTime;
		this.deviceDateTime = deviceDateTime;
	}

	public void setLatitude(BigDecimal latitude) {
		this.latitude = latitude;
	}

	public BigDecimal getLatitude() {
		return latitude;
	}

	public void setLongitude(BigDecimal longitude) {
		this.longitude = longitude;
	}

	public BigDecimal getLongitude() {
		return longitude;
	}

	public void setSpeed(BigDecimal speed) {
		this.speed = speed;
	}

	public BigDecimal getSpeed() {
		return speed;
	}

	public void setGpsDateTime(Date gpsDateTime) {
		this.gpsDateTime = gpsDateTime;
	}

	public Date getGpsDateTime() {
		return gpsDateTime;
	}

	public void setDeviceDateTime(Date deviceDateTime) {
		this.deviceDateTime = deviceDateTime;
	}

	public Date getDeviceDateTime() {
		return deviceDateTime;
	}

}
