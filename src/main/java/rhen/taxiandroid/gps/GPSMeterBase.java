/*
 * Tracks a taxi trip from GPS fixes and periodic ticks. It accumulates billed distance, total
 * distance, idle time, free standing time and lost-signal time, and hands a snapshot of them to a
 * CalcTripObj, which holds the tariff and prices the trip. Fixes enter through
 * locationChangeEvent, which may insert interpolated points before calling calcLocationChange.
 * onStandEvent is a timer tick that advances trip time and detects signal loss. Fix and tick
 * handling change the trip counters only while the meter is active: start resets or resumes them,
 * pause freezes tarification, and finish settles idle time and returns the state to none.
 * Subclasses supply the server clock, logging, data sending, tax saving and the beep.
 */
package rhen.taxiandroid.gps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rhen.taxiandroid.protocol.GPSPointRecord;
import rhen.taxiandroid.protocol.Tariff;
import rhen.taxiandroid.protocol.TariffCond;
import rhen.taxiandroid.protocol.Tarificator;

/**
 * Counter times are in milliseconds, distances in kilometres and speeds in km/h.
 */
public abstract class GPSMeterBase {
    public enum GPSStateSignal {
        BadSignal,
        GoodSignal
    }

    /**
     * Set by calcLocationChange by comparing speed with MIN_SPEED; TarificationState exposes it
     * and adds None.
     */
    public enum GPSMeterTarificationStateInt {
        Moving,
        Standing
    }

    public enum GPSMeterActiveState {
        active,
        pause,
        none
    }

    public enum GPSMeterTarificationState {
        Moving,
        Standing,
        None
    }


    /**
     * Field initializers, including calcTripObj = null, run before this body, so the instance
     * created here is the one kept; CalcTripObj receives this meter.
     */
    public GPSMeterBase() {
        calcTripObj = new CalcTripObj(this);
    }

    /**
     * In kilometres. It is the step for pseudo points in locationChangeEvent and, per second of
     * elapsed time, the largest move calcLocationChange accepts.
     */
    final float MAX_DIST_CHANGE = 0.1F;
    /**
     * A gap in milliseconds above which calcLocationChange replaces the reported speed with the
     * average speed over the gap.
     */
    final long MAX_TIME_CHANGE = 30000L;
    /**
     * Guards counter updates in calcLocationChange and the reset in start; onStandEvent locks on
     * this instead.
     */
    protected final Object lockerCounters = new Object();

    /**
     * start sets active, pause sets pause and finish sets none; the fix and tick handlers read it
     * to decide whether counters move.
     */
    private volatile GPSMeterActiveState activeState = GPSMeterActiveState.none;
    protected volatile GPSMeterTarificationStateInt _meterTarificationStateInt = GPSMeterTarificationStateInt.Standing;
    protected volatile GPSStateSignal gpsStateSignal = GPSStateSignal.BadSignal;
    /**
     * Milliseconds without a valid fix, added to idle time by getIdlePeriod. timeBadSignalTemp is
     * the running count that feeds it and is zeroed by each valid fix.
     */
    protected long timeBadSignal = 0;
    protected long timeBadSignalTemp = 0;

    protected int accuracy = 0;

    /**
     * Position of the last accepted fix, the reference for the next distance.
     */
    protected double locLatitudeOld;
    protected double locLongitudeOld;
    /**
     * A fix counts as valid only with accuracy at most this value and at least
     * SATELLITE_COUNT_FINE satellites.
     */
    public static final int ACCURANCY_FINE = 50;

    static final int SATELLITE_COUNT_FINE = 3;

    /**
     * Time in ms of the last accepted fix; 0 means there is no reference fix, as isLocationOldNull
     * tests.
     */
    protected long locDateOld;

    protected GPSPointRecord _lastSavedPoint;

    public void setGpsStateSignal(GPSStateSignal gpsStateSignal) {
        this.gpsStateSignal = gpsStateSignal;
    }

    public GPSStateSignal getGpsStateSignal() {
        return gpsStateSignal;
    }

    /**
     * Returns None whenever the meter is not active, even if the last fix was classified as
     * moving.
     */
    public GPSMeterTarificationState TarificationState() {
        return getActiveState() != GPSMeterActiveState.active ? GPSMeterTarificationState.None : _meterTarificationStateInt == GPSMeterTarificationStateInt.Moving ? GPSMeterTarificationState.Moving : GPSMeterTarificationState.Standing;
    }

