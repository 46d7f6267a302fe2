/*
 * Mutable holder of the org, book type, account table and period of a balance carry-over. Only the
 * period is a Long, so it stays null when unset while the others default to 0.
 */
package kd.fi.gl.balancecarryover;

public class BalanceCarryOverParam {
	private long org;
	private long bookType;
	private long accountTable;
	private Long period;

	public long getOrg() {
		return org;
	}

	public void setOrg(long org) {
		this.org = org;
	}

	public long getBookType() {
		return bookType;
	}

	public void setBookType(long bookType) {
		this.bookType = bookType;
	}

	public long getAccountTable() {
		return accountTable;
	}

	public void setAccountTable(long accountTable) {
		this.accountTable = accountTable;
	}

	public Long getPeriod() {
		return period;
	}

	public void setPeriod(Long period) {
		this.period = period;
	}
}
