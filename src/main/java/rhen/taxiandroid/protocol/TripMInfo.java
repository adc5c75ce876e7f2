/*
 * Carries the measured figures of one trip (order id, cost, distances, idle and trip times, a
 * Tarificator, start and end dates and several tariff integers) and converts it in two ways. In
 * text form, packTripMInfo writes fourteen ';'-separated fields per trip and joins trips with ':',
 * and parseTripMInfo reads the same field order back into a Vector. In keyed form,
 * writeUniversalInternal and readUniversalInternal use a MyHashMap, adding "_" + suffix to each
 * key name so that different suffixes keep trips apart in one map. The constructor and setCost
 * keep cost non-null, which the packers rely on when they call toPlainString.
 */
package rhen.taxiandroid.protocol;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

public class TripMInfo {
		
	/**
	 * Map key names, each used as name + "_" + suffix, so suffix "0" gives keys such as
	 * TRIPMINFO_COST_0.
	 */
	private static final String TRIPMINFO_ORDERID = "TRIPMINFO_ORDERID";

	private static final String TRIPMINFO_COST = "TRIPMINFO_COST";
	
	private static final String TRIPMINFO_DIST = "TRIPMINFO_DIST";
	
	private static final String TRIPMINFO_ALLDIST = "TRIPMINFO_ALLDIST";
	
	private static final String TRIPMINFO_IDLE = "TRIPMINFO_IDLE";
	
	private static final String TRIPMINFO_TIMETRIP = "TRIPMINFO_TIMETRIP";
	
	private static final String TRIPMINFO_TFC = "TRIPMINFO_TFC";
	
	private static final String TRIPMINFO_START = "TRIPMINFO_START";
	
	private static final String TRIPMINFO_END = "TRIPMINFO_END";
	
	private static final String TRIPMINFO_FREESTAND = "TRIPMINFO_FREESTAND";
	
	private static final String TRIPMINFO_GROUPCOST = "TRIPMINFO_GROUPCOST";
	
	private static final String TRIPMINFO_ROUTENUM = "TRIPMINFO_ROUTENUM";
	
	private static final String TRIPMINFO_TIMEMOVE = "TRIPMINFO_TIMEMOVE";
	
	/**
	 * Set from the constructor's allDistance argument. This is the total distance that gets packed
	 * and stored in the map.
	 */
	private double allDistKoef;

	/**
	 * dist and allDist differ from distKoef and allDistKoef: only their setters fill them, and
	 * they are neither packed nor stored in a map.
	 */
	private double dist;

	private double allDist;

	private long idlePeriodMS;
	
	private long timeTrip;
	
	private long timemove;
	
	private Tarificator tarificator;
	
	/**
	 * Never null, because the constructor and setCost both turn null into zero.
	 */
	private BigDecimal cost = BigDecimal.ZERO;
	private int orderId;
	private double distKoef;
	private Date startTime;
	private Date endTime;
	
	private long freeStand;
	private int idTariffCond;
	private int groupcost;
	private int routenum;
	
	public TripMInfo(int orderId, BigDecimal cost, double distance, double allDistance, long idlePeriod, long timeTrip, Tarificator t, Date startTime, Date endTime, long freeStand, int idTariffCond, int groupcost, int routenum, long timemove) {
		super();
		this.orderId = orderId;
		this.cost = cost == null ? BigDecimal.ZERO : cost;
		// distance and allDistance go into distKoef and allDistKoef, not into dist and allDist.
		this.distKoef = distance;
		this.allDistKoef = allDistance;		
		this.idlePeriodMS = idlePeriod;
		this.timeTrip = timeTrip;
		this.tarificator = t;
		this.startTime = startTime;
		this.endTime = endTime;
		this.freeStand = freeStand;
		this.idTariffCond = idTariffCond;
		this.groupcost = groupcost;
		this.routenum = routenum;
		this.timemove = timemove;
	}	
	
