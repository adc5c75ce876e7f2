/*
 * Holds a flat set of settings values and moves them through a MyHashMap. readUniversalInternal
 * fills each field from its key, falling back to a per-key default when the key is absent, and
 * writeUniversalInternal puts the same fields back under the same keys. Repeated items are
 * flattened into numbered keys: tariffs as a count key plus suffixes 1..n handled by Tariff, and
 * message templates as "mc" plus "m0".."m(n-1)". The rounding step is written twice, as a decimal
 * under the current key and as an integer code under an older key that reading never consults.
 * Static helpers split strings and convert a Date to and from fixed-position text.
 */
package rhen.taxiandroid.protocol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

public class PacketPrefsCommon extends AbstractPacketUniversal {
	/**
	 * These are map key names. A value only round-trips when read and write use the same constant,
	 * and changing a string changes the key actually stored.
	 */
	private static final String PREF_INTERVAL_SEND_GPS = "INTERVAL_SEND_GPS";

	private static final String PREF_DEFAULTLOGO = "DEFAULTLOGO";

	private static final String PREF_TARIFFLISTCNT = "TARIFFCOUNT";

	private static final String PREF_TAXOMETERAFTERNSEC = "TAXOMETERAFTERNSEC";

	private static final String PREF_MAXWAITTIME = "MAXWAITTIME";

	private static final String PREF_DATETIMESERVER = "DATETIMESERVER";
	/**
	 * TAXOMETRSUMROUND2 carries the decimal rounding step and is the only one of the two that is
	 * read. TAXOMETRSUMROUND is written alongside it with an integer code derived from that step.
	 */
	private static final String PREF_TAXOMETRSUMROUND = "TAXOMETRSUMROUND2";
	private static final String PREF_TAXOMETRSUMROUND_OLD = "TAXOMETRSUMROUND";
	
	private static final String PREF_WAITTIMELIST = "WAITTIMELIST";
	private static final String PREF_LIMDIST_ENABLE_TAX = "LIMDIST_ENABLE_TAX";
	int intervalSendGPS;
	String[] messageTempls = new String[0];
	private String defaultLogo = "";

	private List<Tariff> tariffList = new ArrayList<Tariff>();
	
	/**
	 * Starts at -1 until a read, but a read without the key stores 0. So -1 only remains on an
	 * object that was never read, or was set explicitly.
	 */
	private int taxometerRemoveAfterNSec = -1;
	int waitMaxTime;

	private Date dateTimeServer = new Date();
	
	/**
	 * The rounding step is ONE until read or set. writeUniversalInternal calls compareTo on it,
	 * and setTaxometrSumRound replaces null with ZERO so that call always has a value.
	 */
	private BigDecimal taxometrsumround = BigDecimal.ONE;
	
	private String waittimelist = "";
	
	private int limdistenabletax = 0;

	private static final String PREF_GPSLOGGING = "GPSLOGGING";
	private int gpslogging = 0;
	private static final String PREF_ASKRATING = "ASKRATING";
	private boolean askRating = false;
	private static final String PREF_INCOMPATIBLEPRGS = "INCOMPATIBLEPRGS";
	private String incompatiblePrgs = "";
	private static final String PREF_MAXFINISHRAYONCNT = "MAXFINISHRAYONCNT";
	private int maxFinishRayonCnt = 0;
	private static final String PREF_TIMEZONEOFFSET = "TIMEZONEOFFSET";
	/**
	 * Whole hours from the default zone's raw offset, which excludes daylight saving. Integer
	 * division truncates toward zero, so 19800000 ms (+5:30) gives 5 and -12600000 ms (-3:30)
	 * gives -3.
	 */
	private int timeZoneOffset = TimeZone.getDefault().getRawOffset()/3600000;
	private static final String PREF_SHOWFREEORDER_STRICT = "SHOWFREEORDER_STRICT";
	private static final String PREF_BREAKINGNEWSID = "BREAKINGNEWSID";
	private static final String PREF_LIMETAXIPATH = "LIMETAXIPATH";
	private static final String PREF_PAYBYCARDENABLED = "PAYBYCARDENABLED";
	private static final String PREF_FREEORDERLIST_SHOWDISTANCE = "FREESHOWDIST";
	private static final String PREF_FREEORDERLIST_SHOWCOST = "FREESHOWCOST";
	private static final String PREF_CALLCLIENT_DIRECT = "CALLCLIENT_DIRECT";
	private static final String PREF_CURRENCY = "CURRENCY";
	private static final String PREF_MEETORDER = "MEETORDER";
	private static final String PREF_MEETORDERFORAUTO = "MEETORDERFORAUTO";
	private static final String PREF_SHOWDYNKOEF = "SHOWDYNKOEF";

