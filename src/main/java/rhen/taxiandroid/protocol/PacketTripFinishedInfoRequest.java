/*
 * Holds the totals of a finished trip and copies them to and from the universal key map. The
 * distance, cost and time figures are kept as the transmitted strings and are never parsed here.
 * The tariff and order ids are ints, and the start and end times are dates. A Vector of TripMInfo
 * entries is flattened as the count key TRIPMINFO_CNT followed by entries with numeric suffixes
 * from 1 up. TripMInfo's static read and write methods handle each entry, so both directions must
 * use the same suffixes.
 */
package rhen.taxiandroid.protocol;

import java.util.Date;
import java.util.Vector;

/**
 * Отправка терминалом на сервер данных о завершённой поездке
 *
 */
public class PacketTripFinishedInfoRequest extends AbstractPacketUniversal {
	private String _cost;

	private String _distance;

	private String _allDistance;

	private String _idlePeriod;

	private String _timeTrip;

	private int _tariffId;

	private String _tariffName;

	private int _orderId;

	private Date _startTime;

	private Date _endTime;

	private String _freeStand;

	/**
	 * Raw Vector whose elements must all be TripMInfo, because the writer and toString cast or
	 * pack them as such.
	 */
	private Vector _tripMInfoList; // список TripMinfo

	private String _costFix;

	private String _costTax;

	private String _timeMove;

	/**
	 * Считывание данных пакета
	 *
	 * @param content
	 *            входные данные пакета
	 */

	protected void readUniversalInternal(MyHashMap content) {
		// Missing numeric text fields read as "0" rather than null, so callers get a value even
		// from a sparse map.
		_cost = content.getString("cost", "0");

		_distance = content.getString("dist", "0");
		_allDistance = content.getString("allDist", "0");
		_idlePeriod = content.getString("idle", "0");
		_timeTrip = content.getString("timeTrip", "0");
		_tariffId = content.getInt("tariffid", 0);
		_tariffName = content.getString("tariffname", "");
		// A missing order id reads as -1.
		_orderId = content.getInt("orderid", -1);
		// Missing start or end times stay null, and so does a missing freestand.
		_startTime = content.getDateTime("start", null);
		_endTime = content.getDateTime("end", null);
		_freeStand = content.getString("freestand", null);

		// An absent count reads as 0, giving an empty Vector rather than null. Each read builds a
		// new Vector that replaces any earlier list.
		int cnt = content.getInt("TRIPMINFO_CNT", 0);
		_tripMInfoList = new Vector();
		// Suffixes run from "1" to cnt, matching the writer. For example, a count of 2 reads
		// entries "1" and "2".
		for (int i = 1; i <= cnt; i++) {
			_tripMInfoList.addElement(TripMInfo.readUniversalInternal(content, Integer.toString(i)));
		}
		_costFix = content.getString("costfix", "0");
		_costTax = content.getString("costtax", "0");
		_timeMove = content.getString("timemove", "0");

	}

	/**
	 * Запись данных пакета
	 *
	 * @param content
	 *            выходные данные пакета
	 */
	protected void writeUniversalInternal(MyHashMap content) {
		content.putString("cost", _cost);
		content.putString("dist", _distance);
		content.putString("allDist", _allDistance);
		content.putString("idle", _idlePeriod);
		content.putString("timeTrip", _timeTrip);
		content.putInt("tariffid", _tariffId);
		content.putString("tariffname", _tariffName);
		content.putInt("orderid", _orderId);
		content.putDateTime("start", _startTime);
		content.putDateTime("end", _endTime);
		content.putString("freestand", _freeStand);

		// The list must already be set, by a read or by setTripMInfo, because size() is called on
		// it here.
		content.putInt("TRIPMINFO_CNT", _tripMInfoList.size());
		for (int i = 1; i <= _tripMInfoList.size(); i++) {
			// The 1-based key suffix i maps to Vector index i - 1. An element that is not a
			// TripMInfo makes this cast throw ClassCastException.
			TripMInfo.writeUniversalInternal(content, Integer.toString(i), (TripMInfo) _tripMInfoList.elementAt(i - 1));
		}
		content.putString("costfix", _costFix);
		content.putString("costtax", _costTax);
		content.putString("timemove", _timeMove);

	}

	public String getCost() {
		return _cost;
	}

	public void setCost(String cost) {
		_cost = cost;
	}

	public String getDistance() {
		return _distance;
	}

	public void setDistance(String distance) {
		_distance = distance;
	}

	public String getAllDistance() {
		return _allDistance;
	}

	public void setAllDistance(String distance) {
		_allDistance = distance;
	}

	public String getIdlePeriod() {
		return _idlePeriod;
	}

	public void setIdlePeriod(String idlePeriod) {
		_idlePeriod = idlePeriod;
	}

	public String getTimeTrip() {
		return _timeTrip;
	}

	public void setTimeTrip(String timeTrip) {
		_timeTrip = timeTrip;
	}

	public int getTariffId() {
		return _tariffId;
	}

	public void setTariffId(int tariffId) {
		_tariffId = tariffId;
	}

	public String getTariffName() {
		return _tariffName;
	}

	public void setTariffName(String tariffName) {
		_tariffName = tariffName;
	}

	public int getOrderId() {
		return _orderId;
	}

	public void setOrderId(int orderId) {
		_orderId = orderId;
	}

	public Date getStartTime() {
		return _startTime;
	}

	public void setStartTime(Date startTime) {
		_startTime = startTime;
	}

	public Date getEndTime() {
		return _endTime;
	}

	public void setEndTime(Date endTime) {
		_endTime = endTime;
	}

	public String getFreeStand() {
		return _freeStand;
	}

	public void setFreeStand(String freeStand) {
		_freeStand = freeStand;
	}

	public Vector getTripMInfo() {
		return _tripMInfoList;
	}

	/**
	 * Stores the caller's Vector reference itself, so later changes to it show up in the packet.
	 */
	public void setTripMInfo(Vector tripMInfoL) {
		_tripMInfoList = tripMInfoL;
	}

	/**
	 * @return the _costFix
	 */
	public String get_costFix() {
		return _costFix;
	}

	/**
	 * @param _costFix
	 *            the _costFix to set
	 */
	public void set_costFix(String _costFix) {
		this._costFix = _costFix;
	}

	/**
	 * @return the _costTax
	 */
	public String get_costTax() {
		return _costTax;
	}

	/**
	 * @param _costTax
	 *            the _costTax to set
	 */
	public void set_costTax(String _costTax) {
		this._costTax = _costTax;
	}

	@Override
	public String toString() {
		// The list is rendered through TripMInfo.packTripMInfo rather than Vector's own text form.
		return "PacketTripFinishedInfoRequest [_allDistance=" + _allDistance + ", _cost=" + _cost + ", _costfix="
				+ _costFix + ", _costTax=" + _costTax + ", _distance=" + _distance + ", _endTime=" + _endTime
				+ ", _idlePeriod=" + _idlePeriod + ", _orderId=" + _orderId + ", _startTime=" + _startTime
				+ ", _tariffId=" + _tariffId + ", _tariffName=" + _tariffName + ", _timeTrip=" + _timeTrip
				+ ", _freeStand=" + _freeStand + ", _timeMove=" + _timeMove + ", _tripMInfoList="
				+ TripMInfo.packTripMInfo(_tripMInfoList) + "]";
	}

	/**
	 * @return the _timeMove
	 */
	public String get_TimeMove() {
		return _timeMove;
	}

	/**
	 * @param _timeMove
	 *            the _timeMove to set
	 */
	public void set_TimeMove(String _timeMove) {
		this._timeMove = _timeMove;
	}

}