    /**
     * Free standing time is subtracted so that it is not billed as idle. For example, idlePeriod
     * 120000, timeBadSignal 15000 and allStandFreeSum 60000 give 75000 ms.
     */
    public long getIdlePeriod() {
        return idlePeriod + timeBadSignal - allStandFreeSum;
    }

    public void setIdlePeriod(long _standSum) {
        idlePeriod = _standSum;
    }

    protected long allTimeTrip = 0;

    public long TimeBadSignal() {
        return timeBadSignal;
    }

    public long AllTimeTrip() {
        return allTimeTrip;
    }

    public void setAllTimeTrip(long _allTimeTrip) {
        allTimeTrip = _allTimeTrip;
    }


    public long getAllTimeAllTripStr() {
        return calcTripObj.getAllTimeAllTrip();
    }

    /**
     * The cast to int binds before the division, so both values are shown in whole seconds; for
     * example, 65500 and 4200 ms give "65 (4)".
     */
    public String AllStandFreeTimeStr() {
        return String.valueOf((int) allStandFreeSum / 1000) + " (" + String.valueOf((int) standFreeSum / 1000) + ")";
    }



    /**
     * Speeds in km/h. MIN_SPEED is reloaded from the tariff's Min_speed when start begins a new
     * trip, so a value from setMinSpeed holds only until then.
     */
    protected double MIN_SPEED = 18.0;
    protected double MAX_SPEED = 200.0;

    /**
     * Billed distance scaled by the active tarificator's Ratio.
     */
    public double getDistKoef() {
        return dist * getActiveTarificator().Ratio.doubleValue();
    }

    protected boolean debug = true;

    /**
     * Server time of the last tick or start; onStandEvent adds the time since then to allTimeTrip.
     */
    protected Date oldTS;
    /**
     * Billed distance in km: movement within the speed range, plus movement while free standing
     * time is still growing.
     */
    protected double dist = 0;

    public void setDist(double _moveSum) {
        dist = _moveSum;
    }

    public double getDist() {
        return dist;
    }


    /**
     * Idle time in ms before the bad-signal and free-standing adjustments; timeMovePeriod counts
     * the time of billed moving segments.
     */
    protected long idlePeriod = 0;
    protected long timeMovePeriod = 0;
    protected float speed = 0;


    /**
     * Free standing time of the current stop in ms. It is capped at the tariff's MaxFreeStandTime
     * seconds and zeroed each time a fix is classified as moving.
     */
    protected long standFreeSum = 0;



    /**
     * Total accepted distance in km while tarification runs, whatever the speed.
     */
    protected double allDist = 0;

    public double getAllDistKoef() {
        return allDist * getActiveTarificator().Ratio.doubleValue();
    }

    public void setAllDist(double _allDistSum) {
        allDist = _allDistSum;
    }

    public double getAllDist() {
        return allDist;
    }


    /**
     * Sum of free standing time over all stops in ms; each change to standFreeSum adds only its
     * actual growth after the cap.
     */
    protected long allStandFreeSum = 0;

    public float Speed() {
        return speed;
    }

    /**
     * Zeroing locDateOld marks that no reference fix exists, so the next valid fix starts a new
     * chain.
     */
    protected void setNullLocationOld() {
        locLatitudeOld = 0;
        locLongitudeOld = 0;
        locDateOld = 0;
    }

    protected void setLocationOld(double aLatitude, double aLongitude, long aDate) {
        locLatitudeOld = aLatitude;
        locLongitudeOld = aLongitude;
        locDateOld = aDate;
    }

    protected boolean isLocationOldNull() {
        return locDateOld == 0;
    }

    /**
     * Time of the latest fix passed to calcLocationChange, pseudo points included.
     */
    protected Date deviceDateTime;

    public int getAccuracy() {
        return accuracy;
    }

    protected BigDecimal summatariffgrid = BigDecimal.ZERO;


