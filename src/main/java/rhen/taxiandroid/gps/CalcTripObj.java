/*
 * Tracks a taxi trip as a list of segments, one per active rate (Tarificator), and prices the
 * trip. calculateActiveTarificator scans the tariff's conditions in order and takes the first
 * whose configured checks all pass; on a change, setActiveTarificator and addNewTripMInfo close
 * the last segment's end time and append a fresh one. The meter pushes running totals through
 * setDataTrip into the last segment, which is priced by getCalcCost before the rate is checked
 * again. The getXxxAllTrip methods sum segment fields over a clone of the list, and getCostAllTrip
 * groups segment costs through ListCostItems, applies minimums and rounds. A tariff must already
 * be stored with setTariffNoCalc before any rate calculation, because the scan reads its condition
 * list.
 */
package rhen.taxiandroid.gps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import rhen.taxiandroid.protocol.MapRayon;
import rhen.taxiandroid.protocol.Tariff;
import rhen.taxiandroid.protocol.TariffCond;
import rhen.taxiandroid.protocol.Tarificator;
import rhen.taxiandroid.protocol.TimeLimits;
import rhen.taxiandroid.protocol.TripMInfo;

public class CalcTripObj {


    /**
     * Lowest rounding step: configured rounding steps below one cent are raised to this, so the
     * divisions in getCostAllTrip never divide by zero.
     */
    private static final BigDecimal ONE_CENT = new BigDecimal("0.01");

    /**
     * Trip segments in time order; the last element is the active segment that setDataTrip writes
     * into and fixActiveTarificator closes.
     */
    protected Vector<TripMInfo> tripMList = new Vector<TripMInfo>();
    /**
     * Placeholder rate with index -1 and zero prices, returned by getActiveTarificator when no
     * rate is chosen, so callers get a non-null object.
     */
    public static final Tarificator nullTarificator = new Tarificator(-1,"\u041d\u0415 \u0423\u041a\u0410\u0417\u0410\u041d",
            BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
            BigDecimal.ZERO,BigDecimal.ONE,BigDecimal.ZERO,0,
            0,"",BigDecimal.ONE,BigDecimal.ZERO,BigDecimal.ZERO);

    /**
     * Null until a condition has matched; setActiveTarificator compares its Idx to decide whether
     * a new segment is needed.
     */
    protected Tarificator activeTarificator = null;

    /**
     * Monitor held for the whole of calculateActiveTarificator; the field is public, so code
     * outside this class can hold the same monitor.
     */
    public final Object lockerCountersTariff = new Object();

    protected Tariff tariff;

    private GPSMeterBase gpsMeter;
    /**
     * Digits after the decimal point kept in each segment's computed cost.
     */
    private final int COST_SCALE = 2;

    public CalcTripObj(GPSMeterBase gpsMeter) {
        this.gpsMeter = gpsMeter;
    }

    public Vector<TripMInfo> getTripMList() {
        return tripMList;
    }

    /**
     * Resets the trip; because activeTarificator is null afterwards, any rate the scan chooses
     * opens the first segment.
     */
    public void start()
    {
        tripMList = new Vector<TripMInfo>();
        gpsMeter.logGPSLoggerINFO("tripMList.clear");
        tripMList.clear();
        activeTarificator = null;
        calculateActiveTarificator(false);
    }


    /**
     * Total coefficient-adjusted overall distance; the km condition in calculateActiveTarificator
     * compares this against Fromkm.
     */
    public double getAllDistKoefAllTrip()  {
        double precaltravelsum = 0.0;
        Vector<TripMInfo> cloneList = (Vector<TripMInfo>)tripMList.clone();
        for (int i = 0; i < cloneList.size(); i++) {
            TripMInfo en = cloneList.elementAt(i);
            precaltravelsum += en.getAllDistKoef();
        }
        return precaltravelsum;
    }

    public double getDistAllTrip()  {
        double precalculatedsum = 0.0;
        Vector<TripMInfo> cloneList = (Vector<TripMInfo>)tripMList.clone();
        for (int i = 0; i < cloneList.size(); i++) {
            TripMInfo en = cloneList.elementAt(i);
            precalculatedsum += en.getDist();
        }
        return precalculatedsum;
    }


    public double getDistKoefAllTrip()  {
        double precalculatedsum = 0.0;
        Vector<TripMInfo> cloneList = (Vector<TripMInfo>)tripMList.clone();
        for (int i = 0; i < cloneList.size(); i++) {
            TripMInfo en = cloneList.elementAt(i);
            precalculatedsum += en.getDistKoef();
        }
        return precalculatedsum;
    }


