/*
 * Describes a tariff with an id, a name, a list of TariffCond conditions, fixed-sum and start-sum
 * flags, a currency and two BigDecimal rounding steps. It converts tariffs to and from two
 * encodings. The text form uses '$' between the fields of one tariff and '#' between tariffs, with
 * the name hex-encoded so it cannot contain a separator. The keyed MyHashMap form suffixes every
 * key with "_" plus a caller-chosen tag. Parsers fall back to defaults or partial results instead
 * of throwing.
 */
package rhen.taxiandroid.protocol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Tariff {
	/**
	 * Digit table used both to emit and to look up hex nibbles, so the two hex methods always
	 * agree on uppercase digits.
	 */
	static final String HEXES = "0123456789ABCDEF";

	private Map<String, BigDecimal> tariffGrid = new HashMap<>();

	public Map<String, BigDecimal> getTariffGrid() {
		return tariffGrid;
	}

	private static final String TARIFF_IDX = "TARIFF_IDX";
	private static final String TARIFF_NAME = "TARIFF_NAME";
	private static final String TARIFF_CONDCNT = "TARIFF_CONDCNT";
	private static final String TARIFF_FIXSUM = "TARIFF_FIXSUM";
	private static final String TARIFF_STARTSUM = "TARIFF_STARTSUM";
	private static final String TARIFF_CURRENCY = "TARIFF_CURRENCY";
	private static final String TARIFF_BASEROUND = "TARIFF_BASEROUND";
	private static final String TARIFF_FINISHROUND = "TARIFF_FINISHROUND";

	public int idx;

	public String name;

	/**
	 * Stores the given condition list reference as is.
	 */
	public Tariff(int idx, String name, List<TariffCond> tariffcondList, boolean hasFixSum,
			boolean hasStartSum, String currency, BigDecimal baseRound, BigDecimal finishRound) {

		this.idx = idx;
		this.name = name;
		this.tariffcondList = tariffcondList;
		this.hasFixSum = hasFixSum;
		this.hasStartSum = hasStartSum;
		this.currency = currency;
		this.baseRound = baseRound;
		this.finishRound = finishRound;

	}

	// список условий тарифа
	public void setTariffcondList(String list) {
		// Replaces the conditions with those parsed from the packed text form by TariffCond.
		this.tariffcondList = TariffCond.parseTariffcond(list);
	}

	public void setTariffcondList(List<TariffCond> list) {
		this.tariffcondList = list;
	}

	public List<TariffCond> getTariffcondList() {
		return tariffcondList;
	}

	// признак фиксированной стоимоти тарифв
	public boolean isHasFixSum() {
		return hasFixSum;
	}

	public void setHasFixSum(boolean hasFixSum) {
		this.hasFixSum = hasFixSum;
	}

	// признак стартовой стоимоти тарифв
	public boolean isHasStartSum() {
		return hasStartSum;
	}

	public void setHasStartSum(boolean hasStartSum) {
		this.hasStartSum = hasStartSum;
	}

	// валюта
	public String getCurrency() {
		return currency;
	}

	// шаг округ
	public BigDecimal getBaseRound() {
		return baseRound;
	}

	// шаг округ
	public BigDecimal getFinishRound() {
		return finishRound;
	}

	/**
	 * Turns each byte of the default-charset encoding into two uppercase hex digits, high nibble
	 * first. A null input throws inside the try block and yields "".
	 */
	public static String encodeString(String in_) {
		StringBuffer hex = new StringBuffer();
		try {
			byte[] ba = in_.getBytes();

			for (int i = 0; i < ba.length; i++) {
				byte b = ba[i];
				// Masking before the shift keeps the index in 0..15 even for negative bytes.
				hex.append(HEXES.substring((b & 0xf0) >> 4, ((b & 0xf0) >> 4) + 1));
				hex.append(HEXES.substring((b & 0xf), (b & 0x0f) + 1));
			}
		} catch (Exception e) {

		}
		return hex.toString();
	}

	/**
	 * Reverses encodeString two characters at a time; an odd trailing character is ignored.
	 */
	public static String decodeString(String in_) {
		byte[] bar = new byte[in_.length() / 2];
		try {

			for (int i = 0; i < in_.length() / 2; i++) {
				// For example, "4A" gives (4 << 4) + 10 = 74, which is 0x4A.
				byte b = (byte) ((HEXES.indexOf(in_.charAt(i * 2)) << 4) + (HEXES.indexOf(in_.charAt(i * 2 + 1))));
				bar[i] = b;
			}

		} catch (Exception e) {

		}

		// Uses the default charset, the same one encodeString uses to get the bytes.
		return new String(bar);
	}

	/**
	 * Reads the positional fields in order: id, hex name, condition text, fix flag, start flag,
	 * currency, base round, finish round. The first exception, such as a missing field or a bad
	 * number, stops parsing. Fields already parsed keep their values and the rest stay at the
	 * defaults set above.
	 */
	public static Tariff parseTariff(String t) {

		int idx = -1;
		String name = "НЕ УКАЗАН";
		String tariffconds = "";
		boolean fixSum = false;
		boolean startSum = false;
		String currency = "RUB";
		BigDecimal baseRound = BigDecimal.ONE;
		BigDecimal finishRound = BigDecimal.ONE;
		try {
			String[] masTariffStr = PacketPrefsCommon.split(t, "$");
			idx = Integer.parseInt(masTariffStr[0]);
			name = decodeString(masTariffStr[1]);
			tariffconds = masTariffStr[2];
			// Only the exact value 1 sets a flag; any other number leaves it false.
			if (Integer.parseInt(masTariffStr[3]) == 1) {
				fixSum = true;
			} else {
				fixSum = false;
			}
			if (Integer.parseInt(masTariffStr[4]) == 1) {
				startSum = true;
			} else {
				startSum = false;
			}
			currency = masTariffStr[5];
			baseRound = new BigDecimal(masTariffStr[6]);
			finishRound = new BigDecimal(masTariffStr[7]);
		} catch (Exception e) {

		}

		Tariff tariff = new Tariff(idx, name, TariffCond.parseTariffcond(tariffconds), fixSum,
				startSum, currency, baseRound, finishRound);
		return tariff;
	}

	/**
	 * Produces the layout parseTariff expects. A null tariff gives "", and both rounding steps
	 * must be non-null.
	 */
	public static String packTariff(Tariff t) {
		String it = "";
		if (t != null) {
			it = t.idx + "$" + encodeString(t.name) + "$" + TariffCond.packTariffcond(t.getTariffcondList()) + "$"
					+ (t.isHasFixSum() ? "1" : "0") + "$" + (t.isHasStartSum() ? "1" : "0") + "$" + t.getCurrency()
					+ "$" + t.getBaseRound().toPlainString() + "$" + t.getFinishRound().toPlainString();
		}
		return it;

	}

	public static List<Tariff> parseTariffs(String tariffs) {
		List<Tariff> tList = new ArrayList<>();
		try {
			// If the split throws, the list built so far is returned, which may be empty.
			String[] masTariffListStr = PacketPrefsCommon.split(tariffs, "#");
			if (masTariffListStr.length > 0) {
				for (String tariffStr : masTariffListStr) {
					tList.add(parseTariff(tariffStr));
				}
			}
		} catch (Exception e) {
		}
		return tList;
	}

	public static String packTariffs(List<Tariff> tList) {
		String res = "";
		if (tList != null) {
			for (Tariff t : tList) {
				String it = packTariff(t);
				// The separator is added only once res is non-empty. A leading null tariff packs
				// to "" and therefore adds no '#', so [null, A] gives just A's text.
				if (res.equals("")) {
					res += it;
				} else {
					res += "#" + it;
				}
			}
		}
		return res;
	}

	/**
	 * Key suffixes are "_" plus j, and condition i uses "_" + j + "_" + i with i from 1. The flags
	 * count as true only when the stored int is 1. Any exception is printed and the method returns
	 * null.
	 */
	public static Tariff readUniversalInternal(MyHashMap in_, String j) {
		Tariff tariff = null;
		try {
			int idx = in_.getInt(TARIFF_IDX + "_" + j, 0);
			String name = in_.getString(TARIFF_NAME + "_" + j, "");
			Vector tcList = new Vector();
			int tcCount = in_.getInt(TARIFF_CONDCNT + "_" + j, 0);
			boolean fixSum = in_.getInt(TARIFF_FIXSUM + "_" + j, 0) == 1;
			boolean startSum = in_.getInt(TARIFF_STARTSUM + "_" + j, 0) == 1;
			String currency = in_.getString(TARIFF_CURRENCY + "_" + j, "RUB");
			BigDecimal baseRound = in_.getBigDeciaml(TARIFF_BASEROUND + "_" + j, BigDecimal.ONE);
			BigDecimal finishRound = in_.getBigDeciaml(TARIFF_FINISHROUND + "_" + j, BigDecimal.ONE);

			if (tcCount > 0) {
				for (int i = 1; i <= tcCount; i++) {
					tcList.addElement(TariffCond.readUniversalInternal(in_, "_" + j + "_" + i));
				}
			}
			tariff = new Tariff(idx, name, tcList, fixSum, startSum, currency, baseRound, finishRound);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tariff;
	}

	/**
	 * A null tariff writes nothing. The condition list must be non-null, since its size is written
	 * as the count read back by readUniversalInternal.
	 */
	public static void writeUniversalInternal(MyHashMap out_, String j, Tariff t) {
		if (t != null) {
			try {
				out_.putInt(TARIFF_IDX + "_" + j, t.idx);
				out_.putString(TARIFF_NAME + "_" + j, t.name);
				out_.putInt(TARIFF_CONDCNT + "_" + j, t.tariffcondList.size());
				out_.putBool(TARIFF_FIXSUM + "_" + j, t.isHasFixSum());
				out_.putBool(TARIFF_STARTSUM + "_" + j, t.isHasStartSum());
				out_.putString(TARIFF_CURRENCY + "_" + j, t.currency);
				out_.putBigDeciaml(TARIFF_BASEROUND + "_" + j, t.baseRound);
				out_.putBigDeciaml(TARIFF_FINISHROUND + "_" + j, t.finishRound);
				for (int i = 1; i <= t.tariffcondList.size(); i++) {
					TariffCond.writeUniversalInternal(out_, "_" + j + "_" + i, t.tariffcondList.get(i - 1));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fields declared here are set by the constructor, so the defaults shown apply only until
	 * construction completes.
	 */
	private List<TariffCond> tariffcondList; // список условий тарифа
	private boolean hasFixSum = false; // признак фиксированной стоимом
	private boolean hasStartSum = false; // признак стартовой стоимом
	private String currency = ""; // валюта
	private BigDecimal baseRound = BigDecimal.ONE; // шаг округ базовая
	private BigDecimal finishRound = BigDecimal.ONE; // шаг окргуления итоговая

}
