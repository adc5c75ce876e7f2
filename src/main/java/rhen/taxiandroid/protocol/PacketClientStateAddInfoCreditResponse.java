/*
 * Reply to the extra-info and account request, carrying the inherited message and success flag.
 */
package rhen.taxiandroid.protocol;

/**
 * Ответ на запрос "Доп.инфо/Лицевой счёт".
 */
public class PacketClientStateAddInfoCreditResponse extends AbstractPacketSimpleResponse
{
	@Override
	public String toString()
	{
		return "PacketClientStateAddInfoCreditResponse [message=" + message
				+ ", successful=" + successful + "]";
	}
}
