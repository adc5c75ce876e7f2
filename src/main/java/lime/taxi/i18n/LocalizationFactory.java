/*
 * Formats money amounts for display. One shared Localization hands out formatters that print up to
 * two decimals, and only RUB gets the rouble suffix.
 */
package lime.taxi.i18n;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class LocalizationFactory {
	private static final Localization localization = new Localization();

	public static Localization getLocalization() {
		return localization;
	}

	public static class Localization {
		public ICurrencyFormatter getCurrencyFormatter(final CurrenciesEnum currency) {
			return new ICurrencyFormatter() {
				@Override
				public String format(BigDecimal amount) {
					return currency == CurrenciesEnum.RUB ? formatShort(amount) + " руб." : formatShort(amount);
				}

				@Override
				public String formatShort(BigDecimal amount) {
					// A null amount prints as 0, and the pattern drops trailing zeros, so 12.50
					// shows as 12.5. A new DecimalFormat is built per call, so no formatter
					// instance is shared.
					return new DecimalFormat("0.##").format(amount == null ? BigDecimal.ZERO : amount);
				}
			};
		}
	}
}
