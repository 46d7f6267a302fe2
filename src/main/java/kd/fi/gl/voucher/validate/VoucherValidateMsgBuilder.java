package kd.fi.gl.voucher.validate;

/**
 * Collects the error text of one voucher; null or empty text means no error and is ignored.
 */
public class VoucherValidateMsgBuilder {
	private final StringBuilder errorMsg = new StringBuilder();

	public void appendErrorMsg(String msg) {
		if (msg != null && !msg.isEmpty()) {
			errorMsg.append(msg);
		}
	}

	public StringBuilder getErrorMsg() {
		return errorMsg;
	}
}
