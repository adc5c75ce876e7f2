/*
 * Holds a list of dated intervals (TimeLimitsInt) and tests whether a date falls in any of them.
 * As a string, each interval is "idx|begin|end" and intervals are joined by "*". In a MyHashMap it
 * is stored as a count key plus per-interval keys numbered from 1.
 */
package rhen.taxiandroid.protocol;

import java.util.Date;
import java.util.Vector;

public class TimeLimits {
    private static final String TIMELIMITS_TIMECNT = "TL1";
    private static final String TIMELIMITS_TIME_IDX = "TL2";
    private static final String TIMELIMITS_TIME_START = "TL3";
    private static final String TIMELIMITS_TIME_END = "TL4";


    /**
     * A raw Vector that holds only TimeLimitsInt objects, which every reader here casts to. It is
     * package-private, and writeUniversalInternal reads it directly.
     */
    Vector timeInt = new Vector();

    public void addTimeInt(int idx, Date timeBegin, Date timeEnd) {
        try {
            timeInt.addElement(new TimeLimitsInt(idx, timeBegin, timeEnd));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Vector getTimeInt() {
        return timeInt;
    }

    /**
     * Returns true if any interval contains d, with both ends inclusive; an empty list gives
     * false. An interval with a null bound makes this throw, because TimeLimitsInt compares
     * getTime() values.
     */
    public boolean getIsBetween(Date d) {
        boolean b = false;
        if (timeInt != null) {
            for (int i = 0; i < timeInt.size(); i++) {
                if (((TimeLimitsInt) timeInt.elementAt(i)).getIsBetween(d)) {
                    b = true;
                }
            }
        }
        return b;
    }

    /**
     * Two intervals give "1|b1|e1*2|b2|e2", with the dates formatted by
     * PacketPrefsCommon.dateToString. Null gives "".
     */
    public static String packTimeLimits(TimeLimits tl) {
        StringBuilder res = new StringBuilder();
        if (tl != null) {
            for (int i = 0; i < tl.getTimeInt().size(); i++) {
                TimeLimitsInt item = (TimeLimitsInt) tl.getTimeInt().elementAt(i);
                String it = item.getIdx() + "|" + PacketPrefsCommon.dateToString(item.getTimeBegin()) + "|" + PacketPrefsCommon.dateToString(item.getTimeEnd());
                if (res.length() == 0) {
                    res.append(it);
                } else {
                    res.append("*" + it);
                }
            }
        }
        return res.toString();
    }

    /**
     * Input of length 0 or 1 gives no intervals. A malformed entry stops parsing but keeps the
     * intervals added before it. The result is never null.
     */
    public static TimeLimits parseTimeLimits(String tl) {
        TimeLimits res = new TimeLimits();
        try {
            String[] masListStr = PacketPrefsCommon.split(tl, "*");
            if (tl.length() > 1) {
                for (int i = 0; i < masListStr.length; i++) {
                    String[] masStr = PacketPrefsCommon.split(masListStr[i], "|");
                    int idx = Integer.parseInt(masStr[0]);
                    Date timeBegin = PacketPrefsCommon.stringToDate(masStr[1]);
                    Date timeEnd = PacketPrefsCommon.stringToDate(masStr[2]);
                    res.addTimeInt(idx, timeBegin, timeEnd);
                }
            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * With the suffix "_3" passed by TariffCond, the count key is "TL1__3" and the first
     * interval's index key is "TL2__3_1". Missing dates become null. Any exception gives null.
     */
    public static TimeLimits readUniversalInternal(MyHashMap in_, String j) {
        TimeLimits tl = null;
        try {
            int cnt = in_.getInt(TIMELIMITS_TIMECNT + "_" + j, 0);
            tl = new TimeLimits();
            for (int i = 1; i <= cnt; i++) {
                int idx = in_.getInt(TIMELIMITS_TIME_IDX + "_" + j + "_" + i, 0);
                Date timeBegin = in_.getDateTime(TIMELIMITS_TIME_START + "_" + j + "_" + i, null);
                Date timeEnd = in_.getDateTime(TIMELIMITS_TIME_END + "_" + j + "_" + i, null);
                tl.addTimeInt(idx, timeBegin, timeEnd);
            }
        } catch (Exception e) {
            tl = null;
            e.printStackTrace();
        }
        return tl;
    }

    /**
     * Map keys count from 1 while the Vector counts from 0, so key i reads element i - 1.
     */
    public static void writeUniversalInternal(MyHashMap out_, String j, TimeLimits tl) {
        if ((tl != null) && (tl.timeInt != null)) {
            out_.putInt(TIMELIMITS_TIMECNT + "_" + j, tl.timeInt.size());
            for (int i = 1; i <= tl.timeInt.size(); i++) {
                out_.putInt(TIMELIMITS_TIME_IDX + "_" + j + "_" + i, ((TimeLimitsInt) tl.timeInt.elementAt(i - 1)).getIdx());
                out_.putDateTime(TIMELIMITS_TIME_START + "_" + j + "_" + i, ((TimeLimitsInt) tl.timeInt.elementAt(i - 1)).getTimeBegin());
                out_.putDateTime(TIMELIMITS_TIME_END + "_" + j + "_" + i, ((TimeLimitsInt) tl.timeInt.elementAt(i - 1)).getTimeEnd());
            }
        }
    }

}
