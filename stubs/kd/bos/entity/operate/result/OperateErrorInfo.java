// Stand-in for the platform's operation error: message, level and the data entity's pk.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
	private String message;
	private String title;
	private ErrorLevel level;
	private final Object pkValue;

	public OperateErrorInfo(String message, ErrorLevel level, Object pkValue) {
		this.message = message;
		this.level = level;
		this.pkValue = pkValue;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ErrorLevel getLevel() {
		return level;
	}

	public void setLevel(ErrorLevel level) {
		this.level = level;
	}

	public Object getPkValue() {
		return pkValue;
	}
}
