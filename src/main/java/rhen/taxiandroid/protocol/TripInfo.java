/*
 * Holds the figures of one trip in final fields: cost parts, distances, durations, start and end
 * dates, and order and tariff identifiers. The constructor receives the TripMInfo list as packed
 * text and keeps it parsed by TripMInfo.parseTripMInfo; getTripMListS packs it back into text.
 */
package rhen.taxiandroid.protocol;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

public class TripInfo {
    private final BigDecimal cost;
    private final double distance;
    private final double allDistance;
    private final long idlePeriod;
    private final long timeTrip;
    private final Date startTime;
    private final Date endTime;
    private final int orderId;
    private final long freeStand;
    private final String tariffName;
    private final int tariffIdx;
    private final java.util.Vector tripMList;
    private final BigDecimal cost_fix;
    private final BigDecimal cost_tax;
    private final long timeMove;


    /**
     * A null cost, cost_fix or cost_tax becomes ZERO, while dates and tariffName are stored as
     * given and may be null. Watch the argument order: tariffName and the tariff index come after
     * cost_tax, unlike the field order.
     */
    public TripInfo(BigDecimal cost, double distance, double allDistance, long idlePeriod,
                    long timeTrip, Date startTime, Date endTime, int order_id, long freestand, String tripMList, BigDecimal cost_fix, BigDecimal cost_tax, String tariffName, int TariffIdx, long timeMove) {
        this.cost = cost==null ? BigDecimal.ZERO : cost;
        this.distance = distance;
        this.allDistance = allDistance;
        this.idlePeriod = idlePeriod;
        this.timeTrip = timeTrip;
        this.startTime = startTime;
        this.endTime = endTime;
        this.orderId = order_id;
        this.freeStand=freestand;
        this.tariffName = tariffName;
        this.tariffIdx = TariffIdx;
        this.tripMList=TripMInfo.parseTripMInfo(tripMList);
        this.cost_fix=cost_fix==null ? BigDecimal.ZERO : cost_fix;
        this.cost_tax=cost_tax==null ? BigDecimal.ZERO : cost_tax;
        this.timeMove=timeMove;
    }

    public int getOrderId() {
        return orderId;
    }

    public BigDecimal getCost() {
        return cost;
    }

    public double getDistance() {
        return distance;
    }

    public double getAllDistance() {
        return allDistance;
    }

    public long getIdlePeriod() {
        return idlePeriod;
    }

    public long getTimeTrip() {
        return timeTrip;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public long getFreeStand() {
        return freeStand;
    }

    /**
     * Returns the stored Vector itself, so changes the caller makes to it show up in later
     * getTripMListS output.
     */
    public Vector getTripMList() {
        return tripMList;
    }

    /**
     * The list is packed again on each call rather than kept as the text given to the constructor.
     */
    public String getTripMListS() {
        return TripMInfo.packTripMInfo(tripMList);
    }

    public BigDecimal getCost_fix() {
        return cost_fix;
    }

    public BigDecimal getCost_tax() {
        return cost_tax;
    }

    public int getTariffIdx() {
        return tariffIdx;
    }

    public String getTariffName() {
        return tariffName;
    }

    public long getTimeMove() {
        return timeMove;
    }

}
