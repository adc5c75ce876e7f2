/*
 * Holds the price settings of one tariff: BigDecimal amounts, two ints, a name and a caption.
 * parseTarificator and packTarificator use a "^"-separated string with 13 fields.
 * readUniversalInternal and writeUniversalInternal use MyHashMap keys ending in "_" + j.
 * EstimKoeff is not carried by either form: both creating paths set it to BigDecimal.ONE.
 */
package rhen.taxiandroid.protocol;

import java.math.BigDecimal;

public class Tarificator {

    /**
     * Map key prefixes; each key is the prefix, "_" and the caller's suffix.
     */
    private static final String TARIFICATOR_IDX = "TF1";
    private static final String TARIFICATOR_NAME = "TF2";
    private static final String TARIFICATOR_COSTKM = "TF3";
    private static final String TARIFICATOR_COSTIDLE = "TF4";
    private static final String TARIFICATOR_COSTPOSAD = "TF5";
    private static final String TARIFICATOR_MINCOST = "TF6";
    private static final String TARIFICATOR_RATIO = "TF8";
    private static final String TARIFICATOR_STARTHOUR = "TF9";
    private static final String TARIFICATOR_ENDHOUR = "TF10";
    private static final String TARIFICATOR_MIN_SPEED = "TF11";
    private static final String TARIFICATOR_FOREKIP = "TF12";
    private static final String TARIFICATOR_ISTARIFGRID = "TF13";
    private static final String TARIFICATOR_MAXFEREESTAND = "TF14";
    private static final String TARIFICATOR_TAXCAPTION = "TF15";
    private static final String TARIFICATOR_ESTIMKOEFF = "TF16";
    private static final String TARIFICATOR_COSTCHANGEROUTE = "TF17";
    private static final String TARIFICATOR_TIMEMOVECOST = "TF18";

    public int Idx;
    public String Name;
    /**
     * The amounts start at ZERO, and the constructor turns null arguments into ZERO. After
     * construction they are therefore non-null, which packTarificator needs when it calls
     * toPlainString on them.
     */
    public BigDecimal Costkm=BigDecimal.ZERO;
    public BigDecimal Costidle=BigDecimal.ZERO;
    public BigDecimal Costposad=BigDecimal.ZERO;
    public BigDecimal Mincost=BigDecimal.ZERO;
    public BigDecimal Ratio=BigDecimal.ZERO;
    public BigDecimal Min_speed=BigDecimal.ZERO;
    public BigDecimal EstimKoeff=BigDecimal.ZERO;
    public BigDecimal CostChangeRoute=BigDecimal.ZERO;
    public BigDecimal TimeMoveCost=BigDecimal.ZERO;
    public int ForEkip;
    public int MaxFreeStandTime;
    public String TaxCaption;

    /**
     * Name and TaxCaption are stored as given and may be null; only the BigDecimal arguments are
     * replaced when null.
     */
    public Tarificator(int idx, String name, BigDecimal costkm, BigDecimal costidle, BigDecimal costposad, BigDecimal mincost, BigDecimal ratio,
                       BigDecimal min_speed
           , int forEkip, int maxFreeStandTime, String taxCaption, BigDecimal estimKoeff, BigDecimal costchangeroute, BigDecimal timemovecost) {
        Idx = idx;
        Name = name;
        Costkm = costkm==null ? BigDecimal.ZERO : costkm;
        Costidle = costidle==null ? BigDecimal.ZERO : costidle;
        Costposad = costposad==null ? BigDecimal.ZERO : costposad;
        Mincost = mincost==null ? BigDecimal.ZERO : mincost;
        Ratio = ratio==null ? BigDecimal.ZERO : ratio;
        Min_speed = min_speed==null ? BigDecimal.ZERO : min_speed;
        ForEkip = forEkip;
        MaxFreeStandTime = maxFreeStandTime;
        TaxCaption = taxCaption;
        EstimKoeff = estimKoeff==null ? BigDecimal.ZERO : estimKoeff;
        CostChangeRoute = costchangeroute==null ? BigDecimal.ZERO : costchangeroute;
        TimeMoveCost = timemovecost==null ? BigDecimal.ZERO : timemovecost;
    }

