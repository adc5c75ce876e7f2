/*
 * Runs the taxi meter on Android GPS by extending GPSMeterBase. Non-mock fixes from
 * LocationManager go to the base class's locationChangeEvent under the tariff lock, and the newest
 * valid point is held for periodic sending through the Session. GNSS callbacks count the
 * satellites used in the fix. start, pause and finish move the meter between the none, active and
 * pause states. finish fixes the tariff, logs the cost and queues a TripInfo on TimerSendTrip. A
 * one-second timer drives onStandEvent, the running sum is saved to and restored from
 * TaxSumDbOpenHelper, and Dispose stops the updates and timers.
 */
package rhen.taxiandroid.gpsAndroid;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import rhen.taxiandroid.comm.Session;
import rhen.taxiandroid.gps.GPSMeterBase;
import rhen.taxiandroid.protocol.OrderRecord;
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest;
import rhen.taxiandroid.protocol.PacketTerminalStateChanged;
import rhen.taxiandroid.protocol.Tariff;
import rhen.taxiandroid.protocol.TariffCond;
import rhen.taxiandroid.protocol.TripInfo;
import rhen.taxiandroid.protocol.TripMInfo;
import rhen.taxiandroid.system.CustomExceptionHandler;
import rhen.taxiandroid.system.DateTimeServ;
import rhen.taxiandroid.system.GPSLogger;
import rhen.taxiandroid.system.Prefs;
import rhen.taxiandroid.system.TLogLevel;
import rhen.taxiandroid.system.TaxSumDbOpenHelper;
import rhen.taxiandroid.system.TimerSendTrip;

public class GPSMeter extends GPSMeterBase implements LocationListener {

    /**
     * Percent divisor used when a discount is derived from the order's max credit percentage.
     */
    private final static BigDecimal BD100 = new BigDecimal(100);
    private Session session;
    private LocationManager gpsManager;
    /**
     * Server time in ms of the last cost log entry; logCostData compares the elapsed time against
     * GPSLogger.getTimeOutCostLog().
     */
    private long lastTimeCostLog = DateTimeServ.NowServer().getTime();
    /**
     * Cached server time rather than a live clock: getNowServer returns it until setServerNowTime
     * refreshes it, which happens on every accepted fix and at start.
     */
    private Date serverNowTime;
    /**
     * Volatile because Dispose may be called from a different thread than the timers; it guards
     * the one-time release.
     */
    private volatile boolean disposed = false;
    private TimerSendTrip timerSendTrip;

    /**
     * Both throttles use the device clock, not server time, and start at construction, so the
     * first send or save waits a full interval.
     */
    private long lastSendGPSPointTime = System.currentTimeMillis();
    private long lastSaveTaxSumTime = System.currentTimeMillis();

    private TaxSumDbOpenHelper taxSumDbOpenHelper;
    private Timer timerRemoveAfterNSec;

    private String namelogo;
    /**
     * Set to true only by finish or the setter; start and pause both clear it.
     */
    private boolean pressSropBtn;


    /**
     * Set by getDistToOrder and read through isEkipInPlace().
     */
    private boolean isEkipInPlace;
    private Prefs prefs;
    private Timer timerStandCheck;

    /**
     * The context must be the Session itself, because it is cast directly. minTime 0 and
     * minDistance 0 ask for every GPS fix. The stand timer first fires at once and then every 1000
     * ms on its own thread, so onStandEvent can run at the same time as location callbacks.
     */
    public GPSMeter(Context _context) {
        super();
        session = (Session) _context;
        prefs = session.getPrefs();

        serverNowTime = DateTimeServ.NowServer();
        gpsManager = (LocationManager) session.getSystemService(Context.LOCATION_SERVICE);
        gpsManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        gpsManager.registerGnssStatusCallback(gnssStatusCallback);

        timerSendTrip = new TimerSendTrip(session);
        taxSumDbOpenHelper = new TaxSumDbOpenHelper(_context);
        pressSropBtn = false;
        // The base-class reference timestamp starts at the cached server time, so the first
        // interval is measured from construction.
        oldTS = getNowServer();
        timerRemoveAfterNSec = new Timer();

        timerStandCheck = new Timer();
        timerStandCheck.schedule(new TimerTask() {
            @Override
            public void run() {
                onStandEvent();

            }
        }, 0, 1000);
    }

