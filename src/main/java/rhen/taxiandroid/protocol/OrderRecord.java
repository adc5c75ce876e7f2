/*
 * Holds one taxi order as plain fields and converts it to and from a MyHashMap of named values.
 * read and write use the same key names, each suffixed with the order's index idx0, so several
 * orders can share one map, and a record written under an index reads back under that index. The
 * tariff goes through Tariff's own read and write helpers, and the intermediate addresses are
 * packed into one string by AddressRecord with a coder that leaves text unchanged. The remaining
 * methods are getters and setters, some of which replace null with a default.
 */
package rhen.taxiandroid.protocol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderRecord
{
    String from;
	String to;
	String fio;
	String comment;
	String phoneCat;
	String phone;
	Date endTime;
	/**
	 * Starts at -1, but read sets it to 0 when the key is absent, so -1 remains only on records
	 * that were never read.
	 */
	int waiting = -1;
	int distance;
	int idx;
	int idtariff;
	String namelogo;
	/**
	 * Kept non-null here: read defaults it to zero and setSummaTarifGrid turns null into zero.
	 */
	BigDecimal summaTarifGrid = BigDecimal.ZERO;
	Date finishOrderTime;
	String statusComplete;
	double latitude;
	double longitude;
	boolean takenreserve;
	boolean predvar;
	Date predvarEndTime; // время окончания действия предварительного заказа
	int color;
	String waitingList;
	int rating;
	int ratingCnt;
	boolean zagorodFrom;
	boolean zagorodTo;
	/**
	 * Like summaTarifGrid, both credit fields default to zero in read and turn null into zero in
	 * their setters.
	 */
	BigDecimal maxcredit = BigDecimal.ZERO;
	BigDecimal maxcredit_percent = BigDecimal.ZERO;
	boolean isbonustrip;
	public static final int PAYMENTTYPE_CASH = 0;	
	public static final int PAYMENTTYPE_DOG = 1;	
	public static final int PAYMENTTYPE_CARD = 2;	
	/**
	 * read defaults it to 0, equal to PAYMENTTYPE_CASH; setPaymenttype stores any int without
	 * checking it against the constants.
	 */
	int paymenttype;
	Tariff tariff; // Универсальный тариф
	
	/**
	 * Like startTime, priority is not part of read, write or toString.
	 */
	int priority; // приоритет поиска/ назначения заказа
	/**
	 * Not written by write, not read by read and left out of toString, so it only holds what
	 * setStartTime stored on this object.
	 */
	private Date startTime; // сюда вшиваем время подачи
	
	/**
	 * Replaced as a whole by read; may be empty, in which case firstAddress and lastAddressTo
	 * return null.
	 */
	List<AddressRecord> addressList = new ArrayList<AddressRecord>(); // промежуточные точки прибытия
	
	String fineInfo; // инфа о штрафах
	
	/**
	 * Fills every serialized field from content, building each key from a name and the index, so
	 * idx0 = 2 reads from2, to2 and so on. Absent keys fall back to defaults: idx and idtariff to
	 * -1, other numbers to zero, strings to empty, each date to the current time of the call, and
	 * waitingList to 1,3,5,7,9.
	 */
	void read(MyHashMap content, int idx0)
	{
		idx = content.getInt("idx" + idx0, -1);
		from = content.getString("from" + idx0, "");
		to = content.getString("to" + idx0, "");
		fio = content.getString("fio" + idx0, "");
		comment = content.getString("comment" + idx0, "");
		phoneCat = content.getString("phoneCat" + idx0, "");
		endTime = content.getDateTime("endTime" + idx0, new Date());
		waiting = content.getInt("waiting" + idx0, 0);
		idtariff = content.getInt("idtariff" + idx0, -1);
		distance = content.getInt("distance" + idx0, 0);
		namelogo = content.getString("namelogo" + idx0, "");
		summaTarifGrid = content.getBigDeciaml("summaTarifGrid" + idx0, BigDecimal.ZERO);
		finishOrderTime = content.getDateTime("finishOrderTime" + idx0, new Date());
		statusComplete = content.getString("statusComplete" + idx0, "");
		latitude = content.getDouble("latitude" + idx0, 0.0);
		longitude = content.getDouble("longitude" + idx0, 0.0);	
		takenreserve = content.getBool("takenreserve" + idx0, false);
		predvar = content.getBool("predvar" + idx0, false);
		predvarEndTime = content.getDateTime("predvarEndTime" + idx0, new Date());
		color = content.getInt("color" + idx0, 0);
		waitingList = content.getString("waitingList" + idx0, "1,3,5,7,9"); // раз в 2 минуты - плановый
		rating = content.getInt("rating" + idx0, 0);
		ratingCnt = content.getInt("ratingCnt" + idx0, 0);
		// поищем универсаьный тариф
		content.getString("tariff" + idx0, "");
		// The suffix is string concatenation, not addition: idx0 = 2 gives the suffix 21, not 3,
		// and write builds the same suffix so the two stay paired.
		tariff = Tariff.readUniversalInternal(content, idx0 + "1");
		zagorodFrom = content.getBool("zagorodfrom" + idx0, false);
		zagorodTo = content.getBool("zagorodto" + idx0, false);
		maxcredit = content.getBigDeciaml("maxcredit" + idx0, BigDecimal.ZERO);
		maxcredit_percent = content.getBigDeciaml("maxcredit_percent" + idx0, BigDecimal.ZERO);
		isbonustrip = content.getBool("isbonustrip" + idx0, false);
		paymenttype = content.getInt("paymenttype" + idx0, 0);
		phone = content.getString("phone" + idx0, "");
		String adrList = content.getString("adrtolist" + idx0, "");
		// Decodes the packed address string into a new list; DumpCoder returns each piece
		// unchanged.
		addressList = AddressRecord.parseFromStr(adrList, dumpCoder);
		
		fineInfo = content.getString("fineinfo" + idx0, "");
	}

	/**
	 * Mirrors read key for key, so a record written with index idx0 can be read back with the same
	 * index; startTime and priority are not stored.
	 */
	void write(MyHashMap content, int idx0)
	{
		content.putInt("idx" + idx0, idx);
		content.putString("from" + idx0, from);
		content.putString("to" + idx0, to);
		
		content.putString("fio" + idx0, fio);
		content.putString("comment" + idx0, comment);
		content.putString("phoneCat" + idx0, phoneCat);
		content.putDateTime("endTime" + idx0, endTime);
		content.putInt("waiting" + idx0, waiting);
		content.putInt("idtariff" + idx0, idtariff);
		content.putInt("distance" + idx0, distance);
		content.putString("namelogo" + idx0, namelogo);
		content.putBigDeciaml("summaTarifGrid" + idx0, summaTarifGrid);
		content.putDateTime("finishOrderTime" + idx0, finishOrderTime);
		content.putString("statusComplete" + idx0, statusComplete);
		content.putDouble("latitude" + idx0, latitude);
		content.putDouble("longitude" + idx0, longitude);
		content.putBool("takenreserve" + idx0, takenreserve);
		content.putBool("predvar" + idx0, predvar);
		content.putDateTime("predvarEndTime" + idx0, predvarEndTime);
		content.putInt("color" + idx0, color);
		content.putString("waitingList" + idx0, waitingList);
		content.putInt("rating" + idx0, rating);
		content.putInt("ratingCnt" + idx0, ratingCnt);
		// Same idx0 + "1" suffix as in read.
		Tariff.writeUniversalInternal(content, idx0 + "1", tariff);
		content.putBool("zagorodfrom" + idx0, zagorodFrom);
		content.putBool("zagorodto" + idx0, zagorodTo);
		content.putBigDeciaml("maxcredit" + idx0, maxcredit);
		content.putBigDeciaml("maxcredit_percent" + idx0, maxcredit_percent);
		content.putBool("isbonustrip" + idx0, isbonustrip);
		content.putInt("paymenttype" + idx0, paymenttype);
		content.putString("phone" + idx0, phone);
		// Packs the whole address list into one string stored under adrtolist.
		String s = AddressRecord.packToStr(addressList, dumpCoder);
		content.putString("adrtolist" + idx0, s);
		content.putString("fineinfo" + idx0, fineInfo);
	}
	
    /**
     * Resets from, to, fio, comment, phoneCat and phone to empty and endTime to null; every other
     * field keeps its value.
     */
    public void fill()
    {
        from = "";
        to = "";
        fio = "";
        comment = "";
        phoneCat = "";
        endTime = null;
        phone = "";
    }
    
    public String getFio()
    {
        return this.fio;
    }
    /**
     * Null is stored as an empty string, as in setFrom, setTo, setComment and setPhone;
     * setPhoneCat, by contrast, stores null unchanged.
     */
    public void setFio(String fio)
    {
        this.fio = fio;
        
        if (this.fio == null)
        {
            this.fio = "";
        }
    }
    public String getFrom()
    {
        return this.from;
    }
    public void setFrom(String from)
    {
        this.from = from;
        
        if (this.from == null)
        {
            this.from = "";
        }
    }

    public int getIdx()
    {
        return idx;
    }
    public void setIdx(int idx)
    {
        this.idx = idx;
    }
    public String getTo()
    {
        return to;
    }
    public void setTo(String to)
    {
        this.to = to;
        
        if (this.to == null)
        {
            this.to = "";
        }
    }

    public String getComment()
    {
        return comment;
    }
    public void setComment(String comment)
    {
        this.comment = comment;
        
        if (this.comment == null)
        {
            this.comment = "";
        }
    }


    public String getPhoneCat()
    {
        return phoneCat;
    }
    public void setPhoneCat(String phoneCat)
    {
        this.phoneCat = phoneCat; 
    }


    public Date getEndTime()
    {
        return endTime;
    }
	/**
	 * Pads a number to two characters by prefixing 00 and keeping the last two: 7 gives 007 then
	 * 07, 123 gives 00123 then 23, so values over 99 lose their leading digits.
	 */
	public static String normalize(int s)
	{
		String res = "00" + s;
		
		return res.substring(res.length() - 2);
	}


    public void setEndTime(Date endTime)
    {
        this.endTime = endTime; 
    }
    
    public int getWaiting()
    {
        return waiting; 
    }
	public void setWaiting(int ozhid)
	{
		this.waiting = ozhid;
	}
	public int getIdTariff()
	{
		return this.idtariff;
	}
	public void setIdTariff(int _idtariff)
	{
		this.idtariff = _idtariff;
	}

	//дистанция поездки
	public double getDistance()
	{
		// The stored int widens to double; setDistance takes an int, so the result never has a
		// fraction.
		return this.distance;
	}
	public void setDistance(int _distance)
	{
		this.distance = _distance;
	}

	//лого такси (выбранного водителем)
	public String getNameLogo()
	{
		return this.namelogo;
	}
	public void setNameLogo(String _namelogo)
	{
		this.namelogo = _namelogo;
	}

	//сумма путевки от тарифной сетки
	public BigDecimal getSummaTarifGrid()
	{
		return this.summaTarifGrid;
	}
	public void setSummaTarifGrid(BigDecimal _summaTarifGrid)
	{
		this.summaTarifGrid = _summaTarifGrid == null ? BigDecimal.ZERO : _summaTarifGrid;
	}

	//время окончания поездки
	public Date getFinishOrderTime()
	{
		// A null finish time yields the current time, a new Date on each call, while the field
		// itself stays null.
		return this.finishOrderTime == null ? new Date() : this.finishOrderTime;
	}
	public void setFinishOrderTime(Date _finishOrderTime)
	{
		this.finishOrderTime = _finishOrderTime;
	}

	//статус выполнения заказа (выполнен или нет)
	public String getStatusComplete()
	{
		return this.statusComplete;
	}
	public void setStatusComplete(String _statusComplete)
	{
		this.statusComplete = _statusComplete;
	}

	public double getLongitude()
	{
		return this.longitude;
	}
	public void setLongitude(double _longitude)
	{
		this.longitude = _longitude;
	}
	
	public double getLatitude()
	{
		return this.latitude;
	}
	public void setLatitude(double _latitude)
	{
		this.latitude = _latitude;
	}		

	public boolean getTakenreserve()
	{
		return this.takenreserve;
	}
	public void setTakenreserve(boolean _takenreserve)
	{
		this.takenreserve = _takenreserve;
	}
	
	public boolean getPredvar()
	{
		return this.predvar;
	}
	public void setPredvar(boolean _predvar)
	{
		this.predvar = _predvar;
	}
	
	public Date getPredvarEndTime()
	{
		return this.predvarEndTime;
	}
	public void setPredvarEndTime(Date _predvarEndTime)
	{
		this.predvarEndTime = _predvarEndTime;
	}
	
	public int getColor()
	{
		return this.color;
	}
	/**
	 * Swaps the lowest and third bytes of color, keeps the middle one and drops the top byte:
	 * 0x112233 gives r = 0x33, g = 0x2200, b = 0x110000, and the result 0x11 + 0x2200 + 0x330000 =
	 * 0x332211.
	 */
	public int getColorRGB()
	{
		int g = (color & 0x00FF00);
		int b = (color & 0xFF0000);
		int r = (color & 0x0000FF);
		return (b >>> 16) + g + (r << 16);
	}
	public void setColor(int _color)
	{
		this.color = _color;
	}

	public String getPhone()
	{
		return this.phone;
	}
	public void setPhone(String phone)
	{
		this.phone = phone;
		
        if (this.phone == null)
        {
            this.phone = "";
        }
	}

	@Override
	public String toString() {
		// Packs the tariff with Tariff.packTariff; addressList, fineInfo, priority and startTime
		// are not included.
		return "OrderRecord [comment=" + comment + ", distance=" + distance
				+ ", endTime=" + endTime + ", finishOrderTime="
				+ finishOrderTime + ", fio=" + fio + ", from=" + from
				+ ", tariff="
				+ Tariff.packTariff(tariff) 
				+ ", idx=" + idx
				+ ", namelogo=" + namelogo + ", phoneCat=" + phoneCat
				+ ", statusComplete=" + statusComplete + ", summaTarifGrid="
				+ summaTarifGrid + ", to=" + to + ", waiting=" + waiting
				+ ", latitude=" + latitude + ", longitude=" + longitude
				+ ", takenreserve=" + takenreserve + ", predvar=" + predvar
				+ ", predvarEndTime=" + predvarEndTime + ", color=" + color
				+ ", waitingList=" + waitingList 
				+ ", rating=" + rating 
				+ ", ratingCnt=" + ratingCnt 
				+ ", zagorodFrom=" + zagorodFrom
				+ ", zagorodTo=" + zagorodTo 
				+ ", maxcredit=" + maxcredit 
				+ ", maxcredit_percent=" + maxcredit_percent 
				+ ",isbonustrip=" + isbonustrip
				+ ",paymenttype=" + paymenttype
				+ ", phone=" + phone + "]";
	}

	public void setStartTime(Date date) 
	{
		startTime = date;
	}
	public Date getStartTime() 
	{
		return startTime;
	}

	public void setWaitingList(String _waitingList) 
	{
		waitingList = _waitingList;
	}
	public String getWaitingList() 
	{
		return waitingList;
	}

	public void setRating(int _rating) 
	{
		rating = _rating;
	}

	public int getRating() 
	{
		return rating;
	}

	public void setRatingCnt(int _ratingCnt) 
	{
		ratingCnt = _ratingCnt;
	}

	public int getRatingCnt() 
	{
		return ratingCnt;
	}

	// Установка универсального тарифа
	public void setTariff(Tariff t)
	{
		this.tariff = t;
	}
	public void setTariff(String tStr)
	{
		// Replaces the tariff with whatever Tariff.parseTariff makes of the string.
		this.tariff = Tariff.parseTariff(tStr);
	}
	
	public Tariff getTariff()
	{
		return this.tariff;
	}
	
	public void setPriority(int priority) 
	{
		this.priority = priority;
	}
	public int getPriority() 
	{
		return this.priority;
	}
	public void setZagorodFrom(boolean zagorodFrom) 
	{
		this.zagorodFrom = zagorodFrom;
	}
	public boolean getZagorodFrom() 
	{
		return this.zagorodFrom;
	}
	public void setZagorodTo(boolean zagorodTo) 
	{
		this.zagorodTo = zagorodTo;
	}
	public boolean getZagorodTo() 
	{
		return this.zagorodTo;
	}
	public BigDecimal getMaxcredit()
	{
		return this.maxcredit;
	}
	public void setMaxcredit(BigDecimal maxcredit)
	{
		this.maxcredit = maxcredit == null ? BigDecimal.ZERO : maxcredit;
	}
	public BigDecimal getMaxcredit_percent()
	{
		return this.maxcredit_percent;
	}
	public void setMaxcredit_percent(BigDecimal maxcredit_percent)
	{
		this.maxcredit_percent = maxcredit_percent == null ? BigDecimal.ZERO : maxcredit_percent;
	}
	public void setIsbonustrip(boolean b)
	{
		this.isbonustrip = b;
	}
	public boolean getIsbonustrip()
	{
		return this.isbonustrip;
	}
	public void setPaymenttype(int paymenttype)
	{
		this.paymenttype = paymenttype;
	}
	public int getPaymenttype()
	{
		return this.paymenttype;
	}

	public List<AddressRecord> getAddressList() 
	{
		// Returns the list itself, so changes made by the caller change this record.
		return addressList;
	}
	public void setAddressList(List<AddressRecord> addressList) 
	{
		// Stores the given list without copying; firstAddress and lastAddressTo need it to be
		// non-null.
		this.addressList = addressList;
	}
	public AddressRecord firstAddress() 
	{
		// Null on an empty list instead of an exception; with one address, firstAddress and
		// lastAddressTo return the same record.
		return addressList.size() > 0 ? addressList.get(0) : null;
	}
	public AddressRecord lastAddressTo() 
	{
		return addressList.size() > 0 ? addressList.get(addressList.size() - 1) : null;
	}

	public String getFineInfo() 
	{
		return fineInfo;
	}
	public void setFineInfo(String fineInfo) 
	{
		this.fineInfo = fineInfo;
	}

	/**
	 * Identity coder handed to AddressRecord, so address strings are packed and unpacked without
	 * any encoding.
	 */
	static private class DumpCoder implements AddressRecord.ICoder
	{
	   @Override
	   public String encode(String in) { return in; }
	   @Override
	   public String decode(String in) { return in; }
	}
	
	/**
	 * Instance field initializers finish before any method can run, so read and write find it set.
	 */
	private DumpCoder dumpCoder = new DumpCoder(); 
}
