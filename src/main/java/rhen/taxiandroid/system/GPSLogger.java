package rhen.taxiandroid.system;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * The meter's GPS log: while the server's GPSLOGGING setting is on, each line
 * "<time in ms> <TAG> <msg>" is appended to gpslog.txt in the data folder, the format that
 * gps/GPSMeterEmul replays.
 */
public class GPSLogger {
	public static final String FILE_NAME = "gpslog.txt";
	private static final long TIMEOUT_COST_LOG = 60000;
	private static GPSLogger instance;
	private final Prefs prefs;

	private GPSLogger(Prefs prefs) {
		this.prefs = prefs;
	}

	public static synchronized GPSLogger getLog(Prefs prefs) {
		if (instance == null || instance.prefs != prefs)
			instance = new GPSLogger(prefs);
		return instance;
	}

	/** Least time in ms between two COST lines that are not forced. */
	public static long getTimeOutCostLog() {
		return TIMEOUT_COST_LOG;
	}

	public synchronized void Log(String tag, Date time, String msg) {
		if (prefs.getGPSLogging() == 0)
			return;
		try {
			FileWriter out = new FileWriter(prefs.getPathToData() + FILE_NAME, true);
			try {
				out.write(time.getTime() + " " + tag + " " + msg + "\n");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			CustomExceptionHandler.getLog().LogExeption(false, "GPSLogger", e);
		}
	}
}
