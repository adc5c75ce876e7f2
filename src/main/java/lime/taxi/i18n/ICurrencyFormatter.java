package lime.taxi.i18n;

import java.math.BigDecimal;

public interface ICurrencyFormatter {
	/** The amount with its currency. */
	String format(BigDecimal amount);

	/** The bare amount. */
	String formatShort(BigDecimal amount);
}