    public double getAllDistAllTrip() {
        double precaltravelsum = 0.0;
        Vector<TripMInfo> cloneList = (Vector<TripMInfo>)tripMList.clone();
        for (int i = 0; i < cloneList.size(); i++) {
            TripMInfo en = cloneList.elementAt(i);
            precaltravelsum += en.getAllDist();
        }
        return precaltravelsum;
    }



    /**
     * Idle milliseconds summed over all segments.
     */
    public long getIdlePeriodAllTrip() {
        long precalculatedIdleSum = 0;
        Vector<TripMInfo> cloneList = (Vector<TripMInfo>)tripMList.clone();
        for (int i = 0; i < cloneList.size(); i++) {
            TripMInfo en = cloneList.elementAt(i);
            precalculatedIdleSum += en.getIdlePeriodMS();
        }
        return precalculatedIdleSum;
    }

    public long getTimeMoveAllTrip() {
        long precalculatedMoveSum = 0;
        Vector<TripMInfo> cloneList = (Vector<TripMInfo>)tripMList.clone();
        for (int i = 0; i < cloneList.size(); i++) {
            TripMInfo en = cloneList.elementAt(i);
            precalculatedMoveSum += en.getTimemove();
        }
        return precalculatedMoveSum;
    }



    /**
     * Trip time summed over all segments in milliseconds; the time condition divides it by 60000
     * to compare minutes.
     */
    public long getAllTimeAllTrip() {
        long precalculatedsum = 0;
        Vector<TripMInfo> cloneList = (Vector<TripMInfo>)tripMList.clone();
        for (int i = 0; i < cloneList.size(); i++) {
            TripMInfo en = cloneList.elementAt(i);
            precalculatedsum += en.getTimeTrip();
        }
        return precalculatedsum;
    }


    public long getAllStandFreeSumAllTrip() {
        long precalculatedFreeSum = 0;
        Vector<TripMInfo> cloneList = (Vector<TripMInfo>)tripMList.clone();
        for (int i = 0; i < cloneList.size(); i++) {
            TripMInfo en = cloneList.elementAt(i);
            precalculatedFreeSum += en.getFreeStand();
        }
        return precalculatedFreeSum;
    }