	private static final String PREF_SHOWDYNKOEFDETAIL = "SHOWDYNKOEFDETAIL";
	private static final String PREF_PREDVARORDERFORAUTO = "PREDVARORDERFORAUTO";
	private static final String PREF_SHOWFEATURES = "SHOWFEATURES";
	
	private boolean showFreeOrder_strict = false;
	private boolean payByCardEnabled = false;
	private int breakingnewsid = -1;
	private String limetaxiPath = "";
	private boolean freeOrderListShowDistance = true;
	private boolean showCostInOrderList = false;
	private boolean callClientDirect = false;
	private String currency = "";
	private boolean meetOrder = false;
	private boolean meetOrderForAuto = false;
	private boolean showDynKoef = false;
	private boolean showDynKoefDetail;
	private boolean predvarOrderForAuto = false;
	private boolean showFeatures = false;

	@Override
	protected void readUniversalInternal(MyHashMap in_) {
		intervalSendGPS = in_.getInt(PREF_INTERVAL_SEND_GPS, 0);
		waitMaxTime = in_.getInt(PREF_MAXWAITTIME, 0);
		defaultLogo = in_.getString(PREF_DEFAULTLOGO, "");
		int tCount = in_.getInt(PREF_TARIFFLISTCNT, 0);
		// A new list replaces the old one, so a repeated read does not append to earlier tariffs.
		// A list obtained earlier from getTariffList is then no longer the stored one.
		tariffList = new ArrayList();
		// Tariff suffixes run from 1 to tCount inclusive, matching the 1-based numbering in
		// writeUniversalInternal. With the count key absent the list stays empty.
		for(int i = 1 ; i <= tCount ; i++){
			tariffList.add(Tariff.readUniversalInternal(in_, Integer.toString(i)));
		}
		taxometerRemoveAfterNSec = in_.getInt(PREF_TAXOMETERAFTERNSEC, 0);
		dateTimeServer = in_.getDateTime(PREF_DATETIMESERVER, new Date());
		taxometrsumround = in_.getBigDeciaml(PREF_TAXOMETRSUMROUND, BigDecimal.ONE);
		waittimelist = in_.getString(PREF_WAITTIMELIST, "");
		limdistenabletax = in_.getInt(PREF_LIMDIST_ENABLE_TAX, 0);
		// The array length equals the count exactly; for example, mc=2 reads m0 and m1, and an
		// absent "mc" gives an empty array.
		int messagesCount = in_.getInt("mc", 0);
		messageTempls = new String[messagesCount];
		for(int i = 0 ; i < messagesCount ; i++){
			// A missing numbered entry becomes the text "err".
			messageTempls[i] = in_.getString("m"+i, "err");
		}
		gpslogging = in_.getInt(PREF_GPSLOGGING, 0);
		askRating = in_.getBool(PREF_ASKRATING, false);
		incompatiblePrgs = in_.getString(PREF_INCOMPATIBLEPRGS,"");
		maxFinishRayonCnt = in_.getInt(PREF_MAXFINISHRAYONCNT, 0);
		// When the key is absent this uses the same truncated default-zone hour offset as the
		// field initializer.
		timeZoneOffset = in_.getInt(PREF_TIMEZONEOFFSET, TimeZone.getDefault().getRawOffset()/3600000);
		showFreeOrder_strict = in_.getBool(PREF_SHOWFREEORDER_STRICT, false);
		breakingnewsid = in_.getInt(PREF_BREAKINGNEWSID, -1);
		limetaxiPath = in_.getString(PREF_LIMETAXIPATH, "");
		freeOrderListShowDistance = in_.getBool(PREF_FREEORDERLIST_SHOWDISTANCE, true);
		payByCardEnabled = in_.getBool(PREF_PAYBYCARDENABLED, false);
		// With the key absent this stores true, while the field starts as false before any read.
		showCostInOrderList = in_.getBool(PREF_FREEORDERLIST_SHOWCOST, true);
		callClientDirect = in_.getBool(PREF_CALLCLIENT_DIRECT, false);
		currency = in_.getString(PREF_CURRENCY, "");
		meetOrder = in_.getBool(PREF_MEETORDER, false);
		meetOrderForAuto = in_.getBool(PREF_MEETORDERFORAUTO, false);
		showDynKoef = in_.getBool(PREF_SHOWDYNKOEF, false);
		showDynKoefDetail = in_.getBool(PREF_SHOWDYNKOEFDETAIL, false);
		predvarOrderForAuto = in_.getBool(PREF_PREDVARORDERFORAUTO, false);
		showFeatures = in_.getBool(PREF_SHOWFEATURES, false);
	}