    @Override
    public Date getNowServer() {
        // Lazily fills the cache when it is still null; otherwise the stored value is returned
        // unchanged.
        if (serverNowTime == null) {
            setServerNowTime();
        }
        return serverNowTime;
    }

    @Override
    protected void saveTaxSum() {
        // Writes the running sum to the database at most once per 5000 ms of device time.
        if (getSaveTaxSumTime() > 5000) {
            taxSumDbOpenHelper.setTaxometrSum(this);
            updateSaveTaxSumTime();
        }
    }

    @Override
    protected void sendGPSData() {
        try {
            // Needs three things: the interval has passed, the interval setting is not 0 (0 turns
            // sending off), and a point is pending. The finally block clears the point and
            // restarts the interval even when sending throws, so a failed point is not retried.
            // The outer catch drops the exception.
            if ((getSendGPSInactiveTime() > prefs.getIntervalSendGPS())
                    && (prefs.getIntervalSendGPS() != 0)
                    && (_lastSavedPoint != null)) {
                try {
                    session.sendGpsPoint(_lastSavedPoint);
                } finally {
                    _lastSavedPoint = null;
                    updateSendGPSInactiveTime();
                }
            }
        } catch (Exception e) {
        }

    }

    @Override
    protected void logCostData(boolean force) {
        // Logs when the timeout has passed or when force is set; finish forces a last entry. The
        // entry holds distance, all distance, idle period, bad-signal time, free stand sum, cost
        // and move time, separated by ';'.
        if ((getNowServer().getTime() - lastTimeCostLog > GPSLogger.getTimeOutCostLog()) || force) {
            lastTimeCostLog = getNowServer().getTime();
            GPSLogger.getLog(prefs).Log(TLogLevel.LOGPREF_COST, getNowServer(),
                    String.valueOf(calcTripObj.getDistAllTrip()) + ";"
                            + String.valueOf(calcTripObj.getAllDistAllTrip()) + ";"
                            + String.valueOf(calcTripObj.getIdlePeriodAllTrip()) + ";("
                            + String.valueOf(calcTripObj.getIdlePeriodAllTrip()) + ";+"
                            + String.valueOf(timeBadSignal) + ";-"
                            + String.valueOf(allStandFreeSum) + ");"
                            + getCostAllTrip() + "," + String.valueOf(timeMovePeriod));
        }
    }

    @Override
    protected void logOnStandEvent() {
        GPSLogger.getLog(prefs).Log(TLogLevel.LOGPREF_ONSTAND, getNowServer(), "");
    }

    @Override
    protected void setServerNowTime() {
        serverNowTime = DateTimeServ.NowServer();
    }

