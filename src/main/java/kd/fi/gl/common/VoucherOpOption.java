package kd.fi.gl.common;

/**
 * Per-thread voucher operation flags, so concurrent requests do not see each other's values.
 */
public final class VoucherOpOption {
	private static final ThreadLocal<Boolean> EDIT_ACTION = ThreadLocal.withInitial(() -> Boolean.FALSE);

	private VoucherOpOption() {
	}

	public static void setEditAction(boolean editAction) {
		EDIT_ACTION.set(editAction);
	}

	public static boolean isEditAction() {
		return EDIT_ACTION.get();
	}
}
