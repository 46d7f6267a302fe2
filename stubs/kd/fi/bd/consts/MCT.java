// Stand-in for the base-data module's amount-kind names used in multi-local-currency columns.
package kd.fi.bd.consts;

public class MCT {
	public static final String BEGIN_DEBIT = "begindebit";
	public static final String BEGIN_CREDIT = "begincredit";
	public static final String YEAR_DEBIT = "yeardebit";
	public static final String YEAR_CREDIT = "yearcredit";
}
