/*
 * Holds one tariff rule and converts lists of rules to and from two forms. A rule combines an
 * index, a Tarificator with the prices, a priority, km and time thresholds, two zagorod flags,
 * optional MapRayon and TimeLimits, a group cost and a route number. parseTariffcond and
 * packTariffcond use a flat string with ":" between rules and ";" between fields.
 * readUniversalInternal and writeUniversalInternal store one rule in a MyHashMap under keys ending
 * in "_" + j, and hand "_" + j on to the nested types.
 */
package rhen.taxiandroid.protocol;

import java.util.ArrayList;
import java.util.List;

public class TariffCond {

    /**
     * Map key prefixes; each key is the prefix, "_" and the caller's suffix, so j = "2" gives
     * "TFC1_2" for the index.
     */
    private static final String TARIFFCOND_IDX = "TFC1";
    private static final String TARIFFCOND_PRIORITY = "TFC2";
    private static final String TARIFFCOND_FROMKM = "TFC3";
    private static final String TARIFFCOND_FROMTIME = "TFC4";
    private static final String TARIFFCOND_ZAGORODFROM = "TFC5";
    private static final String TARIFFCOND_ZAGORODTO = "TFC6";
    private static final String TARIFFCOND_GROUPCOST = "TFC7";
    private static final String TARIFFCOND_ROUTENUM = "TFC8";

    public int Idx;
    private Tarificator tarificator;
    public int Priority; // приоритет правила для оценки при условии срабатывания условий
    public double Fromkm;
    public double Fromtime;
    public boolean ZagorodFrom;
    public boolean ZagorodTo;
    public int GroupCost;
    private MapRayon maprayon;
    private TimeLimits timelimits;
    public int RouteNum;

    public TariffCond(int idx, Tarificator it, int priority, double fromkm, double fromtime, boolean zagorodfrom, boolean zagodto,
                      MapRayon map, TimeLimits tl, int groupcost, int routenum) {
        Idx = idx;
        tarificator = it;
        Priority = priority;
        Fromkm = fromkm;
        Fromtime = fromtime;
        ZagorodFrom = zagorodfrom;
        ZagorodTo = zagodto;
        maprayon = map;
        timelimits = tl;
        GroupCost = groupcost;
        RouteNum = routenum;
    }

    /**
     * Because it is named ToString, this is a separate method from Object.toString and runs only
     * when called directly; it gives just the rule index as decimal text.
     */
    protected String ToString() {
        return String.valueOf(Idx);
    }


    /**
     * Fields 0 to 6 are required: a missing or malformed one throws to the outer catch, which ends
     * parsing and returns the rules built so far. Fields 7 to 10 are optional. The list returned
     * is never null, and empty or null input gives an empty list because any exception is caught.
     */
    public static List<TariffCond> parseTariffcond(String tariffcond) {
        List<TariffCond> tList = new ArrayList<TariffCond>();
        try {
            String[] masTariffListStr = PacketPrefsCommon.split(tariffcond, ":");
            // The equals check keeps an empty string from being read as one rule with blank
            // fields.
            if ((masTariffListStr.length > 0) && (!tariffcond.equals(""))) {
                for (String itemTariffList : masTariffListStr) {
                    String[] masTariffStr = PacketPrefsCommon.split(itemTariffList, ";");
                    int idx = Integer.parseInt(masTariffStr[0]);
                    Tarificator t = Tarificator.parseTarificator(masTariffStr[1]);
                    int priority = Integer.parseInt(masTariffStr[2]);
                    double fromkm = Double.parseDouble(masTariffStr[3]);
                    double fromtime = Double.parseDouble(masTariffStr[4]);
                    // Only the exact text "true" sets a flag; "True", "1" or a blank field all
                    // give false.
                    boolean zagorodfrom = masTariffStr[5].equals("true");
                    boolean zagorodto = masTariffStr[6].equals("true");

                    // Each optional field has its own try, so a shorter string that lacks fields 7
                    // to 10 keeps the rule with default values instead of dropping it.
                    TimeLimits tl = null;
                    try {
                        tl = TimeLimits.parseTimeLimits(masTariffStr[7]);
                    } catch (Exception e) {
                    }
                    MapRayon mr = null;
                    try {
                        mr = MapRayon.parseMapRayon(masTariffStr[8]);
                    } catch (Exception e) {
                    }
                    // The defaults of group cost 1 and route number 0 match those used by
                    // readUniversalInternal.
                    int groupcost=1;
                    try {
                        groupcost = Integer.parseInt(masTariffStr[9]);
                    } catch (Exception e) {
                    }
                    int routenum=0;
                    try {
                        routenum = Integer.parseInt(masTariffStr[10]);
                    } catch (Exception e) {
                    }
                    // The field order in the string puts time limits at 7 and the map at 8, but
                    // the constructor takes the map first, so mr goes before tl here.
                    TariffCond tc = new TariffCond(idx, t, priority, fromkm, fromtime, zagorodfrom, zagorodto, mr, tl, groupcost, routenum);
                    tList.add(tc);
                }
            }
        } catch (Exception e) {
        }
        return tList;
    }