    /**
     * Timer tick. It refreshes the server clock first so that getNowServer reflects now. start
     * must have set oldTS before the state becomes active, because oldTS is dereferenced here.
     */
    protected void onStandEvent() {
        synchronized (this) {
            setServerNowTime();
            if (getActiveState() == GPSMeterActiveState.active) {
                logOnStandEvent();
                Date newTS = getNowServer();

                // Server time elapsed since the previous tick, added to the trip time.
                long timeDelta = newTS.getTime() - oldTS.getTime();

                logGPSLoggerINFO(newTS.toLocaleString() + "; set newTS=" + String.valueOf(newTS.getTime())
                        + "; oldTS="
                        + String.valueOf(oldTS.getTime())
                        + ";locDateOld="
                        + String.valueOf(locDateOld));
                oldTS = newTS;
                allTimeTrip = allTimeTrip +
                        timeDelta;
                // With a reference fix, lost-signal time is measured from that fix rather than
                // accumulated per tick.
                if (!isLocationOldNull()) {
                    // no fix for 15 seconds or more: the signal is treated as lost
                    timeBadSignalTemp = newTS.getTime() - locDateOld;
                    if (timeBadSignalTemp >= 15 * 1000) {
                        // Satellite count and accuracy are cleared only on the good-to-bad
                        // transition; later ticks just extend timeBadSignal.
                        if (getGpsStateSignal() == GPSStateSignal.GoodSignal) {
                            setSatelliteCount(0);
                            accuracy = 0;
                            setGpsStateSignal(GPSStateSignal.BadSignal);
                        }
                        timeBadSignal = timeBadSignalTemp;
                    }
                } else {
                    // With no fix since start, each tick counts as lost signal. While standing,
                    // the whole trip time so far is offered as free standing time: allTimeTrip
                    // 40000 ms sets standFreeSum to 40000 if under the cap, and allStandFreeSum
                    // grows by the increase.
                    timeBadSignalTemp = timeBadSignalTemp + timeDelta;
                    timeBadSignal = timeBadSignalTemp;
                    if (_meterTarificationStateInt == GPSMeterTarificationStateInt.Standing) {
                        long oldStandFreeSum = standFreeSum;
                        if (standFreeSum < getActiveTarificator().MaxFreeStandTime * 1000) {
                            setStandFreeSum(allTimeTrip);
                        }

                        allStandFreeSum += standFreeSum - oldStandFreeSum;
                    }

                }

                // Persists and logs after the counters change, only while active.
                saveTaxSum();
                logCostData(false);
            }
            // Data sending and the trip snapshot run on every tick; setDataTripMInfo itself does
            // nothing unless the meter is active.
            sendGPSData();
            setDataTripMInfo();
        }
    }

    protected Date timeStart;
    protected Date timeFinish;



    protected abstract void saveTaxSum();

    protected abstract void setServerNowTime();

    public abstract Date getNowServer();

    /**
     * For example, accuracy 30 with 4 satellites is valid, while accuracy 60 or only 2 satellites
     * is not.
     */
    protected boolean IsPositionValid(int _accuracy, int _satelliteCount) {
        return _accuracy <= ACCURANCY_FINE && _satelliteCount >= SATELLITE_COUNT_FINE;

    }

    /**
     * Uses the stored accuracy and satellite count, so the fix's accuracy must be stored first, as
     * calcLocationChange does.
     */
    protected boolean IsPositionValid() {
        return IsPositionValid(getAccuracy(), getSatelliteCount());
    }

    protected abstract boolean subCalcActiveTarificator(TariffCond condition);

    /**
     * A positive route number makes CalcTripObj recalculate the active tarificator; 0 or a
     * negative number is only stored.
     */
    public void setCurrentRouteNum(int currentRouteNum) {
        this.currentRouteNum = currentRouteNum;
        if (this.currentRouteNum > 0) {
            calcTripObj.calculateActiveTarificator(true);
        }

        if (getDebug()) {
            logGPSLoggerINFOForce("setCurrentRouteNum = " + String.valueOf(currentRouteNum));
        }
    }

    public int getCurrentRouteNum() {
        return currentRouteNum;
    }


    /**
     * Straight-line distance in raw coordinate degrees, ignoring the sphere; identical points and
     * NaN both give 0.
     */
    protected double getDistancePointsRad(double lat1, double lon1, double lat2, double lon2) {

        double dist;
        if ((lat1 == lat2) && (lon1 == lon2)) {
            return 0;
        } else {
            dist = Math.sqrt((lat2 - lat1) * (lat2 - lat1) + (lon2 - lon1) * (lon2 - lon1));

            if (Double.isNaN(dist)) {
                dist = 0;
            }
        }

        return dist;
    }


