// Stand-in for the platform's user format settings: only the currency format is kept.
package kd.bos.entity.format;

public class FormatObject {
	private final CurrencyFormat currencyFormat = new CurrencyFormat();

	public CurrencyFormat getCurrencyFormat() {
		return currencyFormat;
	}

	public static class CurrencyFormat {
		int minimumFractionDigits = 2;
		String currencySymbols = "";

		public void setMinimumFractionDigits(int minimumFractionDigits) {
			this.minimumFractionDigits = minimumFractionDigits;
		}

		public void setCurrencySymbols(String currencySymbols) {
			this.currencySymbols = currencySymbols == null ? "" : currencySymbols;
		}
	}
}