    /**
     * Returns the final price when canCalcCost is true, otherwise a display price built without
     * minimums and rounded to the finer base step.
     */
    public BigDecimal getCostAllTrip(boolean canCalcCost)
    {
        // Stays true only if every segment lasted under 10000 ms, meaning no segment has
        // contributed its minimum cost yet.
        boolean ismincostset = true;
        // Starting at 0 means the first segment with a nonzero route number is charged
        // CostChangeRoute, while a route 0 segment is not.
        int prevRouteNum = 0;
        Vector<TripMInfo> cloneList = (Vector<TripMInfo>)tripMList.clone();
        gpsMeter.logGPSLoggerINFO("calcallcost cloneList="+TripMInfo.packTripMInfo(cloneList));
        ListCostItems listObj = new ListCostItems();
        if (tariff != null && tariff.isHasStartSum())
            listObj.setStartSum(gpsMeter.getSummatariffgrid());

        for (int i = 0; i < cloneList.size(); i++)
        {

            TripMInfo en = cloneList.elementAt(i);
            BigDecimal minCost = en.getTarificator().Mincost;
            // Segments shorter than 10000 ms contribute no minimum, so a brief rate switch does
            // not add its minimum price.
            if (en.getTimeTrip() < 10000) {
                minCost = BigDecimal.ZERO;
            } else {
                ismincostset = false;
            }

            BigDecimal costChangeRoute = BigDecimal.ZERO;
            if (prevRouteNum != en.getRoutenum())
            {
                costChangeRoute =  en.getTarificator().CostChangeRoute;
                prevRouteNum = en.getRoutenum();
            }
            // Example: segment cost 100, EstimKoeff 1.5 and a route change charge of 20 give 20 +
            // 150 = 170.
            BigDecimal cost = costChangeRoute.add(en.getCost().multiply(en.getTarificator().EstimKoeff));
            // Items with the same cost group merge: their costs add and the larger minimum is
            // kept.
            listObj.addIfNeedCostItem(new CostItem(en.getGroupcost(),cost,minCost));
        }


        // all segments were too short for a minimum cost: apply the first positive minimum once
        if (ismincostset)
        {
            // Adds a zero cost carrying the first positive minimum found, so only that minimum can
            // raise the group's total.
            for (int i = 0; i < cloneList.size(); i++) {
                TripMInfo en = cloneList.elementAt(i);
                if (en.getTarificator().Mincost.compareTo(BigDecimal.ZERO) > 0) {
                    listObj.addIfNeedCostItem(new CostItem(en.getGroupcost(), BigDecimal.ZERO, en.getTarificator().Mincost ));
                    ismincostset = false;
                    break;
                }
            }
        }


        // Without a tariff both rounding steps fall back to one cent.
        BigDecimal finishSumRound;
        if (tariff==null) {
            finishSumRound =  ONE_CENT;
        }
        else
            finishSumRound = tariff.getFinishRound().max(ONE_CENT);

        BigDecimal baseSumRound;
        if (tariff==null) {
            baseSumRound =  ONE_CENT;
        }
        else
            baseSumRound = tariff.getBaseRound().max(ONE_CENT);

        // The base step is capped by the finish step, so display rounding is never coarser than
        // final rounding.
        baseSumRound = baseSumRound.min(finishSumRound);

        BigDecimal finishUnrounded = listObj.getAllCost(true);
        // Rounds the total with minimums half-up to a multiple of the finish step; for example
        // 123.40 with step 5 gives 24.68, then 25, then 125.
        BigDecimal finishCost = finishUnrounded.divide(finishSumRound, 0,
                RoundingMode.HALF_UP).multiply(finishSumRound);

        // Example with finish step 10, base step 1, no minimums and total 104.6: finishCost
        // becomes 100, displayCost 105 and finish2Rounded 110; since 100 < 110 the display is
        // floored to 104, so the shown sum does not round past the final price.
        if (!canCalcCost) {
            BigDecimal displayUnrounded = listObj.getAllCost(false);
            BigDecimal displayCost = displayUnrounded.divide(baseSumRound, 0,
                    RoundingMode.HALF_UP).multiply(baseSumRound);
            BigDecimal finish2Rounded = displayCost.divide(finishSumRound, 0,
                    RoundingMode.HALF_UP).multiply(finishSumRound);
            if (finishCost.compareTo(finish2Rounded) < 0) {
                displayCost = displayUnrounded.divide(baseSumRound, 0, RoundingMode.FLOOR).multiply(baseSumRound);
            }
            finishCost = displayCost;
        }

        return finishCost;
    }


    /**
     * Stamps the end time on the last segment; with an empty list nothing happens.
     */
    public void fixActiveTarificator(Date endTime)
    {
        if (tripMList.size() > 0) {
            getActiveTripMInfo().setEndTime(endTime);
            if (gpsMeter.getDebug())
                gpsMeter.logGPSLoggerINFOForce("fix activeTripMInfo="+TripMInfo.packTripMInfo(getActiveTripMInfo()));
        }
    }

    /**
     * Opens a new segment only when no rate is active, the rate index differs, or force is set, so
     * re-choosing the same rate keeps the current segment.
     */
    private void setActiveTarificator(Tarificator t, TariffCond tc, boolean force) {
        if (activeTarificator == null || t.Idx != activeTarificator.Idx || force) {
            if (gpsMeter.getDebug())
                gpsMeter.logGPSLoggerINFOForce("setActiveTarificator="+ Tarificator.packTarificator(t));
            // Must be assigned before addNewTripMInfo, which reads Min_speed from
            // activeTarificator rather than from t.
            activeTarificator = t;
            addNewTripMInfo(t, tc.Idx,tc.GroupCost);
            gpsMeter.setTariffChanged(true);
        }

    }

    /**
     * Opens a segment at server time, or at the device clock when the server time is null; the
     * previous segment is closed at the same instant, so consecutive segments share a boundary.
     */
    public void addNewTripMInfo(Tarificator t, int tcIdx, int tcGroupCost) {
        Date d = gpsMeter.getNowServer();
        if (d == null) {
            Calendar c = Calendar.getInstance();
            d = c.getTime();
        }
        fixActiveTarificator(d);

        // New segment starts with zero cost, distance and time counters, and records the condition
        // index, cost group and current route number.
        TripMInfo trip = new TripMInfo(gpsMeter.getOrderidx(),BigDecimal.ZERO,0.0,0.0,0L,0L,
                t,d, d , 0L,tcIdx,tcGroupCost,gpsMeter.getCurrentRouteNum(),0L);
        tripMList.add(trip);
        gpsMeter.TaxometrToZero();
        // activeTarificator must be non-null here; when called directly the caller has to set it
        // first.
        gpsMeter.setMinSpeed(activeTarificator.Min_speed.doubleValue());

    }



