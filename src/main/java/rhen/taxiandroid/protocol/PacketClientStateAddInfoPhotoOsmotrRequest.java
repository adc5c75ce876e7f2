package rhen.taxiandroid.protocol;

/**
 * Таксист нажал на кнопку "Доп.инфо/Пройти фото-осмотр".
 */
public class PacketClientStateAddInfoPhotoOsmotrRequest extends AbstractPacketSimple
{
	// Этот пакет - просигналить
	@Override
	public String toString()
	{
		// Carries no fields, so the fixed class name is all there is.
		return "PacketClientStateAddInfoPhotoOsmotrRequest";
	}
}