    /**
     * Builds the string that parseTariffcond reads, in the same field order. Booleans print as
     * "true" or "false". A null or empty list gives "".
     */
    public static String packTariffcond(List<TariffCond> condList) {
        String it = "";
        StringBuilder res = new StringBuilder();
        if (condList != null) {
            for (TariffCond item : condList) {
                // The nested packers separate their parts with "^" (Tarificator) and "*" and "|"
                // (TimeLimits), so their output does not clash with the ";" and ":" used at this
                // level.
                it = item.Idx + ";" + Tarificator.packTarificator(item.getTarificator()) + ";" + item.Priority + ";" + Double.toString(item.Fromkm) + ";" + Double.toString(item.Fromtime)
                        + ";" + item.ZagorodFrom + ";" + item.ZagorodTo + ";" + TimeLimits.packTimeLimits(item.getTimelimits()) + ";" + MapRayon.packMapRayon(item.getMaprayon())+";";
                it+=  item.GroupCost+";";
                it+=  item.RouteNum;
                // ":" goes only between rules, so rules A and B give "A:B" with no leading or
                // trailing separator.
                if (res.length() == 0) {
                    res.append(it);
                } else {
                    res.append(":" + it);
                }
            }
        }
        return res.toString();
    }

    public Tarificator getTarificator() {
        return tarificator;
    }

    public MapRayon getMaprayon() {
        return maprayon;
    }

    public TimeLimits getTimelimits() {
        return timelimits;
    }

    /**
     * Keys that are missing fall back to their defaults. Any exception is printed and the method
     * returns null. The nested readers get "_" + j as their own suffix, so their keys contain a
     * double underscore; for example, j = "2" reads the Tarificator index from "TF1__2".
     */
    public static TariffCond readUniversalInternal(MyHashMap in_, String j) {
        TariffCond tc = null;
        try {
            int idx = in_.getInt(TARIFFCOND_IDX + "_" + j, 0);
            Tarificator tf =Tarificator.readUniversalInternal(in_,"_" + j);
            int priority = in_.getInt(TARIFFCOND_PRIORITY + "_" + j, 0);
            double fromkm = in_.getDouble(TARIFFCOND_FROMKM + "_" + j, 0.0);
            double fromtime = in_.getDouble(TARIFFCOND_FROMTIME + "_" + j, 0.0);
            boolean zagorodfrom = in_.getBool(TARIFFCOND_ZAGORODFROM + "_" + j, false);
            boolean zagorodto = in_.getBool(TARIFFCOND_ZAGORODTO + "_" + j, false);
            MapRayon mr = MapRayon.readUniversalInternal(in_, "_" + j);
            TimeLimits tl = TimeLimits.readUniversalInternal(in_, "_" + j);
            int groupcost = in_.getInt(TARIFFCOND_GROUPCOST + "_" + j, 1);
            int routenum = in_.getInt(TARIFFCOND_ROUTENUM + "_" + j, 0);
            tc = new TariffCond(idx, tf, priority, fromkm, fromtime, zagorodfrom, zagorodto, mr, tl, groupcost, routenum);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return tc;
    }

    /**
     * A null rule writes nothing, so a later readUniversalInternal with the same j builds a rule
     * with all default values. The keys and suffixes mirror readUniversalInternal.
     */
    public static void writeUniversalInternal(MyHashMap out_, String j, TariffCond tc) {
        if (tc != null) {
            out_.putInt(TARIFFCOND_IDX + "_" + j, tc.Idx);
            Tarificator.writeUniversalInternal(out_, "_" + j, tc.getTarificator());
            out_.putInt(TARIFFCOND_PRIORITY + "_" + j, tc.Priority);
            out_.putDouble(TARIFFCOND_FROMKM + "_" + j, tc.Fromkm);
            out_.putDouble(TARIFFCOND_FROMTIME + "_" + j, tc.Fromtime);
            out_.putBool(TARIFFCOND_ZAGORODFROM + "_" + j, tc.ZagorodFrom);
            out_.putBool(TARIFFCOND_ZAGORODTO + "_" + j, tc.ZagorodTo);
            MapRayon.writeUniversalInternal(out_, "_" + j, tc.getMaprayon());
            TimeLimits.writeUniversalInternal(out_, "_" + j, tc.getTimelimits());
            out_.putInt(TARIFFCOND_GROUPCOST + "_" + j, tc.GroupCost);
            out_.putInt(TARIFFCOND_ROUTENUM + "_" + j, tc.RouteNum);
        }
    }
}
