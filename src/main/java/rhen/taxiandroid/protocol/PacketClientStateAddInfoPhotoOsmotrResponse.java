package rhen.taxiandroid.protocol;

/**
 * Ответ на этот пакет: в тексте сообщение, содержащее результат работы фото-осмотра (успешно, не успешно...).
 */
public class PacketClientStateAddInfoPhotoOsmotrResponse extends AbstractPacketSimpleResponse
{
	@Override
	public String toString()
	{
		// Shows the inherited photo-inspection result message and its success flag.
		return "PacketClientStateAddInfoBaseRequest [message=" + message
				+ ", successful=" + successful + "]";
	}
}
