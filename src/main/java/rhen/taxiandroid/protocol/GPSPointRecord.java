/*
 * A single GPS fix carried on a binary stream as a fixed 36-byte record: device time (long),
 * longitude and latitude (doubles), speed (float) and device id (long).
 */
package rhen.taxiandroid.protocol;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class GPSPointRecord {
	/**
	 * dt is the device time that goes on the stream; gpsTime is kept only in memory.
	 */
	private long dt;
	private long gpsTime;
	private double longitude;
	private double latitude;
	private float speed;
	private long idDevice;

	/**
	 * gpsTime is left out both here and from the stream, so records differing only in it compare
	 * equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof GPSPointRecord) {
			GPSPointRecord rec = (GPSPointRecord) obj;
			return dt == rec.dt && longitude == rec.longitude && latitude == rec.latitude
					&& speed == rec.speed && idDevice == rec.idDevice;
		}
		return false;
	}

	/**
	 * All fields are read into locals and assigned only after every read succeeds, so an
	 * IOException midway leaves this record unchanged.
	 */
	void read(DataInput in) throws IOException {
		long deviceTime = in.readLong();
		double lon = in.readDouble();
		double lat = in.readDouble();
		float spe = in.readFloat();
		long id = in.readLong();
		dt = deviceTime;
		longitude = lon;
		latitude = lat;
		speed = spe;
		idDevice = id;
	}

	/**
	 * Order must mirror read: time, longitude, latitude, speed, id.
	 */
	void write(DataOutput out) throws IOException {
		out.writeLong(dt);
		out.writeDouble(longitude);
		out.writeDouble(latitude);
		out.writeFloat(speed);
		out.writeLong(idDevice);
	}

	public long getDeviceTime() {
		return dt;
	}

	public void setDeviceTime(long dt) {
		this.dt = dt;
	}

	public long getGPSTime() {
		return gpsTime;
	}

	public void setGPSTime(long gpsTime) {
		this.gpsTime = gpsTime;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public long getIdDevice() {
		return idDevice;
	}

	public void setIdDevice(long idDevice) {
		this.idDevice = idDevice;
	}

	@Override
	public String toString() {
		return "GPSPointRecord [dt=" + dt + ", idDevice=" + idDevice + ", latitude=" + latitude + ", longitude=" + longitude
				+ ", speed=" + speed + "]";
	}
}