	// Entries are separated by ":", fields within an entry by ";"; parsing stops at the first malformed entry
	public static Vector parseTripMInfo(String tripMList) {
		Vector tList = new Vector();
		try {
		    String[] masListStr = PacketPrefsCommon.split(tripMList, ":");
		    // The length check runs after the split, so an empty or one-character string returns
		    // an empty vector. A null string ends in the outer catch and also gives the empty
		    // vector.
		    if (tripMList.length() <= 1)
		      return tList;
			for (String item : masListStr) {
			    String[] masStr = PacketPrefsCommon.split(item, ";");
				// Fields 0 to 6 and 9 are required. A missing or unparsable one throws to the
				// outer catch, which keeps the trips already added and drops this entry and every
				// later one.
				int orderId = Integer.parseInt( masStr[0] );
			    BigDecimal cost = new BigDecimal(masStr[1]);
			    double distance = Double.parseDouble(masStr[2]);
			    double allDistance = Double.parseDouble(masStr[3]);
			    long idlePeriod = Long.parseLong(masStr[4]);
			    long timeTrip = Long.parseLong(masStr[5]);
			    Tarificator t = Tarificator.parseTarificator(masStr[6]);
			    // Start and end dates are optional, and a missing or unparsable value leaves null.
			    Date startTime = null;
			    try {
			    	startTime = PacketPrefsCommon.stringToDate(masStr[7]);
			    } catch (Exception e1) {}
			    Date endTime = null;
			    try {
			    	endTime = PacketPrefsCommon.stringToDate(masStr[8]);
			    } catch (Exception e1) {}
			    long freeStand = Long.parseLong(masStr[9]);
			    // The trailing fields are optional. An entry with only indices 0 to 9 parses with
			    // idTariffCond -1, groupcost 1, routenum 0 and timemove 0.
			    int _idtariffcond = -1;
			    try {
			    	_idtariffcond = Integer.parseInt(masStr[10]);
			    } catch (Exception e1) {}
			    int _groupcost = 1;
			    try {
			    	_groupcost = Integer.parseInt(masStr[11]);
			    } catch (Exception e1) {}
			    int _routenum = 0;
			    try {
			    	_routenum = Integer.parseInt(masStr[12]);
			    } catch (Exception e) {}
			    long _timemove = 0;
			    try {
			        // Parsed as an int, so a value above Integer.MAX_VALUE fails and falls back to
			        // 0.
			        _timemove = Integer.parseInt(masStr[13]);
			    } catch (Exception e) {}
			    TripMInfo tripMInfo = new TripMInfo(orderId, cost, distance, allDistance, idlePeriod, timeTrip, t, startTime, endTime, freeStand, _idtariffcond, _groupcost, _routenum, _timemove);	
			    tList.addElement(tripMInfo);
		    }
		} catch (Exception e) {
			
		}
		
		
		return tList;
	}

	/**
	 * Writes each trip's fields in the order parseTripMInfo reads them, with ':' only between
	 * trips. Two trips give "A:B", and a null or empty vector gives "". Every element must be a
	 * TripMInfo or the cast throws.
	 */
	public static String packTripMInfo(Vector tList) {	    
	    final StringBuilder res = new StringBuilder();
	    if (tList != null)
	        for (int i = 0; i < tList.size(); i++) {
				TripMInfo item = (TripMInfo) tList.elementAt(i);
				String it = item.orderId + ";" + item.cost.toPlainString() + ";" +
						Double.toString(item.distKoef) + ";" +
						Double.toString(item.allDistKoef) + ";" +
						Long.toString(item.idlePeriodMS) + ";" +
						Long.toString(item.timeTrip) + ";" +
						Tarificator.packTarificator(item.getTarificator()) + ";" +
						PacketPrefsCommon.dateToString( item.startTime ) + ";" +
						PacketPrefsCommon.dateToString( item.endTime ) + ";" +
						Long.toString(item.freeStand) + ";" +
						Integer.toString(item.idTariffCond) + ";" + 
						Integer.toString(item.groupcost) + ";" +
						Integer.toString(item.routenum) + ";" +
						Long.toString(item.timemove);
				if ( res.length() == 0 ) 
				    res.append(it);
	            else
	                res.append(":" + it);
	                
			}
		return res.toString();
	}
	
	/**
	 * Same field layout for a single trip with no ':'. A null trip yields an empty string.
	 */
	public static String packTripMInfo(TripMInfo item) {
		String it = "";		
		if (item != null) {
            it = item.orderId + ";" + item.cost.toPlainString() + ";" +
                    Double.toString(item.distKoef) + ";" +
                    Double.toString(item.allDistKoef) + ";" +
                    Long.toString(item.idlePeriodMS) + ";" +
                    Long.toString(item.timeTrip) + ";" +
                    Tarificator.packTarificator(item.getTarificator()) + ";" +
                    PacketPrefsCommon.dateToString( item.startTime ) + ";" +
                    PacketPrefsCommon.dateToString( item.endTime ) + ";" +
                    Long.toString(item.freeStand) + ";" +
                    Integer.toString(item.idTariffCond) + ";" +
                    Integer.toString(item.groupcost) + ";" +
                    Integer.toString(item.routenum) + ";" +
                    Long.toString(item.timemove);
		}	
		return it;
	}
	
	public Tarificator getTarificator(){
		return tarificator;
	}
	
	public void setEndTime(Date endTime){
		this.endTime = endTime;
	}

	public void setCost(BigDecimal cost) {
		this.cost = cost == null ? BigDecimal.ZERO : cost;		
	}

	public void setDistKoef(double distKoef) {
		this.distKoef = distKoef;
	}
	
	public double getDistKoef() {
		return distKoef;
	}	
	
	public void setAllDistKoef(double allDistKoef){
		this.allDistKoef = allDistKoef;
	}
	
	public void setIdlePeriodMS(long standSum){
		this.idlePeriodMS = standSum;
	}
	
	public long getIdlePeriodMS(){
		return idlePeriodMS;
	}
	
	public void setTimeTrip(long allTimeTrip){
		this.timeTrip = allTimeTrip;
	}
	
	public long getTimeTrip(){
		return timeTrip;
	}

	public void setFreeStand(long allStandFreeSum){
		this.freeStand = allStandFreeSum;
	}
	