    // Great-circle distance in kilometres.
    public double getDistancePoints(double lat1, double lon1, double lat2, double lon2) {


        double dist;
        if ((lat1 == lat2) && (lon1 == lon2)) {
            dist = 0;
        } else {
            double DEG2RAD = 0.017453292519943295d;
            // Spherical law of cosines: the sum is the cosine of the central angle, and acos turns
            // it into radians.
            dist = Math.sin(lat1 * DEG2RAD) * Math.sin(lat2 * DEG2RAD) + (Math.cos(lat1 * DEG2RAD) * Math.cos(lat2 * DEG2RAD) * Math.cos((lon2 * DEG2RAD - lon1 * DEG2RAD)));
            dist = Math.acos(dist);

            // angle in degrees to nautical miles (60 per degree)
            dist = dist / DEG2RAD;
            dist = dist * 60;
            // Math.acos returns NaN when rounding pushes the cosine sum past 1 for nearly equal
            // points, so such pairs count as 0.
            if (Double.isNaN(dist)) {
                dist = 0;
            }

            // Nautical miles to km: a pure latitude change of 1/60 degree is 1 nm, which is 1852 m
            // or 1.852 km.
            try {
                dist = NmToMeters(dist) / 1000;
            } catch (Exception e) {
                logDebugVerbose("Дистанция не определена: " + String.valueOf(dist));
            }
        }

        return dist;
    }


    /**
     * Distance in km from the stored reference fix, or 0 when there is none.
     */
    private double getDistanceMove(double pos2Latitude, double pos2Longitude, long pos2Time) {

        double pos1Latitude = locLatitudeOld;
        double pos1Longitude = locLongitudeOld;
        long pos1Time = locDateOld;


        if (pos1Time == 0)
            return 0;
        else

        {
            return getDistancePoints(pos1Latitude, pos1Longitude, pos2Latitude, pos2Longitude);
        }

    }

    protected int currentRouteNum = 0;

    public static double NmToMeters(double nm) {
        return 1852 * nm;
    }

    protected abstract void sendGPSData();

    /**
     * Latest point stored by setLastPoint; getLastPoint reads it and clearLastPoint resets it.
     */
    protected GPSPointRecord _lastPoint = null;

    /**
     * Replaces any previous last point; pseudo points pass the same time twice and idDevice -1.
     */
    public void setLastPoint(long deviceTime, long GPSTime, double latitude, double longitude, float speed, long idDevice) {
        GPSPointRecord point = new GPSPointRecord();

        point.setDeviceTime(deviceTime);
        point.setGPSTime(GPSTime);
        point.setLatitude(latitude);
        point.setLongitude(longitude);
        point.setSpeed(speed);
        point.setIdDevice(idDevice);

        _lastPoint = point;
        logGPSLoggerINFO("set lastpoint");
    }

