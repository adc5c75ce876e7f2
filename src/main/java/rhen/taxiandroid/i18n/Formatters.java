/*
 * Bundles ready-made formats: a decimal with up to two fraction digits, a percentage, a
 * payment-type label, a clock time in UTC and a currency formatter that LocalizationFactory
 * supplies for the given currency.
 */
package rhen.taxiandroid.i18n;

import java.text.ChoiceFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import lime.taxi.i18n.CurrenciesEnum;
import lime.taxi.i18n.ICurrencyFormatter;
import lime.taxi.i18n.LocalizationFactory;

public class Formatters {

	public final Format decFmt = new DecimalFormat("0.##");
	public final Format percFmt = new MessageFormat("{0,number,0.##}%");
	/**
	 * ChoiceFormat takes the label with the largest limit not above the number, so 1 and 1.5 give
	 * the second label, 2 and above give the third, and negatives give the first.
	 */
	public final Format paytFmt = new ChoiceFormat("0#Наличными|1#По договору|2#Банковской картой");
	public final Format timeFmt;
	public final ICurrencyFormatter currFmt;
	
	public Formatters(CurrenciesEnum currency) {
		SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss");
	    // The time zone is fixed at GMT+0, so a millisecond count such as 3723000 prints as
	    // 01:03:43 whatever the device zone is.
	    TimeZone tzUTC = TimeZone.getTimeZone("GMT+0");
	    fmt.setTimeZone(tzUTC);
	    this.timeFmt = fmt;
	    this.currFmt = LocalizationFactory.getLocalization().getCurrencyFormatter(currency);
	}
}
