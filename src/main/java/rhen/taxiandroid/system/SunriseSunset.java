/*
 * Estimates sunrise and sunset for a latitude, longitude and date using the usual approximate
 * formula for the sun's position. Both methods read the day of year in the given zone and guess an
 * event time from the longitude. From that they derive the sun's anomaly, longitude, right
 * ascension, declination and hour angle, then turn the result into UTC hours added to midnight GMT
 * of that day. A null return means the sun does not set, or does not rise, on that day at that
 * latitude.
 */
package rhen.taxiandroid.system;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SunriseSunset {

	public static final double CIVIL_ZENITH = 96;

	public static final double NAUTICAL_ZENITH = 102;

	public static final double ASTRONOMICAL_ZENITH = 108;

	/**
	 * Zenith angles are in degrees: 90.833333 is 90°50′, and the three larger values are 6°, 12°
	 * and 18° below the horizon.
	 */
	public static final double OFFICIAL_ZENITH = 90.833333; 

	/**
	 * These factors are π/180 and 180/π, because Math trigonometry works in radians.
	 */
	private static final double DEG_TO_RAD = 0.017453292519943295769236;

	private static final double RAD_TO_DEG = 57.295779513082320876798;

	public Date getSunset(double latitude, double longitude,
			Date date, TimeZone tz) {
		Calendar calendar = Calendar.getInstance();
        calendar.clear();
		calendar.setTimeZone(tz);
		calendar.setTime(date);
		int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		int year = calendar.get(Calendar.YEAR);
		double longitudeHour = longitude / 15;
		// Sunset is first guessed at 18:00 local mean time, so at longitude 37.6 (2.507 hours) on
		// day 100 this gives 100 + 15.493/24 ≈ 100.646.
		double lnHour = dayOfYear + ((18 - longitudeHour) / 24);
		double meanSunAnomaly = (0.9856 * lnHour) - 3.289;
		double sunTrueLong = meanSunAnomaly + (1.916 * Math.sin(meanSunAnomaly * DEG_TO_RAD))
				+ (0.020 * Math.sin(2 * meanSunAnomaly * DEG_TO_RAD)) + 282.634;
		if(sunTrueLong < 0) sunTrueLong += 360; if(sunTrueLong > 360) sunTrueLong -= 360;
		double sunRightAscension = RAD_TO_DEG * Math.atan(0.91764
				* Math.tan(sunTrueLong * DEG_TO_RAD));
		// atan only returns values between -90° and 90°, so right ascension is moved into the same
		// quadrant as the true longitude. For 200° atan gives about 18.5° and the quadrants are
		// 180 and 0, so RA becomes 198.5°, or 13.23 hours.
		double longQuadrant = Math.floor(sunTrueLong / 90) * 90;
		double raQuadrant = Math.floor(sunRightAscension / 90) * 90;
		sunRightAscension = sunRightAscension + (longQuadrant - raQuadrant);
		sunRightAscension = sunRightAscension / 15;
		double sinDec = 0.39782 * Math.sin(sunTrueLong * DEG_TO_RAD);
		double cosDec = Math.cos(Math.asin(sinDec));
		// -0.01454 is the cosine of the official zenith
		double cosLocalHourAngle = (-0.01454 - sinDec
				* Math.sin(latitude * DEG_TO_RAD)) / (cosDec * Math.cos(latitude * DEG_TO_RAD));
		// Below -1 the sun stays above the horizon all day.
		if(cosLocalHourAngle < -1) return null;
		double timeUTC = Math.acos(cosLocalHourAngle) * RAD_TO_DEG;
		timeUTC = timeUTC / 15;
		timeUTC = timeUTC + sunRightAscension - (0.06571 * lnHour) - 6.622;
		double timeLocal = timeUTC - longitudeHour;
		if(timeLocal < 0)  timeLocal += 24; 
        // UTC hours, added to midnight UTC of the day read in tz.
        // Hours to milliseconds: 18.25 h gives 65,700,000 ms, well within int range.
        int returnTime = (int) Math.floor(timeLocal * 60 * 60 * 1000);
		calendar.clear();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.DAY_OF_YEAR, dayOfYear);
		calendar.add(Calendar.MILLISECOND, returnTime);
		return calendar.getTime();
	}

    public Date getSunrise(double latitude, double longitude,
			Date date, TimeZone tz) {
		Calendar calendar = Calendar.getInstance();
        calendar.clear();
		calendar.setTime(date);
		calendar.setTimeZone(tz);
		int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		int year = calendar.get(Calendar.YEAR);
		double longitudeHour = longitude / 15;
		double lnHour = dayOfYear + ((6 - longitudeHour) / 24);
		double meanSunAnomaly = (0.9856 * lnHour) - 3.289;
		double sunTrueLong = meanSunAnomaly + (1.916 * Math.sin(meanSunAnomaly * DEG_TO_RAD))
				+ (0.020 * Math.sin(2 * meanSunAnomaly * DEG_TO_RAD)) + 282.634;
		if(sunTrueLong < 0) sunTrueLong += 360; if(sunTrueLong > 360) sunTrueLong -= 360;
		double sunRightAscension = RAD_TO_DEG * Math.atan(0.91764
				* Math.tan(sunTrueLong * DEG_TO_RAD));
		double longQuadrant = Math.floor(sunTrueLong / 90) * 90;
		double raQuadrant = Math.floor(sunRightAscension / 90) * 90;
		sunRightAscension = sunRightAscension + (longQuadrant - raQuadrant);
		sunRightAscension = sunRightAscension / 15;
		double sinDec = 0.39782 * Math.sin(sunTrueLong * DEG_TO_RAD);
		double cosDec = Math.cos(Math.asin(sinDec));
		// -0.01454 is the cosine of the official zenith
		double cosLocalHourAngle = (-0.01454 - sinDec
				* Math.sin(latitude * DEG_TO_RAD)) / (cosDec * Math.cos(latitude * DEG_TO_RAD));
		// Above 1 the sun stays below the horizon all day.
		if(cosLocalHourAngle > 1) return null;
		// The rising side of the hour angle is used here, so an acos of 100° gives 260°, or 17.33
		// hours.
		double timeUTC = 360 - Math.acos(cosLocalHourAngle) * RAD_TO_DEG;
		timeUTC = timeUTC / 15;
		timeUTC = timeUTC + sunRightAscension - (0.06571 * lnHour) - 6.622;
		double timeLocal = timeUTC - longitudeHour;
		CustomExceptionHandler.getLog().Log(true, "calcCurrTheme CalcSunRise localMeanTime:" + timeUTC
				+ ", longitudeHour:" + longitudeHour + ", utcTime=" + timeLocal);
		// A negative time falls on the previous UTC day, and on day 1 the lenient Calendar rolls
		// day 0 to the last day of the previous year.
		if(timeLocal < 0) {
			timeLocal += 24;
			dayOfYear--;
		}
        if(timeLocal > 24) timeLocal -= 24;
        // UTC hours, added to midnight UTC of the day read in tz.
        int returnTime = (int) Math.floor(timeLocal * 60 * 60 * 1000);
		CustomExceptionHandler.getLog().Log(true, "calcCurrTheme CalcSunRise dayOfYear:" + dayOfYear
				+ ", returnTime=" + returnTime);
		calendar.clear();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.DAY_OF_YEAR, dayOfYear);
		calendar.add(Calendar.MILLISECOND, returnTime);
		return calendar.getTime();
	}

}