    /**
     * Returns the real fix first, followed by any pseudo points in travel order. Interpolation
     * needs a valid fix and an existing reference fix. The real fix is always passed to
     * calcLocationChange after the pseudo points.
     */
    public List<Point> locationChangeEvent(
            final float aSpeed,
            final double aLatitude,
            final double aLongitude,
            final long aTime,
            final int aAccuracy, final long aSystemTime) {

        List<Point> res = new ArrayList<Point>();
        res.add(new Point(aLatitude, aLongitude));

        if (IsPositionValid(aAccuracy, getSatelliteCount()) && !isLocationOldNull()) {
            double oldLat = locLatitudeOld;
            double oldLon = locLongitudeOld;
            long oldDate = locDateOld;
            double d = getDistancePoints(oldLat, oldLon, aLatitude, aLongitude);
            getDistancePointsRad(oldLat, oldLon, aLatitude, aLongitude);
            // Uses aSystemTime, the same clock that calcLocationChange stores as locDateOld, not
            // aTime.
            long deltaTime = aSystemTime - oldDate;
            if (debug) {
                logGPSLoggerINFO("DELTA distance for pseudo=" + d + ", time=" + deltaTime);
            }

            // A jump of 0.1 km or more is filled with interpolated pseudo points
            if (d >= MAX_DIST_CHANGE) {
                // Number of pseudo points. For d = 0.35 km, 3.5 - 1 = 2.5 truncates to 2, placed
                // at 1/3 and 2/3 of the way; d = 0.15 km gives none.
                int c = (int) (d / MAX_DIST_CHANGE - 1f);
                if (c > 0) {

                    float avgSpeed = 0;
                    if (deltaTime != 0) {
                        // km/h from km and ms: 0.35 km over 30000 ms is 0.35 / (30000 / 3600000) =
                        // 42 km/h. With zero elapsed time avgSpeed stays 0.
                        avgSpeed = (float) (d / (deltaTime / 3600000f));
                        try {
                            if (debug) {
                                logGPSLoggerINFO("avgSpeed for pseudo=" + String.valueOf(avgSpeed));
                            }
                        } catch (Exception e) {
                            avgSpeed = 0;
                        }
                    }

                    // An average of 200 km/h or more skips interpolation, but the real fix below
                    // is still processed.
                    if (avgSpeed < MAX_SPEED) {

                        // The interval is split into c + 1 equal steps of time and position, so the
                        // last pseudo point falls one step before the real fix. If a step is under
                        // 3 s, calcLocationChange drops those pseudo points, yet they are still
                        // stored as the last point and returned in res.
                        deltaTime = (aSystemTime - oldDate) / (c + 1);

                        long newTime;
                        double newLat;
                        double newLon;

                        // Each point lies i/(c+1) of the way in both position and time; in the
                        // example, 30000 ms splits into steps of 10000 ms.
                        for (int i = 1; i <= c; i++) {
                            newLat = oldLat +
                                    ((aLatitude - oldLat) * ((double) i / (c + 1)));
                            newLon = oldLon +
                                    ((aLongitude - oldLon) * ((double) i / (c + 1)));
                            newTime = oldDate +
                                    (i *
                                            deltaTime);
                            logGPSLoggerINFO("PSEUDO POINT=" + String.valueOf(newLat) + ", " + String.valueOf(newLon) + ", " + String.valueOf(newTime));
                            // avgSpeed is converted to m/s because calcLocationChange expects m/s,
                            // so 42 km/h becomes about 11.67. newTime serves as both GPS time and
                            // system time.
                            calcLocationChange(1000 *
                                    avgSpeed / 3600, newLat, newLon, newTime, aAccuracy, newTime);
                            setLastPoint(newTime, newTime, newLat,
                                    newLon,
                                    1000 *
                                            avgSpeed / 3600, -1);
                            res.add(new Point(newLat, newLon));
                        }
                    }
                }
            }
        }
        calcLocationChange(aSpeed, aLatitude, aLongitude, aTime, aAccuracy, aSystemTime);
        return res;
    }


