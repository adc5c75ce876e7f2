package rhen.taxiandroid.protocol;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates on the wire: "dd.MM.yyyy HH:mm:ss" in GMT, so the text does not depend on the device's
 * time zone.
 */
public class MyDateTime {
	private static SimpleDateFormat format() {
		SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		fmt.setLenient(false);
		return fmt;
	}

	public static String parseDateToString(Date date) {
		return (date == null) ? "" : format().format(date);
	}

	/**
	 * Throws on empty or malformed text, so MyHashMap falls back to its default.
	 */
	public static Date parseToDate(String text) throws ParseException {
		return format().parse(text);
	}
}
