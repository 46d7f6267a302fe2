/*
 * Holds one eagerly created instance, reachable only through get(), because the constructor is
 * private.
 */
package kd.fi.gl.voucher.validate;

public final class VoucherValidateMsgFormatter {
	private static final VoucherValidateMsgFormatter INSTANCE = new VoucherValidateMsgFormatter();

	private VoucherValidateMsgFormatter() {
	}

	public static VoucherValidateMsgFormatter get() {
		return INSTANCE;
	}
}