    /**
     * Processes one fix, real or pseudo. aTime is only logged, and aSystemTime drives every time
     * difference. An invalid fix only marks the signal bad and leaves the location and counters
     * untouched.
     */
    protected void calcLocationChange(
            final float aSpeed,
            final double aLatitude,
            final double aLongitude,
            final long aTime,
            final int aAccuracy, final long aSystemTime) {
        deviceDateTime = new Date(aSystemTime);
        // m/s to km/h
        speed = 3600 * aSpeed / 1000;


        // Stored before IsPositionValid(), which reads it.
        accuracy = aAccuracy;

        if (debug) {
            logOnChangeLoc(aSpeed, aLatitude, aLongitude, aTime, aAccuracy);
        }

        if (!IsPositionValid()) {
            setGpsStateSignal(GPSStateSignal.BadSignal);
            logGPSLoggerINFO("BAD SIGNAL");
        } else {

            setGpsStateSignal(GPSStateSignal.GoodSignal);
            long locTime = deviceDateTime.getTime();
            timeBadSignalTemp = 0;
            long deltaPosTime = 0;
            // First valid fix since start or reset.
            if (isLocationOldNull()) {

                if (getActiveState() == GPSMeterActiveState.active) {
                    // With no billed distance yet, the whole trip so far counts as idle. Otherwise
                    // the lost-signal time accumulated by ticks is added, since timeBadSignal is
                    // zeroed just below.
                    if (dist == 0) {
                        idlePeriod = allTimeTrip;
                    } else {
                        idlePeriod = idlePeriod + timeBadSignal;
                    }
                    if (debug) {
                        logGPSLoggerINFO("set standSum=" + String.valueOf(idlePeriod));
                    }

                    long oldStandFreeSum = standFreeSum;
                    // Free standing time is likewise credited with the whole trip time up to the
                    // cap, and allStandFreeSum grows by the actual increase.
                    if (standFreeSum < getActiveTarificator().MaxFreeStandTime * 1000) {
                        setStandFreeSum(allTimeTrip);
                    }

                    allStandFreeSum += standFreeSum - oldStandFreeSum;

                }

                timeBadSignal = 0;
            } else {
                timeBadSignal = 0;
                deltaPosTime = locTime - locDateOld;
                if (debug) {
                    logGPSLoggerINFO("locTime=" + String.valueOf(locTime)
                            + "; locDateOld="
                            + String.valueOf(locDateOld)
                            + "; deltaPosTime="
                            + String.valueOf(deltaPosTime)
                            + "; locLatitudeOld="
                            + String.valueOf(locLatitudeOld)
                            + "; locLongitudeOld="
                            + String.valueOf(locLongitudeOld));
                }
                // ignore fixes closer than 3 seconds to the previous one
                if (deltaPosTime < 3 * 1000) {
                    // Returning here keeps the older reference fix, so the next fix is measured
                    // from it; no counters or trip snapshot are updated.
                    return;
                }


            }


            double deltaDist = 0;
            try {
                // Gives 0 for the first fix, since the reference is still empty at this point.
                deltaDist = getDistanceMove(aLatitude, aLongitude, locTime);
            } catch (Exception e) {
            }



            if (debug) {
                logGPSLoggerINFO("DeltaDist="
                        + String.valueOf(deltaDist)
                        + "; deltaPosTime="
                        + String.valueOf(deltaPosTime));
            }


            // The new fix becomes the reference even if its move is rejected below, so a jump is
            // not measured again from the old point.
            setLocationOld(aLatitude, aLongitude, locTime);
            float avgSpeed = 0;

            float max_dist;



            if (deltaPosTime != 0) {
                // Average km/h over the interval; it stays 0 on the first fix, where deltaPosTime
                // is 0.
                avgSpeed = (float) (deltaDist / (deltaPosTime / 3600000f));
                try {
                    if (debug) {
                        logGPSLoggerINFO("avgSpeed=" + String.valueOf(avgSpeed));
                    }
                } catch (Exception e) {
                    avgSpeed = 0;
                }
            }

            synchronized (lockerCounters) {
                // For example, a 40000 ms gap uses avgSpeed, while a 20000 ms gap keeps the
                // reported speed.
                if (deltaPosTime > MAX_TIME_CHANGE)
                    speed = avgSpeed;

                // Moving zeroes standFreeSum, so each new stop starts with a fresh free allowance.
                if (speed >= MIN_SPEED) {
                    _meterTarificationStateInt = GPSMeterTarificationStateInt.Moving;
                    standFreeSum = 0;


                } else {


                    _meterTarificationStateInt = GPSMeterTarificationStateInt.Standing;

                }
            }

            // at most 0.1 km per second is accepted as real movement
            max_dist = MAX_DIST_CHANGE * deltaPosTime / 1000F;
            if (debug) {
                logGPSLoggerINFO("max_dist=" + String.valueOf(max_dist));
            }

            // For example, 5000 ms allows 0.5 km. On the first fix both sides are 0 and the check
            // passes.
            if (deltaDist <= max_dist) {

                // Counts only while active; in pause the fix still becomes the reference, but
                // nothing is counted.
                if (TarificationState() != GPSMeterTarificationState.None) {
                    synchronized (lockerCounters) {
                        allDist = allDist + deltaDist;

                        // A speed inside the range bills the distance as moving. The else branch
                        // covers speeds below MIN_SPEED and above MAX_SPEED, and both count as
                        // idle time.
                        if (speed >= MIN_SPEED && speed <= MAX_SPEED) {
                            if (debug) {
                                logGPSLoggerINFO("speed="
                                        + speed
                                        + ", MIN_SPEED="
                                        + MIN_SPEED
                                        + ", MAX_SPEED="
                                        + MAX_SPEED);
                            }

                            dist = dist + deltaDist;
                            timeMovePeriod = timeMovePeriod + deltaPosTime;
                        }
                        else {
                            idlePeriod = idlePeriod + deltaPosTime;
                            long oldStandFreeSum = standFreeSum;
                            // Free standing time grows only below MIN_SPEED and while allowance is
                            // left; above MAX_SPEED no free time is given.
                            if (speed < MIN_SPEED && standFreeSum < getActiveTarificator().MaxFreeStandTime * 1000) {

                                setStandFreeSum(standFreeSum + deltaPosTime);
                                // Distance is billed only if the free time actually grew, that is,
                                // the cap was not already reached.
                                if (standFreeSum - oldStandFreeSum > 0) {
                                    dist = dist + deltaDist;
                                }
                            }

                            // For example, with cap 180000, standFreeSum 175000 and deltaPosTime
                            // 10000, setStandFreeSum clamps 185000 to 180000, so allStandFreeSum
                            // grows by 5000.
                            allStandFreeSum += standFreeSum - oldStandFreeSum;
                            if (debug) {
                                logGPSLoggerINFO("standSum=" + String.valueOf(idlePeriod));
                            }
                        }

                        logCostData(false);
                    }
                }
            } else {
                // The rejected distance is not counted anywhere.
                logCritical("Резкое изменение позиции (км): " + String.valueOf(deltaDist));
            }
            setDataTripMInfo();
        }



    }

