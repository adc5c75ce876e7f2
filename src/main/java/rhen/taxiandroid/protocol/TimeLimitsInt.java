/*
 * One indexed interval between two dates, with an inclusive membership test.
 */
package rhen.taxiandroid.protocol;

import java.util.Date;

public class TimeLimitsInt {
    int idx;
    Date timeBegin;
    Date timeEnd;
    public TimeLimitsInt(int idx, Date timeBegin, Date timeEnd) {
        this.idx=idx;
        this.timeBegin = timeBegin;
        this.timeEnd = timeEnd; 
    }
    public int getIdx() {
        return idx;
    }
    public Date getTimeBegin() {
        return timeBegin;
    }
    public Date getTimeEnd() {
        return timeEnd;
    }
    
    /**
     * Compares milliseconds, so d equal to either bound counts as inside; a null d or bound
     * throws.
     */
    public boolean getIsBetween(Date d) {
        return (d.getTime() >= timeBegin.getTime() && d.getTime() <= timeEnd.getTime());
    }

}
