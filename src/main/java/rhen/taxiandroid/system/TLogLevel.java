/*
 * Shared logging constants: two boolean level flags, and short tag strings such as GPS, COST or
 * TAX that mark log lines by subject.
 */
package rhen.taxiandroid.system;

public class TLogLevel {
    public static final boolean DebugVerbose = true;
    public static final boolean Critical = false;
    public static final String LOGPREF_INFO = "INFO";
    public static final String LOGPREF_ONSTAND = "ONSTAND";
    public static final String LOGPREF_GPS = "GPS";
    public static final String LOGPREF_LOADTRIP = "LOADTRIP";
    public static final String LOGPREF_COST = "COST";
    public static final String LOGPREF_TIME = "TIME";
    public static final String LOGPREF_TAXSTATE = "TAX";
}