	@Override
	protected void writeUniversalInternal(MyHashMap out_) {
		out_.putInt(PREF_INTERVAL_SEND_GPS, intervalSendGPS);
		out_.putInt(PREF_MAXWAITTIME, waitMaxTime);
		out_.putString(PREF_DEFAULTLOGO, defaultLogo);
		// If tariffList is null, neither the count nor any tariff key is written.
		// readUniversalInternal then falls back to a count of 0 and an empty list.
		if(tariffList != null){
			out_.putInt(PREF_TARIFFLISTCNT, tariffList.size());
			// Suffix i is 1-based for the key while the list index is i-1. For example, three
			// tariffs go out under suffixes 1, 2, 3 from list positions 0, 1, 2.
			for(int i = 1 ; i <= tariffList.size() ; i++){
				Tariff.writeUniversalInternal(out_, Integer.toString(i), tariffList.get(i-1));
			}
		}
		out_.putInt(PREF_TAXOMETERAFTERNSEC, taxometerRemoveAfterNSec);
		out_.putDateTime(PREF_DATETIMESERVER, dateTimeServer);
		out_.putBigDeciaml(PREF_TAXOMETRSUMROUND, taxometrsumround);
		//старый ключ хранит код округления: 1 для шага 5, 2 для шага 10, иначе 0
		int oldround = 0;
		// compareTo ignores scale, unlike BigDecimal.equals, so a step stored as 5.00 or 10.0
		// still maps to code 1 or 2. A step of 1 or 0.5 gives 0.
		if(taxometrsumround.compareTo(new BigDecimal(5)) == 0)
			oldround = 1;
		else if(taxometrsumround.compareTo(new BigDecimal(10)) == 0)
			oldround = 2;
		out_.putInt(PREF_TAXOMETRSUMROUND_OLD, oldround);
		
		out_.putString(PREF_WAITTIMELIST, waittimelist);
		out_.putInt(PREF_LIMDIST_ENABLE_TAX, limdistenabletax);
		// The count comes from the array length, so the keys pair with what readUniversalInternal
		// expects. For example, three templates produce mc=3 and keys m0, m1, m2.
		int messagesCount = messageTempls.length;
		out_.putInt("mc", messagesCount);
		for(int i = 0 ; i < messagesCount ; i++){
			out_.putString("m"+i, messageTempls[i]);
		}
		out_.putInt(PREF_GPSLOGGING, gpslogging);
		out_.putBool(PREF_ASKRATING, askRating);
		out_.putString(PREF_INCOMPATIBLEPRGS, incompatiblePrgs);
		out_.putInt(PREF_MAXFINISHRAYONCNT, maxFinishRayonCnt);
		out_.putInt(PREF_TIMEZONEOFFSET, timeZoneOffset);
		out_.putBool(PREF_SHOWFREEORDER_STRICT, showFreeOrder_strict);
		out_.putInt(PREF_BREAKINGNEWSID, breakingnewsid);
		out_.putString(PREF_LIMETAXIPATH, limetaxiPath);
		out_.putBool(PREF_FREEORDERLIST_SHOWDISTANCE, freeOrderListShowDistance);
		out_.putBool(PREF_PAYBYCARDENABLED, payByCardEnabled);
		out_.putBool(PREF_FREEORDERLIST_SHOWCOST, showCostInOrderList);
		out_.putBool(PREF_CALLCLIENT_DIRECT, callClientDirect);
		out_.putString(PREF_CURRENCY, currency);
		out_.putBool(PREF_MEETORDER, meetOrder);
		out_.putBool(PREF_MEETORDERFORAUTO, meetOrderForAuto);
		out_.putBool(PREF_SHOWDYNKOEF, showDynKoef);
		out_.putBool(PREF_SHOWDYNKOEFDETAIL, showDynKoefDetail);
		out_.putBool(PREF_PREDVARORDERFORAUTO, predvarOrderForAuto);
		out_.putBool(PREF_SHOWFEATURES, showFeatures);

	}