	public double getAllDistKoef(){
		return allDistKoef;
	}
	
	public void setDist(double dist){
		this.dist = dist;
	}
	
	public double getDist(){
		return dist;
	}
	
	public void setAllDist(double allDist){
		this.allDist = allDist;
	}
	
	public double getAllDist(){
		return allDist;
	}
	
	public int getOrderId() {
		return orderId;
	}

	public BigDecimal getCost() {
		return cost;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}
	
	public long getFreeStand(){
		return freeStand;
	}
	
	public int getIdTariffCond() {
		return idTariffCond;
	}
	
	public int getGroupcost() {
		return groupcost;
	}

	public int getRoutenum() {
		return routenum;
	}

	public void setRoutenum(int routenum) {
		this.routenum = routenum;
	}

   public long getTimemove() {
       return timemove;
   }
   
   public void setTimemove(long timemove) {
       this.timemove = timemove;
   }
		
	
	/**
	 * Each key falls back on its own default: zero, 1 for groupcost, or the current time for the
	 * dates. idTariffCond is never stored, so it is always -1 here. Idle, trip time, free stand
	 * and timemove are read as int. Any exception makes this return null.
	 */
	public static TripMInfo readUniversalInternal(MyHashMap input, String suffix)
	{
		TripMInfo info = null;
		try
		{
			int orderid = input.getInt(TRIPMINFO_ORDERID + "_" + suffix, 0);
			BigDecimal cost = input.getBigDeciaml(TRIPMINFO_COST + "_" + suffix, BigDecimal.ZERO);
			double dist = input.getDouble(TRIPMINFO_DIST + "_" + suffix, 0.0);
			double alldist = input.getDouble(TRIPMINFO_ALLDIST + "_" + suffix, 0.0);
			long idle = input.getInt(TRIPMINFO_IDLE + "_" + suffix, 0);
			long timetrip = input.getInt(TRIPMINFO_TIMETRIP + "_" + suffix, 0);
			Date starttime = input.getDateTime(TRIPMINFO_START + "_" + suffix, new Date());
			Date endtime = input.getDateTime(TRIPMINFO_END + "_" + suffix, new Date());
			long freestand = input.getInt(TRIPMINFO_FREESTAND + "_" + suffix, 0);
			
			// The Tarificator reads its own keys under the prefix TRIPMINFO_TFC_ + suffix.
			Tarificator t = Tarificator.readUniversalInternal(input, TRIPMINFO_TFC + "_" + suffix);
            int _groupcost = input.getInt(TRIPMINFO_GROUPCOST + "_" + suffix, 1);
            int _routenum = input.getInt(TRIPMINFO_ROUTENUM + "_" + suffix, 0);
            long _timemove = input.getInt(TRIPMINFO_TIMEMOVE + "_" + suffix, 0);

			info = new TripMInfo(orderid, cost, dist, alldist, idle, timetrip, t, starttime, endtime, freestand, -1, _groupcost, _routenum, _timemove);
		}
		catch (Exception exc)
		{}
		return info;
	}
	
	/**
	 * Writes the keys that readUniversalInternal reads, except idTariffCond. Exceptions are
	 * swallowed, so a failure partway leaves the earlier keys written, and a null trip writes
	 * nothing because its first getter throws.
	 */
	public static void writeUniversalInternal(MyHashMap output, String suffix, TripMInfo tripMInfo)
	{
		try
		{
			output.putInt(TRIPMINFO_ORDERID + "_" + suffix, tripMInfo.getOrderId());
			output.putBigDeciaml(TRIPMINFO_COST + "_" + suffix, tripMInfo.getCost());
			output.putDouble(TRIPMINFO_DIST + "_" + suffix, tripMInfo.getDistKoef());
			output.putDouble(TRIPMINFO_ALLDIST + "_" + suffix, tripMInfo.getAllDistKoef());
			// The long values are cast to int, so anything over Integer.MAX_VALUE wraps; counted
			// in milliseconds, that is about 24.8 days.
			output.putInt(TRIPMINFO_IDLE + "_" + suffix, (int)tripMInfo.getIdlePeriodMS());
			output.putInt(TRIPMINFO_TIMETRIP + "_" + suffix, (int)tripMInfo.getTimeTrip());

			Tarificator.writeUniversalInternal(output, TRIPMINFO_TFC + "_" + suffix, tripMInfo.getTarificator());
			
			output.putDateTime(TRIPMINFO_START + "_" + suffix, tripMInfo.getStartTime());
			output.putDateTime(TRIPMINFO_END + "_" + suffix, tripMInfo.getEndTime());
			output.putInt(TRIPMINFO_FREESTAND + "_" + suffix, (int)tripMInfo.getFreeStand());
			output.putInt(TRIPMINFO_GROUPCOST + "_" + suffix, tripMInfo.getGroupcost());
			output.putInt(TRIPMINFO_ROUTENUM + "_" + suffix, tripMInfo.getRoutenum());
			output.putInt(TRIPMINFO_TIMEMOVE + "_" + suffix, (int)tripMInfo.getTimemove());						
		}
		catch (Exception exc)
		{}
	}
	
}
