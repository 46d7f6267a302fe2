// Stand-in for the platform's unchecked exception carrying an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final ErrorCode errorCode;

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(errorCode.getMessage(), cause);
		this.errorCode = errorCode;
	}

	public KDException(ErrorCode errorCode, Object... args) {
		this(null, errorCode, args);
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