	public int getIntervalSendGPS() {
		return intervalSendGPS;
	}

	public void setIntervalSendGPS(int timeOut) {
		intervalSendGPS = timeOut;
	}

	public void setWaitMaxTime(int waitMaxTime) {
		this.waitMaxTime = waitMaxTime;
	}

	public int getWaitMaxTime() {
		return waitMaxTime;
	}
	
	public String[] getMessageTempls() {
		return messageTempls;
	}
	public void setMessageTempls(String[] msgs) {
		messageTempls = msgs;
	}
	
	public void setDefaultLogo(String defaultLogo) {
		this.defaultLogo = defaultLogo;
	}
	
	public String getDefaultLogo() {
		return defaultLogo;
	}
	
	/**
	 * Returns the stored list itself, so changes made through it show up in the next write.
	 */
	public List<Tariff> getTariffList() {
		return tariffList;
	}

	public int getTaxometerRemoveAfterNSec() {
		return taxometerRemoveAfterNSec;
	}

	public void setTaxometerRemoveAfterNSec(int taxometerRemoveAfterNSec) {
		this.taxometerRemoveAfterNSec = taxometerRemoveAfterNSec;
	}

	public Date getDateTimeServer() {
		return dateTimeServer;
	}

	public void setDateTimeServer(Date _dateTimeServer) {
		dateTimeServer = _dateTimeServer;
	}

	public int getTimeZoneOffset() {
		return timeZoneOffset;
	}

	public void setTimeZoneOffset(int timeZoneOffset) {
		this.timeZoneOffset = timeZoneOffset;
	}

	/**
	 * Null is stored as ZERO, which writeUniversalInternal encodes as old code 0.
	 */
	public void setTaxometrSumRound(BigDecimal taxometrsumround) {
		this.taxometrsumround = taxometrsumround == null ? BigDecimal.ZERO : taxometrsumround;
	}

	public String getWaitTimeList() {
		return waittimelist;
	}
	
	public void setWaitTimeList(String waittimelist) {
		this.waittimelist = waittimelist;
	}
	public int getLimDistEnableTax() {
		return limdistenabletax;
	}
	
	public void setLimDistEnableTax(int limdistenabletax) {
		this.limdistenabletax = limdistenabletax;
	}

	public int getGPSLogging() {
		return gpslogging;
	}

	public void setGPSLogging(int gpslogging) {
		this.gpslogging = gpslogging;
	}

