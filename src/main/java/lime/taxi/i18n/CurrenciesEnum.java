package lime.taxi.i18n;

public enum CurrenciesEnum {
	UNKNOWN,
	RUB;

	/**
	 * The tariff's currency code; anything that is not a known code gives UNKNOWN.
	 */
	public static CurrenciesEnum getCurrencyByString(String currency) {
		for (CurrenciesEnum c : values()) {
			if (c != UNKNOWN && c.name().equalsIgnoreCase(currency == null ? "" : currency.trim()))
				return c;
		}
		return UNKNOWN;
	}
}
