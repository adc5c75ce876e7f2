/*
 * Holds a client state report as a universal packet. readUniversalInternal fills the fields from a
 * MyHashMap under fixed string keys, with a default for each missing key, and
 * writeUniversalInternal puts the same fields back under the same keys. The nested OrderRecord
 * reads and writes itself into the same map with index 0, so its keys share the map with this
 * packet's own keys. subState and notSendEvent are set and read only through accessors and never
 * pass through the map.
 */
package rhen.taxiandroid.protocol;

public class PacketClientStateChangedRequest extends AbstractPacketUniversal {
    /**
     * Codes for the state field. They are plain ints, so a received state outside this set is
     * still stored as it is.
     */
    public static final int CLIENT_STATE_NO_SMENA = 1;
    public static final int CLIENT_STATE_BLOCK_PHOTO = 2;
    public static final int CLIENT_STATE_BLOCK_OTHER = 3;
    public static final int CLIENT_STATE_BLOCK_PHOTO_CONFIRM = 4;
    public static final int CLIENT_STATE_BLOCK_FINANCE = 5;
    public static final int CLIENT_STATE_ORDER = 6;
    public static final int CLIENT_STATE_ORDER_CANCEL = 11;
    public static final int CLIENT_STATE_ORDER_TAKEN = 12;
    public static final int CLIENT_STATE_ORDER_PRED_RESERVE_ASK = 13;
    public static final int CLIENT_STATE_ORDER_PRED_RESERVE_ASK_TAX = 131;
    public static final int CLIENT_STATE_ORDER_PRED_RESERVE_OK = 14;
    public static final int CLIENT_STATE_ORDER_PRED_RESERVE_NO = 15;
    public static final int CLIENT_STATE_ORDER_PRED_RESERVE_NO_TAX = 151;
    public static final int CLIENT_STATE_BLOCK_CARDPAYMENT = 16;
    public static final int CLIENT_STATE_ORDER_CONFIRM_SEND = 121;

    /**
     * CLIENT_STATE_OK is also the value read when the map has no state key.
     */
    public static final int CLIENT_STATE_OK = 0;
    public static final int CLIENT_STATE_UNKNOWN = -1;
    /**
     * Substate codes for subState. CLIENT_SUBSTATE_ORDER_CONFIRM and CLIENT_STATE_ORDER are both
     * 6, so a value must be checked against the constants of its own field.
     */
    public static final int CLIENT_SUBSTATE_ORDER_CONFIRM = 6;
    public static final int CLIENT_SUBSTATE_ORDER_INPLACE = 7;
    public static final int CLIENT_SUBSTATE_ORDER_TAXOMETER_START = 8;
    public static final int CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP = 9;

    private int state;
    private int subState;
    private int statePhotoOsmotr;
    private String message;
    private String information;
    
    /**
     * Created up front so that readUniversalInternal can call read on it. A null passed to
     * setOrderRecord would make both read and write throw NullPointerException.
     */
    OrderRecord orderRecord = new OrderRecord();
    
    /**
     * Travels under the map key "comment", not under its field name.
     */
    String jobComment;
    private boolean toSend;
    private boolean hasNotCompleteOrder;
    private double dynKoef;
    private int gradeDynKoef;
    private String notSendEvent;
    
    protected void readUniversalInternal(MyHashMap in_) {
    	// A map with none of these keys reads as state OK, empty strings, zero numbers and false
    	// flags.
    	state = in_.getInt("state", CLIENT_STATE_OK);
        message = in_.getString("message", "");
        information = in_.getString("information", "");
        statePhotoOsmotr = in_.getInt("statePhotoOsmotr",0);
        jobComment = in_.getString("comment", "");
        // Reads with index 0. The write side uses the same index, so the order fields make the
        // round trip.
        orderRecord.read(in_, 0);
        toSend = in_.getBool("toSend", false);
        hasNotCompleteOrder = in_.getBool("hasNCOrder", false);
        dynKoef = in_.getDouble("dynKoef", 0.00);
        gradeDynKoef = in_.getInt("gradeDynKoef", 0);
    }
    
    protected void writeUniversalInternal(MyHashMap out_) {
        // Keys must match readUniversalInternal one for one, because a renamed key on either side
        // falls back to its default when read.
        out_.putInt("state", state);
        out_.putString("message", message);
        out_.putString("information", information);
        out_.putInt("statePhotoOsmotr", statePhotoOsmotr);
        out_.putString("comment", jobComment);
        // Writes whatever OrderRecord is currently set, including one handed in through
        // setOrderRecord.
        orderRecord.write(out_, 0);
        out_.putBool("toSend", toSend);
        out_.putBool("hasNCOrder", hasNotCompleteOrder);
        out_.putDouble("dynKoef", dynKoef);
        out_.putInt("gradeDynKoef", gradeDynKoef);
    }
   
    /**
     * Leaves out message, information, jobComment and notSendEvent, and shows subState even though
     * subState is not written to the map.
     */
    public String toString() {
        return "PacketClientStateChangedRequest [state=" + state 
                    + ",subState=" + subState 
                    + ",statePhotoOsmotr=" + statePhotoOsmotr 
                    + ", orderRecord=" + orderRecord + ", toSend=" + toSend
                    + ", hasNCOrder=" + hasNotCompleteOrder
                    + ", dynKoef=" + dynKoef
                    + ", gradedynKoef=" + gradeDynKoef
                    + "]";
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    /**
     * Kept only in memory, because neither map hook touches subState.
     */
    public void setSubState(int subState) {
        this.subState = subState;
    }

    public int getSubState() {
        return subState;
    }

    /**
     * Like subState, this value stays local and is never put into the map.
     */
    public void setNotSendEvent(String notSendEvent) {
        this.notSendEvent = notSendEvent;
    }

    public String getNotSendEvent() {
        return notSendEvent;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setStatePhotoOsmotr(int statePhotoOsmotr) {
        this.statePhotoOsmotr = statePhotoOsmotr;
    }

    public int getStatePhotoOsmotr() {
        return statePhotoOsmotr;
    }

    public void setInformation(String information) {
        this.information = information;
    }

    public String getInformation() {
        return information;
    }
    
    public OrderRecord getOrderRecord() {
        return orderRecord;
    }

    /**
     * The given object is shared, not copied, and a later readUniversalInternal writes into it.
     */
    public void setOrderRecord(OrderRecord orderRecord) {
        this.orderRecord = orderRecord;
    }
    
    public String getJobComment() {
        return jobComment;
    }

    public void setJobComment(String jobComment) {
        this.jobComment = jobComment;
    }

	public boolean getToSend() {
		return toSend;
	}

	public void setToSend(boolean toSend) {
		this.toSend = toSend;
	}

	public boolean isHasNotCompleteOrder() {
		return hasNotCompleteOrder;
	}

	public void setHasNotCompleteOrder(boolean hasNotCompleteOrder) {
		this.hasNotCompleteOrder = hasNotCompleteOrder;
	}

    public double getDynKoef() {
        return dynKoef;
    }

    public void setDynKoef(double dynKoef) {
        this.dynKoef = dynKoef;
    }

    public int getGradeDynKoef() {
        return gradeDynKoef;
    }

    public void setGradeDynKoef(int gradeDynKoef) {
        this.gradeDynKoef = gradeDynKoef;
    }
}