	public boolean getAskRating() {
		return askRating;
	}

	public void setAskRating(boolean askRating) {
		this.askRating = askRating;
	}

	public String getIncompatiblePrgs() {
		return incompatiblePrgs;
	}

	public void setIncompatiblePrgs(String incompatiblePrgs) {
		this.incompatiblePrgs = incompatiblePrgs;
	}

	public int getMaxFinishRayonCnt() {
		return maxFinishRayonCnt;
	}

	public void setMaxFinishRayonCnt(int maxFinishRayonCnt) {
		this.maxFinishRayonCnt = maxFinishRayonCnt;
	}

	@Override
	public String toString() {
		// Tariffs are rendered through Tariff.packTariffs rather than the list's own toString.
		return "PacketPrefsCommon [defaultLogo=" + defaultLogo
				+ ", intervalSendGPS=" + intervalSendGPS + ", messageTempls="
				+ messageTempls + ", tariffList=" + Tariff.packTariffs(tariffList)
				+ ", taxometerAfterNMin=" + taxometerRemoveAfterNSec
				+ ", waitMaxTime=" + waitMaxTime + ", waitTimeList=" + waittimelist 
				+ ", limdistenabletax=" + limdistenabletax+ ", gpslogging=" + gpslogging
				+ ", askRating=" + askRating+ ", incompatiblePrgs=" + incompatiblePrgs 
				+ ", maxFinishRayonCnt=" + maxFinishRayonCnt+ ", timeZoneOffset=" + timeZoneOffset
				+ ", showFreeOrder_strict=" + showFreeOrder_strict + ", breakingnewsid=" + breakingnewsid
				+ ", limetaxiPath=" + limetaxiPath + ", showDistFreeOrder=" + freeOrderListShowDistance
				+ ", showCostInOrderList=" + showCostInOrderList
				+ ", meetOrder=" + meetOrder
				+ ", showDynKoef=" + showDynKoef
				+ ", showFeatures=" + showFeatures
				+ "]";
	}

	/**
	 * Vector implements List, so the raw argument is stored directly as tariffList. Passing null
	 * makes writeUniversalInternal skip every tariff key.
	 */
	public void setTariffList(Vector tariffList) {
		this.tariffList = tariffList;
	}

	/**
	 * Splits on each occurrence of a literal separator, with no regular expressions, and keeps
	 * empty pieces. The result has one more element than the number of matches: "a,,b" with ","
	 * gives ["a", "", "b"], and text without the separator gives a one-element array holding it.
	 */
	public static String[] split(String original, String separator) {
		Vector nodes = new Vector();

		int index = original.indexOf(separator);
		while (index >= 0) {
			nodes.addElement( original.substring(0, index) );
			// Each match cuts the consumed prefix and separator off original, so the next indexOf
			// searches only the remainder.
			original = original.substring( (index + separator.length()) );
			index = original.indexOf(separator);
		}
		// The remainder after the last match is added even when empty; for example, "a," yields
		// ["a", ""].
		nodes.addElement( original );

		String[] result = new String[ nodes.size() ];
		if (nodes.size() > 0) {
			for (int loop = 0; loop < nodes.size(); loop++) 
				result[loop] = (String)nodes.elementAt(loop);
		}
		return result;
	}		
	
	/**
	 * Pads to at least two digits for the date text; for example, 7 becomes "07" and 12 stays
	 * "12".
	 */
	public static String normalize(int value) {
		String r = String.valueOf(value);
		if (value < 10) {
			r = "0" + r;
		}
		return r;
	}
	