    /**
     * Fields are read in order 0 to 12, and the first missing or malformed field ends the try.
     * Fields read before it keep their values; the rest keep the defaults below. For example, "7"
     * alone sets idx to 7 and leaves everything else at its default, while "abc" leaves idx at -1.
     * The result is never null.
     */
    public static Tarificator parseTarificator(String t) {
        int idx = -1;
        String name = "";
        BigDecimal costkm = BigDecimal.ZERO;
        BigDecimal costidle = BigDecimal.ZERO;
        BigDecimal costposad = BigDecimal.ZERO;
        BigDecimal mincost = BigDecimal.ZERO;
        BigDecimal ratio = BigDecimal.ZERO;
        BigDecimal min_speed = BigDecimal.ZERO;
        int forEkip = 0;
        int maxFreeStandTime = 0;
        String taxCaption = "";
        BigDecimal costchangeroute = BigDecimal.ZERO;
        BigDecimal timeMoveCost = BigDecimal.ZERO;

        // The BigDecimal(String) constructor keeps the exact decimal text, so "12.50" keeps scale
        // 2 through a later pack.
        try {
            String[] masTariffStr = PacketPrefsCommon.split(t, "^");
            idx = Integer.parseInt(masTariffStr[0]);
            name = Tariff.decodeString(masTariffStr[1]);
            costkm = new BigDecimal(masTariffStr[2]);
            costidle = new BigDecimal(masTariffStr[3]);
            costposad = new BigDecimal(masTariffStr[4]);
            mincost = new BigDecimal(masTariffStr[5]);
            ratio = new BigDecimal(masTariffStr[6]);
            min_speed = new BigDecimal(masTariffStr[7]);
            forEkip = Integer.parseInt(masTariffStr[8]);
            maxFreeStandTime = Integer.parseInt(masTariffStr[9]);
            taxCaption = Tariff.decodeString(masTariffStr[10]);
            costchangeroute = new BigDecimal(masTariffStr[11]);
            timeMoveCost =  new BigDecimal(masTariffStr[12]);
        } catch (Exception e) {
        }
        // EstimKoeff is not in the string, so a parsed tarificator always has it set to ONE.
        return new Tarificator(idx, name, costkm, costidle, costposad, mincost, ratio, min_speed, forEkip, maxFreeStandTime, taxCaption, BigDecimal.ONE, costchangeroute, timeMoveCost);
    }

    /**
     * Writes fields 0 to 12 in the order parseTarificator reads them. A null item gives "".
     */
    public static String packTarificator(Tarificator item) {
        StringBuffer it = new StringBuffer();
        if (item != null) {
            it.append(item.Idx + "^");
            // Name and caption go through Tariff.encodeString here; parseTarificator passes the
            // same fields through Tariff.decodeString.
            it.append(Tariff.encodeString(item.Name) + "^");
            // toPlainString never uses exponent notation, so 1E+2 is written as "100", a form the
            // BigDecimal(String) constructor in parseTarificator reads back.
            it.append(item.Costkm.toPlainString() + "^");
            it.append(item.Costidle.toPlainString() + "^");
            it.append(item.Costposad.toPlainString() + "^");
            it.append(item.Mincost.toPlainString() + "^");
            it.append(item.Ratio.toPlainString() + "^");
            it.append(item.Min_speed.toPlainString() + "^");
            it.append(Integer.toString(item.ForEkip) + "^");
            it.append(Integer.toString(item.MaxFreeStandTime) + "^");
            it.append(Tariff.encodeString(item.TaxCaption) + "^");
            it.append(item.CostChangeRoute.toPlainString() + "^");
            it.append(item.TimeMoveCost.toPlainString());
        }
        return it.toString();
    }