    public void calculateActiveTarificator(boolean forceChange) {

        synchronized (lockerCountersTariff) {
            Tarificator t = null;
            TariffCond tc = null;
            if (gpsMeter.getDebug()) {
                gpsMeter.logGPSLoggerINFOForce("calculateActiveTarificator");
                gpsMeter.logGPSLoggerINFOForce("calculateActiveTarificator this.activeTarificator ="+Tarificator.packTarificator(activeTarificator));
                gpsMeter.logGPSLoggerINFOForce("calculateActiveTarificator gpsMeter.IsPositionValid() ="+gpsMeter.IsPositionValid()+
                    ", gpsMeter.getLastPoint()="+gpsMeter.getLastPoint());
            }

            // Without a valid position and last point the current rate is kept and the scan below
            // is skipped; with no rate active yet, the scan runs regardless.
            if (!(gpsMeter.IsPositionValid() && gpsMeter.getLastPoint() != null) && activeTarificator != null) {
                gpsMeter.logGPSLoggerINFOForce("calculateActiveTarificator no start " );
                t = activeTarificator;
            } else {
                if (gpsMeter.getDebug())
                    gpsMeter.logGPSLoggerINFOForce("calculateActiveTarificator TariffCond ="+TariffCond.packTariffcond(tariff.getTariffcondList()));
            }

            // The loop stops as soon as t is set, so list order decides priority and the first
            // matching condition wins.
            for (int i = 0; t == null && i < tariff.getTariffcondList().size(); i++) {

                TariffCond item = tariff.getTariffcondList().get(i);
                if (gpsMeter.getDebug())
                    gpsMeter.logGPSLoggerINFOForce("calculateActiveTarificator i ="+i);
                //проверка на условия
                boolean isCheckingKM = false;
                // Each check kind has a "checking" flag, meaning the condition is configured, and
                // a "checked" flag, meaning it currently holds.
                boolean isCheckingTM = false;
                boolean isCheckingORD = false;
                boolean isCheckingTL = false;
                boolean isCheckingMAP = false;
                boolean isCheckingRN = false;

                boolean isCheckedKM = false;
                boolean isCheckedTM = false;
                boolean isCheckedORD = false;
                boolean isCheckedTL = false;
                boolean isCheckedMAP = false;
                boolean isCheckedRN = false;

                if (item.Fromkm > 0) {
                    isCheckingKM = true;
                    // Distance must strictly exceed Fromkm and can only pass once some rate is
                    // already active.
                    if (activeTarificator != null && getAllDistKoefAllTrip() > item.Fromkm ) {
                        if (gpsMeter.getDebug())
                            gpsMeter.logGPSLoggerINFOForce("calculateActiveTarificator 1 ");
                        isCheckedKM = true;
                    }
                }
                if (item.Fromtime > 0) {
                    isCheckingTM = true;
                    // Example: 450000 ms is 7.5 minutes, which passes a Fromtime of 7 but not of
                    // 8.
                    if (activeTarificator != null && getAllTimeAllTrip() / 60000.0 > item.Fromtime) {
                        if (gpsMeter.getDebug())
                            gpsMeter.logGPSLoggerINFOForce("calculateActiveTarificator 2 ");
                        isCheckedTM = true;
                    }
                }


                if (item.ZagorodFrom || item.ZagorodTo) {
                    isCheckingORD = true;
                    // The out-of-town decision for ZagorodFrom or ZagorodTo is delegated to the
                    // meter.
                    if (gpsMeter.subCalcActiveTarificator(item)) {
                        if (gpsMeter.getDebug())
                            gpsMeter.logGPSLoggerINFOForce("calculateActiveTarificator 3 ");
                        isCheckedORD = true;
                    }
                }

                // Time limits count only when the interval list exists and is non-empty; otherwise
                // the check is not configured.
                if ( !(item.getTimelimits() ==null) &&
                        !(item.getTimelimits().getTimeInt() == null) && !(item.getTimelimits().getTimeInt().size() == 0)) {
                    isCheckingTL = true;
                    if (gpsMeter.getDebug())
                        gpsMeter.logGPSLoggerINFOForce("calculateActiveTarificator item.getTimelimits()= "+TimeLimits.packTimeLimits(item.getTimelimits()));
                    if (item.getTimelimits().getIsBetween(gpsMeter.getNowServer())) {
                        if (gpsMeter.getDebug())
                            gpsMeter.logGPSLoggerINFOForce("calculateActiveTarificator 5 ");
                        isCheckedTL = true;
                    }
                }

                if ( !(item.getMaprayon() ==null) && !(item.getMaprayon().getPointList() == null) &&
                        !(item.getMaprayon().getPointList().size()== 0) ) {
                    isCheckingMAP = true;
                    if (gpsMeter.getDebug())
                        gpsMeter.logGPSLoggerINFOForce("calculateActiveTarificator  _lastPoint="+gpsMeter.getLastPoint());
                    // An area check is configured but fails without a valid position, so such a
                    // condition cannot match while the fix is missing.
                    if (gpsMeter.IsPositionValid() && gpsMeter.getLastPoint() != null) {
                        if (gpsMeter.getDebug())
                            gpsMeter.logGPSLoggerINFOForce("calculateActiveTarificator item.MapRayon()= "+MapRayon.packMapRayon(item.getMaprayon()));
                        // The polygon test takes longitude first, then latitude.
                        if (item.getMaprayon().getIsInner(gpsMeter.getLastPoint().getLongitude(), gpsMeter.getLastPoint().getLatitude())) {
                            if (gpsMeter.getDebug())
                                gpsMeter.logGPSLoggerINFOForce("calculateActiveTarificator 6 ");
                            isCheckedMAP = true;
                        }
                    }
                }

                if (item.RouteNum > 0 ) {
                    isCheckingRN = true;
                    // Met once the meter's current route number reaches the configured one.
                    if (gpsMeter.getCurrentRouteNum() >= item.RouteNum) {
                        if (gpsMeter.getDebug())
                            gpsMeter.logGPSLoggerINFOForce("calculateActiveTarificator 7 ");
                        isCheckedRN = true;
                    }
                }

                // A condition matches when every configured check passes; unconfigured checks
                // compare false with false, so a condition with nothing configured always matches
                // and works as a default.
                if (((isCheckingKM == isCheckedKM) && (isCheckingTM == isCheckedTM)) && (isCheckingORD == isCheckedORD)
                        && (isCheckingTL == isCheckedTL) && (isCheckingMAP == isCheckedMAP) && (isCheckingRN == isCheckedRN)) {
                    t = item.getTarificator();
                    tc = item;
                    if (gpsMeter.getDebug())
                        gpsMeter.logGPSLoggerINFOForce("calculateActiveTarificator choosed "+Tarificator.packTarificator(t));
                }


            }

            if (t != null) {
                setActiveTarificator(t, tc, forceChange);
            } else {
                // With no match the active rate becomes null, getActiveTarificator returns the
                // placeholder and no segment is opened.
                activeTarificator = t;
                if (gpsMeter.getDebug())
                    gpsMeter.logGPSLoggerINFOForce("calculateActiveTarificator NO ONE choosed!");
            }

            // The point is cleared after every evaluation, so the next one needs a fresh valid
            // point before it can change the rate or test areas.
            gpsMeter.clearLastPoint();

        }
    }