	/**
	 * Parses by fixed character positions in the form dd.MM.yyyy HH-mm-ss: day 0-1, month 3-4,
	 * year 6-9, hour 11-12, minute 14-15 and seconds from 17 to the end. The separator characters
	 * are not checked. Input that is too short throws StringIndexOutOfBoundsException, and
	 * non-digits throw NumberFormatException.
	 */
	public static Date stringToDate(String s){
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(s.substring(0,2)));
		// Calendar months are zero-based, so text month 01 is stored as 0.
		c.set(Calendar.MONTH, Integer.parseInt(s.substring(3,5))-1);
		c.set(Calendar.YEAR, Integer.parseInt(s.substring(6,10)));
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(11,13)));
		c.set(Calendar.MINUTE, Integer.parseInt(s.substring(14,16)));
		c.set(Calendar.SECOND, Integer.parseInt(s.substring(17)));
		return c.getTime();
	}
	
	/**
	 * Produces the layout that stringToDate reads, using the default time zone. The year is not
	 * padded, so only four-digit years keep the positions stringToDate expects.
	 */
	public static String dateToString(Date d){
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		String s = normalize(c.get(Calendar.DAY_OF_MONTH)) + "." + 
					normalize(c.get(Calendar.MONTH)+1) + "." + 
					c.get(Calendar.YEAR) +" "+ 
					normalize(c.get(Calendar.HOUR_OF_DAY)) +"-"+ 
					normalize(c.get(Calendar.MINUTE)) +"-"+ 
					normalize(c.get(Calendar.SECOND));
		
		return s;
	}
	
	public boolean getShowFreeOrder_strict() {
		return showFreeOrder_strict;
	}
	
	public void setShowFreeOrder_strict(boolean b) {
		showFreeOrder_strict = b;
	}

	public int getBreakingnewsid() {
		return breakingnewsid;
	}

	public void setBreakingnewsid(int breakingnewsid) {
		this.breakingnewsid = breakingnewsid;
	}

	public String getLimetaxiPath() {
		return limetaxiPath;
	}

	public void setLimetaxiPath(String limetaxiPath) {
		this.limetaxiPath = limetaxiPath;
	}

	public boolean getFreeOrderListShowDistance() {
		return freeOrderListShowDistance;
	}

	public void setFreeOrderListShowDistance(boolean freeOrderListShowDistance) {
		this.freeOrderListShowDistance = freeOrderListShowDistance;
	}

	public boolean isPayByCardEnabled() {
		return payByCardEnabled;
	}

	public void setPayByCardEnabled(boolean payByCardEnabled) {
		this.payByCardEnabled = payByCardEnabled;
	}

	public boolean getShowCostInOrderList() {
		return showCostInOrderList;
	}

	public void setShowCostInOrderList(boolean showCostInOrderList) {
		this.showCostInOrderList = showCostInOrderList;
	}

	public boolean getCallClientDirect() {
		return callClientDirect;
	}

	public void setCallClientDirect(boolean callClientDirect) {
		this.callClientDirect = callClientDirect;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public boolean isMeetOrder() {
		return meetOrder;
	}

	public void setMeetOrder(boolean meetOrder) {
		this.meetOrder = meetOrder;
	}

	public boolean isMeetOrderForAuto() {
		return meetOrderForAuto;
	}

	public void setMeetOrderForAuto(boolean meetOrderForAuto) {
		this.meetOrderForAuto = meetOrderForAuto;
	}

	public boolean isShowDynKoef() {
		return showDynKoef;
	}

	public void setShowDynKoef(boolean showDynKoef) {
		this.showDynKoef = showDynKoef;
	}

	public boolean isShowDynKoefDetail() {
		return showDynKoefDetail;
	}

	public void setShowDynKoefDetail(boolean showDynKoefDetail) {
		this.showDynKoefDetail = showDynKoefDetail;
	}

	public boolean isPredvarOrderForAuto() {
		return predvarOrderForAuto;
	}

	public void setPredvarOrderForAuto(boolean predvarOrderForAuto) {
		this.predvarOrderForAuto = predvarOrderForAuto;
	}

	public boolean isShowFeatures() {
		return showFeatures;
	}

	public void setShowFeatures(boolean showFeatures) {
		this.showFeatures = showFeatures;
	}

	
}
