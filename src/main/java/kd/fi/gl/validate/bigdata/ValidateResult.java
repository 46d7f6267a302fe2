package kd.fi.gl.validate.bigdata;

/**
 * Outcome of one voucher check: passing while no error text is set.
 */
public class ValidateResult {
	private String errorMsg;

	public static ValidateResult create() {
		return new ValidateResult();
	}

	public ValidateResult setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
		return this;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