    /**
     * Always refreshes the clock and oldTS, so paused time is not added to allTimeTrip by the next
     * tick. From none it resets the counters and the reference fix; from pause it only resumes.
     */
    public void start(Date dateStart) {
        setServerNowTime();
        oldTS = getNowServer();

        if (getActiveState() != GPSMeterActiveState.active) {
            if (getActiveState() == GPSMeterActiveState.none) {
                synchronized (lockerCounters) {
                    idlePeriod = 0;

                    standFreeSum = 0;
                    allStandFreeSum = 0;
                    allTimeTrip = 0;
                    timeBadSignal = 0;
                    timeBadSignalTemp = 0;
                    timeStart = dateStart;
                    dist = 0;
                    allDist = 0;
                    setNullLocationOld();
                    // calcTripObj.start runs before MIN_SPEED is read from the active tarificator.
                    calcTripObj.start();
                    MIN_SPEED = getActiveTarificator().Min_speed.doubleValue();
                }
            }
            setActiveState(GPSMeterActiveState.active);
        }
    }

    public void start() {
        start(getNowServer());
    }

    /**
     * Pushes the current counters to CalcTripObj; failures are printed and do not stop fix or tick
     * processing.
     */
    protected void setDataTripMInfo() {
        if (getActiveState() == GPSMeterActiveState.active) {
            try {
                calcTripObj.setDataTrip(dist, getDistKoef(),
                        allDist, getAllDistKoef(), getIdlePeriod(), AllTimeTrip(), getAllStandFreeSum(),
                        getCurrentRouteNum(), timeMovePeriod);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected abstract void logCostData(boolean forceWrite);

    protected int orderidx;

    public Tarificator getActiveTarificator() {
        return calcTripObj.getActiveTarificator();
    }

    /**
     * If no valid fix ever arrived and billed distance is under 0.1 km, the whole trip is settled
     * as idle, with free standing time credited up to the cap and no lost-signal time. The active
     * tarificator is then fixed at the finish date.
     */
    public void finish(Date dateFinish) {


        if (isLocationOldNull() && dist < 0.1F
                ) {

            timeBadSignal = 0;
            timeBadSignalTemp = 0;

            idlePeriod = allTimeTrip;

            long oldStandFreeSum = standFreeSum;
            if (standFreeSum < getActiveTarificator().MaxFreeStandTime * 1000) {
                setStandFreeSum(allTimeTrip);
            }

            allStandFreeSum += standFreeSum - oldStandFreeSum;
        }
        timeFinish = dateFinish;


        calcTripObj.fixActiveTarificator(dateFinish);


        // From here on, fix and tick handling stop counting until start is called again.
        setActiveState(GPSMeterActiveState.none);
    }

    public void finish() {
        finish(getNowServer());
    }

    public void pause() {
        setActiveState(GPSMeterActiveState.pause);
    }

    protected abstract void logCritical(String message);

    /**
     * The base returns false, so getCostAllTripWDisc returns the plain cost unless a subclass
     * overrides this.
     */
    protected boolean canCalcCost() {
        return false;
    }

    public BigDecimal getCostAllTrip() {
        return calcTripObj.getCostAllTrip(canCalcCost());
    }

    protected abstract BigDecimal getCostAllTripSub(BigDecimal costValue);

    public BigDecimal getCostAllTripWDisc() {
        BigDecimal cost = getCostAllTrip();
        if (canCalcCost()) {
            cost = getCostAllTripSub(cost);
        }
        return cost;
    }

    /**
     * Only downgrades the signal; a good signal is set only by a valid fix in calcLocationChange.
     */
    protected void onGpsStatesChangedEvent() {

        if (!IsPositionValid()) {
            setGpsStateSignal(GPSStateSignal.BadSignal);
        }
    }

    /**
     * Clears the counters and the reference fix but keeps the active state, tariff, MIN_SPEED and
     * last point.
     */
    public void TaxometrToZero() {
        timeBadSignal = 0;
        timeBadSignalTemp = 0;

        idlePeriod = 0;
        standFreeSum = 0;
        allStandFreeSum = 0;
        allTimeTrip = 0;

        dist = 0;
        allDist = 0;
        timeMovePeriod = 0;

        setNullLocationOld();

    }

    public void setAllStandFreeSum(long value) {
        allStandFreeSum = value;
    }

    /**
     * A beep plays on any change to a nonzero value. The check comes before the cap, so a value
     * above the cap that differs from the stored one also beeps before it is clamped.
     */
    public void setStandFreeSum(long value) {
        if (value != standFreeSum) {

            standFreeSum = value;
            if (value !=0) playBeep();


        }

        // capped at the tariff's free standing time
        if (standFreeSum > getActiveTarificator().MaxFreeStandTime * 1000) {
            standFreeSum = getActiveTarificator().MaxFreeStandTime * 1000;
        }
    }


    public long getStandFreeSum() {
        return standFreeSum;
    }


    public long getAllStandFreeSum() {
        return allStandFreeSum;
    }

    public GPSMeterActiveState getActiveState() {
        return activeState;
    }

    public void setActiveState(GPSMeterActiveState activeState) {
        this.activeState = activeState;
    }

    protected abstract Date TimeNow();

    public void setTariffNoCalc(Tariff t) {
        calcTripObj.setTariffNoCalc(t);
    }

    /**
     * Stores the tariff without recalculation first, then lets CalcTripObj apply it.
     */
    public void setTariff(Tariff t) {
        setTariffNoCalc(t);
        calcTripObj.setTariff(t);
    }

    public Tariff getTariff() {
        return calcTripObj.getTariff();
    }

    public String getPackedTariff() {
        return Tariff.packTariff(calcTripObj.getTariff());
    }

    public BigDecimal getSummatariffgrid() {
        return summatariffgrid;
    }

    public long getTimeMovePeriod() {
        return timeMovePeriod;
    }

    public void setTimeMovePeriod(long timeMovePeriod) {
        this.timeMovePeriod = timeMovePeriod;
    }

    public void setOrderidx(int orderidx) {
        this.orderidx = orderidx;
    }

    public int getOrderidx() {
        return orderidx;
    }

    protected CalcTripObj calcTripObj = null;
    protected boolean tariffChanged = false;

    public boolean getTariffChanged() {
        return tariffChanged;
    }

    public void setTariffChanged(boolean tariffChanged) {
        this.tariffChanged = tariffChanged;
    }

    /**
     * Overwritten by the tariff value on the next start from none.
     */
    public void setMinSpeed(double min_speed) {
        this.MIN_SPEED = min_speed;
    }

    public GPSPointRecord getLastPoint() {
        return _lastPoint;
    }

    public void clearLastPoint() {
        this._lastPoint = null;
    }

    public CalcTripObj getCalcTripObj() {
        return calcTripObj;
    }

    protected int satelliteCount;

    public int getSatelliteCount() {
        return satelliteCount;
    }

    public void setSatelliteCount(int satelliteCount) {
        this.satelliteCount = satelliteCount;
    }

    public boolean getDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    protected abstract void logOnStandEvent();

    protected abstract void logOnChangeLoc(float aSpeed,
                                           double aLatitude,
                                           double aLongitude,
                                           long aTime,
                                           int aAccuracy);

    public abstract void logGPSLoggerINFOForce(String message);


    protected abstract void logGPSLoggerINFO(String message);

    protected abstract void playBeep();

    protected abstract void logDebugVerbose(String debugMessage);

}