    @Override
    public void start(Date dateStart) {
        // These steps run on every call, even when the meter is already active: the server time is
        // refreshed, the saved sum is deleted and the server is told that the meter started.
        setServerNowTime();
        oldTS = getNowServer();
        taxSumDbOpenHelper.deleteTaxSum();
        session.sendStartTaxometr();
        pressSropBtn = false;
        if (getActiveState() != GPSMeterActiveState.active) {
            // Counters are zeroed only when starting from none. Resuming from pause keeps the
            // accumulated distance and times, so the trip continues.
            if (getActiveState() == GPSMeterActiveState.none) {
                synchronized (lockerCounters) {
                    idlePeriod = 0;
                    standFreeSum = 0;
                    allStandFreeSum = 0;
                    allTimeTrip = 0;
                    timeBadSignal = 0;
                    timeBadSignalTemp = 0;
                    timeMovePeriod = 0;
                    timeStart = dateStart;
                    dist = 0;
                    allDist = 0;
                    setNullLocationOld();
                    calcTripObj.start();
                    // The minimum moving speed is read from the active tarificator once per new
                    // trip.
                    MIN_SPEED = getActiveTarificator().Min_speed.doubleValue();
                }

                CustomExceptionHandler.getLog().Log(true, "GPSMeter.Start: Старт поездки.");
                GPSLogger.getLog(prefs).Log(TLogLevel.LOGPREF_TAXSTATE, getNowServer(), "GPSMeter.Start: Старт поездки.");
            }

            if (getActiveState() == GPSMeterActiveState.pause) {
                CustomExceptionHandler.getLog().Log(true, "GPSMeter.PauseOff: Нажата кнопка продолжить в окне таксометра.");
                GPSLogger.getLog(prefs).Log(TLogLevel.LOGPREF_TAXSTATE, getNowServer(), "GPSMeter.PauseOff: Нажата кнопка продолжить в окне таксометра.");
            }
            setActiveState(GPSMeterActiveState.active);
            // Evaluates the stand state at once instead of waiting up to a second for the stand
            // timer.
            onStandEvent();
            // A negative setting turns this off. A timer from an earlier start is cancelled first.
            // The timer cancels itself after its first run, so the long period never repeats and
            // the state change happens once.
            if (prefs.getTaxometerRemoveAfterNSec() >= 0) {
                timerRemoveAfterNSec.cancel();
                timerRemoveAfterNSec = new Timer();
                timerRemoveAfterNSec.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        session.changeState(PacketTerminalStateChanged.STATE_TAXOMETERSTARTEDNMIN);
                        timerRemoveAfterNSec.cancel();
                    }
                }, prefs.getTaxometerRemoveAfterNSec() * 1000, 36000000);
            }
        }
    }

    @Override
    public void finish(Date dateFinish) {
        taxSumDbOpenHelper.deleteTaxSum();
        pressSropBtn = true;

        // With no stored location and under 0.1 distance, the whole trip counts as standing.
        // Bad-signal time is dropped and the idle period becomes the full trip time.
        if (isLocationOldNull() && (dist < 0.1f)) {
            timeBadSignal = 0;
            timeBadSignalTemp = 0;
            idlePeriod = allTimeTrip;
            long oldStandFreeSum = standFreeSum;
            // MaxFreeStandTime is scaled by 1000 to compare with the ms sum; for example, 120
            // allows up to 120000 ms.
            if ((speed < MIN_SPEED) && (standFreeSum < getActiveTarificator().MaxFreeStandTime * 1000))
                setStandFreeSum(allTimeTrip);
            // Adds to the total only the change that setStandFreeSum made, so allStandFreeSum
            // stays consistent with standFreeSum.
            allStandFreeSum += standFreeSum - oldStandFreeSum;
        }
        timeFinish = dateFinish;
        // The tarificator is fixed at the finish date before the state returns to none.
        calcTripObj.fixActiveTarificator(dateFinish);
        setActiveState(GPSMeterActiveState.none);
        CustomExceptionHandler.getLog().Log(true, "GPSMeter.Finish: Конец поездки.");
        GPSLogger.getLog(prefs).Log(TLogLevel.LOGPREF_TAXSTATE, getNowServer(), "GPSMeter.Finish: Конец поездки.");
        logCostData(true);

        session.sendStopTaxometr();
        enqueueSendTripInfoToServer();
        // Cancelling here keeps the N-second state change from firing after the trip has ended.
        timerRemoveAfterNSec.cancel();
    }

    @Override
    public void pause() {
        pressSropBtn = false;
        setActiveState(GPSMeterActiveState.pause);
        CustomExceptionHandler.getLog().Log(true, "GPSMeter.PauseOn: Нажата кнопка паузы в окне таксометра.");
        GPSLogger.getLog(prefs).Log(TLogLevel.LOGPREF_TAXSTATE, getNowServer(), "GPSMeter.PauseOn: Нажата кнопка паузы в окне таксометра.");
    }

    /**
     * Splits the trip cost into a fixed part and a metered part, then queues the trip for sending;
     * any exception is logged and that trip is not queued.
     */
    public void enqueueSendTripInfoToServer() {
        try {
            Tariff tariff = calcTripObj.getTariff();
            if (tariff == null) {
                logCritical("sendTripInfoToServer: tariff is null");
            } else {
                BigDecimal costFix = BigDecimal.ZERO;
                // The grid sum counts as fixed only when the tariff has a start or fix sum. It is
                // capped at the total, and the remainder is kept at zero or above. For example,
                // cost 250 with grid 100 gives 100 fixed and 150 metered; cost 80 with grid 100
                // gives 80 and 0.
                if (tariff.isHasStartSum() || tariff.isHasFixSum())
                    costFix = getSummatariffgrid();
                BigDecimal cost = getCostAllTrip();
                costFix = costFix.min(cost);
                BigDecimal costTax = cost.subtract(costFix);
                costTax = costTax.max(BigDecimal.ZERO);
                TripInfo ti = new TripInfo(cost,
                        calcTripObj.getDistKoefAllTrip(),
                        calcTripObj.getAllDistKoefAllTrip(),
                        calcTripObj.getIdlePeriodAllTrip(),
                        calcTripObj.getAllTimeAllTrip(),
                        getTimeStart(),
                        getTimeFinish(),
                        orderidx,
                        calcTripObj.getAllStandFreeSumAllTrip(),
                        TripMInfo.packTripMInfo(calcTripObj.getTripMList()),
                        costFix,
                        costTax,
                        tariff.name,
                        tariff.idx,
                        calcTripObj.getTimeMoveAllTrip());
                getTimerSendTrip().addTripToList(ti);
            }
        } catch (Exception e) {
            logCritical("sendTripInfoToServer: " + e);
        }
    }

    /**
     * Returns the distance from the last stored location to the order point, scaled by 1000, and
     * updates isEkipInPlace as a side effect.
     */
    public double getDistToOrder(OrderRecord orderRec, long time) {
        double res = 0;
        // With no order, no stored location or a zero coordinate, res stays 0. That is in place
        // whenever the limit is 0 or more.
        if ((orderRec != null) && !isLocationOldNull() &&
                (orderRec.getLatitude() != 0) && (orderRec.getLongitude() != 0)) {
            res = getDistancePoints(locLatitudeOld, locLongitudeOld, orderRec.getLatitude(), orderRec.getLongitude()) * 1000;
        }
        // A negative time forces in place. For example, limit 300, distance 450 and time 10 give
        // false; the same distance with time -1 gives true.
        if ((res <= prefs.getLimDistEnableTax()) || (time < 0)) {
            isEkipInPlace = true;
        } else
            isEkipInPlace = false;
        CustomExceptionHandler.getLog().Log(true, "gertDistToOrder: res=" + res + ", prefs.getLimDistEnableTax()=" + prefs.getLimDistEnableTax() + ", time=" + time + ", isEkipInPlace=" + isEkipInPlace);
        return res;
    }

    public void Dispose() {
        // Location updates are removed on every call. The satellite callback and the timers are
        // released only on the first call.
        gpsManager.removeUpdates(this);

        if (!disposed) {
            disposed = true;
            gpsManager.unregisterGnssStatusCallback(gnssStatusCallback);
            timerRemoveAfterNSec.cancel();
            if (timerStandCheck != null)
                timerStandCheck.cancel();
            timerStandCheck = null;
        }
    }

    @Override
    protected Date TimeNow() {
        return getNowServer();
    }

    @Override
    protected void logOnChangeLoc(float aSpeed, double aLatitude, double aLongitude, long aTime, int aAccuracy) {
        if (getActiveState() != GPSMeterActiveState.none) {
            CustomExceptionHandler.getLog().Log(true, "Lat: " + aLatitude + " Lon: " + aLongitude + " Speed: " + aSpeed + " Time: " + aTime + " Accuracy: " + aAccuracy + " SatelliteCount: " + satelliteCount);
            GPSLogger.getLog(prefs).Log(TLogLevel.LOGPREF_GPS, getNowServer(),
                    "Lat: " + aLatitude + "; Lon: " + aLongitude + "; Speed: " + aSpeed + "; Time: " + aTime + "; Accuracy: " + aAccuracy + "; SatelliteCount: " + satelliteCount);
        }

    }

    // LocationListener
    @Override
    public void onLocationChanged(Location location) {
        boolean isMock;
        // From API 18 each fix reports itself whether it is mock. Older systems read the global
        // ALLOW_MOCK_LOCATION setting, and any value other than "0" counts every fix as mock. Mock
        // fixes are ignored completely.
        if (Build.VERSION.SDK_INT >= 18)
            isMock = location.isFromMockProvider();
        else
            isMock = !Settings.Secure.getString(session.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
        if (!isMock) {
            // Holding the tariff lock keeps a fix from interleaving with tariff calculations that
            // take the same lock elsewhere.
            synchronized (calcTripObj.lockerCountersTariff) {
                setServerNowTime();
                Date dt = getNowServer();
                locationChangeEvent(location.getSpeed(),
                        location.getLatitude(),
                        location.getLongitude(),
                        location.getTime(),
                        (int) location.getAccuracy(),
                        dt.getTime());
                // Uses the speed and deviceDateTime that the base class set during
                // locationChangeEvent, not the raw speed of the fix.
                setLastPoint(deviceDateTime.getTime(), location.getTime(), location.getLatitude(), location.getLongitude(), speed, prefs.getDeviceId());
                // Only a valid position replaces the pending point; after an invalid fix the
                // earlier pending point is still sent.
                if (IsPositionValid())
                    _lastSavedPoint = _lastPoint;
            }
        }
    }

    public long getSendGPSInactiveTime() {
        return System.currentTimeMillis() - lastSendGPSPointTime;
    }

    public void updateSendGPSInactiveTime() {
        lastSendGPSPointTime = System.currentTimeMillis();
    }

    public long getSaveTaxSumTime() {
        return System.currentTimeMillis() - lastSaveTaxSumTime;
    }

    public void updateSaveTaxSumTime() {
        lastSaveTaxSumTime = System.currentTimeMillis();
    }

    @Override
    protected boolean IsPositionValid() {
        boolean valid = false;
        try {
            // Validity is judged from the accuracy and the number of satellites used in the fix;
            // if the check throws, the position is treated as invalid.
            valid = IsPositionValid(getAccuracy(), this.satelliteCount);
        } catch (Exception e) {
            CustomExceptionHandler.getLog().LogExeption(false, "IsPositionValid: ", e);
        }
        return valid;
    }

    @Override
    protected void playBeep() {
    }

    @Override
    protected void logGPSLoggerINFO(String s) {
        // GPS info is logged only while a trip is active or paused; logGPSLoggerINFOForce logs it
        // in every state.
        if (getActiveState() != GPSMeterActiveState.none)
            GPSLogger.getLog(prefs).Log(TLogLevel.LOGPREF_INFO, getNowServer(), s);
    }

    @Override
    public void logGPSLoggerINFOForce(String s) {
        GPSLogger.getLog(prefs).Log(TLogLevel.LOGPREF_INFO, getNowServer(), s);
    }

    @Override
    protected void logDebugVerbose(String s) {
        CustomExceptionHandler.getLog().Log(true, s);
    }

    @Override
    protected void logCritical(String s) {
        CustomExceptionHandler.getLog().Log(false, s);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status,
                                Bundle extras) {
    }

    // Every status event ends in onGpsStatesChangedEvent, not just satellite updates.
    private final GnssStatus.Callback gnssStatusCallback = new GnssStatus.Callback() {
        @Override
        public void onStarted() {
            CustomExceptionHandler.getLog().Log(true, "Started GPS");
            onGpsStatesChangedEvent();
        }

        @Override
        public void onStopped() {
            CustomExceptionHandler.getLog().Log(true, "Sopped GPS");
            onGpsStatesChangedEvent();
        }

        @Override
        public void onFirstFix(int ttffMillis) {
            CustomExceptionHandler.getLog().Log(true, "FirstFix GPS");
            onGpsStatesChangedEvent();
        }

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            // Counts only the satellites used in the fix, not every one that is visible.
            int satCnt = 0;
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                if (status.usedInFix(i)) satCnt += 1;
            }
            satelliteCount = satCnt;
            onGpsStatesChangedEvent();
        }
    };

    @Override
    protected boolean canCalcCost() {
        // Cost is calculated only once the meter is stopped (substate 9).
        return session.getStateClient().getSubState() == PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP;
    }

    public void loadTaxSumFromDB() {
        // Restores the meter only when the client reports the taxometer running while this meter
        // is idle. Setting active directly skips start, so the restored counters are not reset and
        // the saved sum is not deleted.
        if ((session.getStateClient().getSubState() == PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_START) &&
                (getActiveState() == GPSMeterActiveState.none)) {
            CustomExceptionHandler.getLog().Log(true, "getTaxometrSum.");
            taxSumDbOpenHelper.getTaxometrSum(this);
            GPSLogger.getLog(prefs).Log(TLogLevel.LOGPREF_LOADTRIP, getNowServer(),
                    " TimeStart: " + timeStart + ";TimeFinish: " + timeFinish + ";OrderId: " + getOrderidx() + ";ActiveTariff: " + getActiveTarificator()
                            + ";MoveSum: " + getDistKoef() + ";StandSum: " + getIdlePeriod() + ";AllDistSum: " + getAllDistKoef()
                            + ";AllTimeTrip: " + AllTimeTrip() + ";TimeMove: " + timeMovePeriod);
            // A restored record without a start time gets the current server time, and oldTS is
            // reset so the next interval is measured from now.
            if (timeStart == null) timeStart = getNowServer();
            oldTS = getNowServer();
            setActiveState(GPSMeterActiveState.active);
        }
    }

    public void setTimeFinish(Date timeFinish) {
        this.timeFinish = timeFinish;
    }

    public Date getTimeFinish() {
        return timeFinish;
    }

    public void setTimeStart(Date timeStart) {
        this.timeStart = timeStart;
    }

    public Date getTimeStart() {
        return timeStart;
    }

    public boolean isShowTaxometr() {
        // True while the meter is active or paused.
        return (getActiveState() != GPSMeterActiveState.none);
    }

    public void setSummatariffgrid(BigDecimal summatariffgrid) {
        this.summatariffgrid = summatariffgrid;
    }

    @Override
    public BigDecimal getSummatariffgrid() {
        return summatariffgrid;
    }

    public void setNamelogo(String namelogo) {
        this.namelogo = namelogo;
    }

    public String getNamelogo() {
        return namelogo;
    }

    public void setPressSropBtn(boolean pressSropBtn) {
        this.pressSropBtn = pressSropBtn;
    }

    public boolean getPressSropBtn() {
        return pressSropBtn;
    }


    @Override
    public int getSatelliteCount() {
        return satelliteCount;
    }

    public Session getSession() {
        return session;
    }

    public boolean isEkipInPlace() {
        return isEkipInPlace;
    }

    public TimerSendTrip getTimerSendTrip() {
        return timerSendTrip;
    }

    @Override
    protected boolean subCalcActiveTarificator(TariffCond item) {
        // A tariff condition applies only when there is an order whose idx is not -1. It matches
        // when the ZagorodFrom flags of both the condition and the order are set, or their
        // ZagorodTo flags both are.
        OrderRecord r = getSession().getStateClient().getOrderRecord();
        if ((r == null) || (r.getIdx() == -1))
            return false;
        else
            return (item.ZagorodFrom && r.getZagorodFrom()) || (item.ZagorodTo && r.getZagorodTo());
    }

    @Override
    protected BigDecimal getCostAllTripSub(BigDecimal cost) {
        // The cost is returned unchanged when there is no order or both max credit values are
        // zero.
        BigDecimal res = cost;
        OrderRecord ord = getSession().getStateClient().getOrderRecord();
        boolean hasMaxCreditSum = (ord != null) && ord.getMaxcredit().compareTo(BigDecimal.ZERO) != 0;
        boolean hasMaxCreditPercent = (ord != null) && ord.getMaxcredit_percent().compareTo(BigDecimal.ZERO) != 0;
        // Without a tariff the rounding step is 1, so the result is rounded to whole units.
        BigDecimal baseSumRound = BigDecimal.ONE;
        if (calcTripObj.getTariff() != null)
            baseSumRound = calcTripObj.getTariff().getBaseRound();
        if ((ord != null) && (hasMaxCreditSum || hasMaxCreditPercent)) {
            BigDecimal disc;
            if (hasMaxCreditPercent) {
                // The discount is rounded half-up to whole steps of the tariff base round. Example:
                // cost 300, percent 10, base round 10 gives 300*10/(100*10) = 3 steps, so 30; with
                // a max credit of 20 the smaller, 20, is used.
                disc = baseSumRound.multiply(cost.multiply(ord.getMaxcredit_percent()).
                        divide(BD100.multiply(baseSumRound), 0, RoundingMode.HALF_UP));
                if (hasMaxCreditSum)
                    disc = disc.min(ord.getMaxcredit());
            } else
                disc = ord.getMaxcredit();
            // After the discount the result is rounded half-up to the base round step. For
            // example, 287 minus 20 at step 10 gives 26.7 steps, rounded to 27, so 270. A discount
            // larger than the cost gives zero.
            if (cost.compareTo(disc) >= 0) {
                res = res.subtract(disc);
                res = baseSumRound.multiply(res.divide(baseSumRound, 0, RoundingMode.HALF_UP));
            } else
                res = BigDecimal.ZERO;
        }
        return res;
    }

}