    /**
     * Missing keys give defaults; note that the default idx is 0 here but -1 in parseTarificator.
     * Any exception is swallowed and the method returns null.
     */
    public static Tarificator readUniversalInternal(MyHashMap in_, String j) {
        Tarificator tarificator = null;
        try {
            int idx = in_.getInt(TARIFICATOR_IDX + "_" + j, 0);
            String name = in_.getString(TARIFICATOR_NAME + "_" + j, "");
            BigDecimal costkm = in_.getBigDeciaml(TARIFICATOR_COSTKM + "_" + j, BigDecimal.ZERO);
            BigDecimal costidle = in_.getBigDeciaml(TARIFICATOR_COSTIDLE + "_" + j, BigDecimal.ZERO);
            BigDecimal costposad = in_.getBigDeciaml(TARIFICATOR_COSTPOSAD + "_" + j, BigDecimal.ZERO);
            BigDecimal mincost = in_.getBigDeciaml(TARIFICATOR_MINCOST + "_" + j, BigDecimal.ZERO);
            BigDecimal ratio = in_.getBigDeciaml(TARIFICATOR_RATIO + "_" + j, BigDecimal.ZERO);
            BigDecimal min_speed = in_.getBigDeciaml(TARIFICATOR_MIN_SPEED + "_" + j, BigDecimal.ZERO);
            int forekip = in_.getInt(TARIFICATOR_FOREKIP + "_" + j, 0);
            int maxfreestand = in_.getInt(TARIFICATOR_MAXFEREESTAND + "_" + j, 0);
            String taxcaption = in_.getString(TARIFICATOR_TAXCAPTION + "_" + j, "");
            BigDecimal costchangeroute = in_.getBigDeciaml(TARIFICATOR_COSTCHANGEROUTE + "_" + j, BigDecimal.ZERO);
            BigDecimal timemovecost = in_.getBigDeciaml(TARIFICATOR_TIMEMOVECOST + "_" + j, BigDecimal.ZERO);
            tarificator = new Tarificator(idx, name, costkm, costidle, costposad, mincost, ratio,min_speed, forekip, maxfreestand, taxcaption,BigDecimal.ONE, costchangeroute, timemovecost);
        } catch (Exception e) {
        }
        return tarificator;
    }

    /**
     * A null tarificator writes nothing. EstimKoeff is not written, and reading back sets it to
     * ONE.
     */
    public static void writeUniversalInternal(MyHashMap out_, String j, Tarificator tf) {
        if (tf != null) {
            out_.putInt(TARIFICATOR_IDX + "_" + j, tf.Idx);
            out_.putString(TARIFICATOR_NAME + "_" + j, tf.Name);
            out_.putBigDeciaml(TARIFICATOR_COSTKM + "_" + j, tf.Costkm);
            out_.putBigDeciaml(TARIFICATOR_COSTIDLE + "_" + j, tf.Costidle);
            out_.putBigDeciaml(TARIFICATOR_COSTPOSAD + "_" + j, tf.Costposad);
            out_.putBigDeciaml(TARIFICATOR_MINCOST + "_" + j, tf.Mincost);
            out_.putBigDeciaml(TARIFICATOR_RATIO + "_" + j, tf.Ratio);
            out_.putBigDeciaml(TARIFICATOR_MIN_SPEED + "_" + j, tf.Min_speed);
            out_.putInt(TARIFICATOR_FOREKIP + "_" + j, tf.ForEkip);
            out_.putInt(TARIFICATOR_MAXFEREESTAND + "_" + j, tf.MaxFreeStandTime);
            out_.putString(TARIFICATOR_TAXCAPTION + "_" + j, tf.TaxCaption);
            out_.putBigDeciaml(TARIFICATOR_COSTCHANGEROUTE + "_" + j, tf.CostChangeRoute);
            out_.putBigDeciaml(TARIFICATOR_TIMEMOVECOST + "_" + j, tf.TimeMoveCost);
        }
    }

}
