package rhen.taxiandroid.protocol;

/**
 * Carries a single version string under key "version"; a missing key reads as an empty string.
 */
public class PacketVersionInfoRequest extends AbstractPacketUniversal {
	private String _version;

	/**
	 * Считывание данных пакета
	 * 
	 * @param content
	 *            входные данные пакета
	 */

	protected void readUniversalInternal(MyHashMap content) {
		_version = content.getString("version", "");
	}

	/**
	 * Запись данных пакета
	 * 
	 * @param content
	 *            выходные данные пакета
	 */
	protected void writeUniversalInternal(MyHashMap content) {
		content.putString("version", _version);
	}

	public String getVersion() {
		return _version;
	}

	public void setVersion(String version) {
		_version = version;
	}

	public String toString() {
		return "PacketVersionInfoRequest [_version=" + _version + "]";
	}

}
