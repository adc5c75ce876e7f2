/*
 * Keeps a server-based clock. setTimeBootApp records a server time together with the monotonic
 * elapsedRealtime, and NowServer adds the time elapsed since then; until that call, the base is
 * the device time at class load.
 */
package rhen.taxiandroid.system;

import android.os.SystemClock;

import java.util.Date;

public class DateTimeServ {
	private static long start = new Date().getTime();
	private static long differenceWhithServer = 0;
	private static long timeBootApp = SystemClock.elapsedRealtime();
	private static long dateFromServ = new Date().getTime();
	
	
	public static Date NowServer() {
		// For example, after setTimeBootApp(1000000), NowServer returns 1005000 once 5000 ms have
		// elapsed, whatever the device clock does.
		long newTime = dateFromServ + (SystemClock.elapsedRealtime() - timeBootApp);
		return new Date(newTime);
	}

	public static void setDifferenceWhithServer(Date dateTimeServer) {
		differenceWhithServer = dateTimeServer.getTime() - new Date().getTime();
	}
	
	public static void setDifferenceWhithServer(long differenceWhithServer) {
		DateTimeServ.differenceWhithServer = differenceWhithServer;
	}

	public static long getDifferenceWhithServer() {
		return differenceWhithServer;
	}
	
	public static void setTimeBootApp(long dateFromServ) {
		DateTimeServ.dateFromServ = dateFromServ;
		timeBootApp = SystemClock.elapsedRealtime();
	}
}
