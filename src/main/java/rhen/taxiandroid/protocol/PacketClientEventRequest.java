package rhen.taxiandroid.protocol;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Просто кинуть событие диспатчеру.
 *
 * передаётся событие (строка) + id заказа
 */
public class PacketClientEventRequest extends AbstractPacketUniversal
{
	// Заказ готов - таксист подтвердил отправить заказ диспетчеру
	public static final String DO_ORDERCONFIRM = "do_OrderConfirm";
    // Заказ доставлен
    public static final String DO_ORDERCONFIRMDELIVERED = "do_OrderConfirmDelivered";
	// Заказ отправлен
	public static final String DO_ORDERCONFIRMSEND = "do_OrderConfirmSend";
	// Заказ отказан
	public static final String DO_ORDERCANCEL = "do_OrderCancel";
	// Заказ восстановлен из отказанных (возвращается в работу)
	public static final String DO_ORDERRESTORE = "do_OrderRestore";
	// Взятие заказа
	public static final String DO_ORDERTAKE = "do_OrderTake";
	// Причина выхода от водителя
	public static final String DO_EXIT = "do_Exit";
	// Проверка заблокированности водителя
	public static final String DO_CHECKBLOCK = "do_CheckBlock";
    // Старт/стоп платного времени
    public static final String EVENT_TAXSTART = "event_TaxStart";
    public static final String EVENT_TAXSTOP = "event_TaxStop";
    // Прибытие
	public static final String EVENT_ARRIVED = "event_Arrived";
	// Подтверждение выполнения предварительного заказа
	public static final String DO_PREDVARCONFIRM = "do_PredvarConfirm";
	// Отмена предварительного заказа
	public static final String DO_PREDVARCANCEL = "do_PredvarCancel";
	// Исполнение предварительного заказа завершено успешно
	public static final String DO_PREDVARSUCCESS = "do_PredvarSuccess";
	// Таксист подтвердил выезд на предзаказ
	public static final String DO_PREDVARCONFIRMTAX = "do_PredvarConfirmTax";
	// Таксист отказался от предзаказа
	public static final String DO_PREDVARCANCELTAX = "do_PredvarCancelTax";
	// Исполнение предзаказа таксистом завершено успешно
	public static final String DO_PREDVARSUCCESSTAX = "do_PredvarSuccessTax";

	@Override
	protected void readUniversalInternal(MyHashMap content) 
	{
		// Absent keys read as "" and 0.
		event = content.getString("event", "");	
		orderid = content.getInt("orderid", 0); 
	}

	@Override
	protected void writeUniversalInternal(MyHashMap content) 
	{
		content.putString("event", event);	
		content.putInt("orderid", orderid);	
	}

	/**
	 * Binary form, separate from the map form: a UTF string, then an int. writeBinary must keep
	 * the same order.
	 */
	public void readBinary(DataInput in)
			throws IOException
	{
		event = in.readUTF();
		orderid = in.readInt();
	}

	/**
	 * DataOutput.writeUTF throws on a null event and on strings over 65535 encoded bytes.
	 */
	public void writeBinary(DataOutput out) throws IOException
	{
		out.writeUTF(event);
		out.writeInt(orderid);
	}

	/**
	 * Expected to hold one of the DO_ or EVENT_ constants above; nothing here checks that.
	 */
	private String event;

	public void setEvent(String _event)
	{
		this.event = _event;
	}
	public String getEvent()
	{
		return this.event;
	}

	/**
	 * readUniversalInternal leaves 0 when the key is absent.
	 */
	private int orderid; // id заказа
	public int getOrderid()
	{
		return orderid;
	}
	public void setOrderid(int orderid)
	{
		this.orderid = orderid;
	}

	@Override
	public String toString() 
	{
		return "PacketClientEventRequest{" + "event='" + event + '\'' + ", orderid=" + orderid + '}';
	}
}