    public Vector<TripMInfo> getTripMInfo()
    {
        return tripMList;
    }

    /**
     * Restores a saved list and takes the last segment's rate as active without opening a new
     * segment.
     */
    public void setTripMInfo(Vector<TripMInfo> list)
    {
        tripMList = list;
        if (tripMList.size() > 0)
            activeTarificator = tripMList.elementAt(tripMList.size() - 1).getTarificator();
    }

    /**
     * elementAt(-1) throws on an empty list, so callers need at least one segment.
     */
    protected TripMInfo getActiveTripMInfo() {
        return tripMList.elementAt(tripMList.size() - 1);
    }
    /**
     * Overwrites the active segment's counters with the values passed in, prices it, and then
     * re-evaluates the rate, which may open the next segment.
     */
    public void setDataTrip(double dist, double distKoef, double allDist, double allDistKoef, long idlePeriod,
                            long allTimeTrip, long allStandFreeSum, int routeNum, long timeMovePeriod)
    {

        TripMInfo mInfo = getActiveTripMInfo();
        mInfo.setDist(dist);
        mInfo.setDistKoef(distKoef);
        mInfo.setAllDist(allDist);
        mInfo.setAllDistKoef(allDistKoef);
        mInfo.setIdlePeriodMS(idlePeriod);
        mInfo.setTimeTrip(allTimeTrip);
        mInfo.setFreeStand(allStandFreeSum);

        // Only when the list holds a single segment does it count as the first trip and carry the
        // boarding charge.
        mInfo.setCost(getCalcCost(mInfo, tripMList.size() == 1));
        mInfo.setTimemove(timeMovePeriod);
        calculateActiveTarificator(false);
    }


