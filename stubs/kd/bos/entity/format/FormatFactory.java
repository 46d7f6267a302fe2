// Stand-in for the platform's formatter factory: currency amounts with grouping, symbol and the set precision.
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.Format;

public class FormatFactory {

	public static FormatFactory get(FormatTypes type) {
		return new FormatFactory();
	}

	public Format getFormat(FormatObject formatObject) {
		FormatObject.CurrencyFormat cf = formatObject.getCurrencyFormat();
		DecimalFormat format = new DecimalFormat("#,##0");
		format.setMinimumFractionDigits(cf.minimumFractionDigits);
		format.setMaximumFractionDigits(cf.minimumFractionDigits);
		format.setPositivePrefix(cf.currencySymbols);
		format.setNegativePrefix("-" + cf.currencySymbols);
		return format;
	}
}
