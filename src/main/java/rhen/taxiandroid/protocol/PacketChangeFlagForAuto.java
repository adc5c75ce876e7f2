/*
 * Carries one boolean flag and a number that picks which flag it sets, stored in the universal map
 * under the keys mofa and flagtype.
 */
package rhen.taxiandroid.protocol;

/**
 * Изменить признак что это "забил на автопоиск"
 *
 * передаётся true/false
 */
public class PacketChangeFlagForAuto extends AbstractPacketUniversal
{
	@Override
	protected void readUniversalInternal(MyHashMap content) 
	{
		// A missing flag reads as false and a missing type as FLAGTYPE_MEETORDER, matching the
		// field defaults.
		flagvalue = content.getBool(FLAGVALUE, false);	
		flagtype = content.getInt(FLAGTYPE, FLAGTYPE_MEETORDER);	
	}

	@Override
	protected void writeUniversalInternal(MyHashMap content) 
	{
		content.putBool(FLAGVALUE, flagvalue);	
		content.putInt(FLAGTYPE, flagtype);	
	}

	private static final String FLAGVALUE = "mofa";
	private boolean flagvalue = false;

	public boolean isFlagvalue()
	{
		return this.flagvalue;
	}
	public void setFlagvalue(boolean f)
	{
		this.flagvalue = f;
	}
	
	// В какой флаг кладём
	private static final String FLAGTYPE = "flagtype";
	public static final int FLAGTYPE_MEETORDER = 0; // "Я встречаю заказ"
	public static final int FLAGTYPE_PREDVARPREDLAG = 1; // "Предзаказ мне точно нужен"
	
	private int flagtype = FLAGTYPE_MEETORDER;
	public int getFlagtype()
	{
		return this.flagtype;
	}
	/**
	 * Any int is stored; only 0 and 1 have named constants.
	 */
	public void setFlagtype(int f)
	{
		this.flagtype = f;
	}
	
	@Override
	public String toString() 
	{
		return "PacketChangeFlagForAuto{" + "flagvalue=" + flagvalue + ",flagtype=" + flagtype + '}';
	}	
}