        /**
         * Example: 30 idle minutes at Costidle 120 per hour give 60, DistKoef 5 at Costkm 20 gives
         * 100, and 3 moving minutes at TimeMoveCost 2 give 6, for 166.00 before any Costposad.
         */
        public BigDecimal getCalcCost(TripMInfo tripMInfo, boolean isFirstTrip)
    {
        if (!tariff.isHasFixSum()) {
            double cost1HourIdle = tripMInfo.getTarificator().Costidle.doubleValue();
            double idleHours = tripMInfo.getIdlePeriodMS() / (1000. * 60 * 60);
            double cost1MinMove = tripMInfo.getTarificator().TimeMoveCost.doubleValue();
            double timeMoveMinutes = tripMInfo.getTimemove() / 60000.;

            double costStand = cost1HourIdle * idleHours;
            double costTimeMove = cost1MinMove * timeMoveMinutes;
            double costMove = tripMInfo.getTarificator().Costkm.doubleValue() * tripMInfo.getDistKoef();
            BigDecimal theCost = new BigDecimal(costStand + costMove + costTimeMove).setScale(COST_SCALE, RoundingMode.HALF_UP);
            if (isFirstTrip)
                theCost = theCost.add(tripMInfo.getTarificator().Costposad);
            return theCost;
        } else  {
            // With a fixed-sum tariff the first segment carries the whole grid sum and every later
            // segment costs zero.
            if (isFirstTrip)
                return gpsMeter.summatariffgrid;
            else return BigDecimal.ZERO;
        }
    }

    public Tarificator getActiveTarificator() {
        return activeTarificator == null ? nullTarificator : activeTarificator;
    }

    /**
     * Clears the segments when the old or the new tariff uses a fixed sum, or when that check
     * throws, then drops the active rate and recalculates if t is non-null; setTariffNoCalc is the
     * only place in this class that assigns the tariff field.
     */
    public void setTariff(Tariff t)
    {

        if (tariff != null && t != null) {
            try {
                if (tariff.isHasFixSum() || t.isHasFixSum()) {
                    tripMList.clear();
                }
            } catch (Exception e) {
                tripMList.clear();
            }
        }
        activeTarificator = null;
        if (t != null)
            calculateActiveTarificator(false);
    }

    public void clearTripMInfo() {
        tripMList.clear();
     }

    public Tariff getTariff() {
        return tariff;
    }

    public void setTariffNoCalc(Tariff t) {
        tariff = t;
    }

    /**
     * Keeps one cost item per cost group plus a start sum that getAllCost adds once.
     */
    public class ListCostItems
    {
        List<CostItem>listCost = new ArrayList<CostItem>();
        private BigDecimal startSum = BigDecimal.ZERO;


        public List<CostItem> getListCost() {
            return listCost;
        }

        /**
         * Merges into an existing item of the same group in place, otherwise appends the item
         * itself.
         */
        public void addIfNeedCostItem(CostItem ci)
        {
            CostItem f = null;
            for (CostItem c : listCost) {
                if (c.GroupNo == ci.GroupNo) {
                    f = c;
                    break;
                }
            }

            if (f != null) {
                f.Cost = f.Cost.add(ci.Cost);
                f.MinCost = f.MinCost.max(ci.MinCost);
            }
            else
                listCost.add(ci);

        }

        /**
         * Example: start sum 50 and one item with cost 80 and minimum 100 gives 150 with minimums
         * and 130 without.
         */
        public BigDecimal getAllCost(boolean useMinCost)
        {
            BigDecimal res = startSum;
            for (CostItem c: listCost) {
                if (!useMinCost)
                    res = res.add(c.Cost);
                else
                    res = res.add(c.Cost.max(c.MinCost));
            }
            return res;
        }

        public BigDecimal getStartSum() {
            return startSum;
        }

        public void setStartSum(BigDecimal startSum) {
            this.startSum = startSum;
        }
    }

    /**
     * Cost and MinCost are changed in place when later items of the same group are merged.
     */
    public class CostItem
    {
        int GroupNo;
        BigDecimal Cost;
        BigDecimal MinCost;


        public CostItem(int groupno, BigDecimal cost, BigDecimal mincost)
        {
            GroupNo = groupno;
            Cost = cost;
            MinCost = mincost;
        }

    }


}
