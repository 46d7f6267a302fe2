package kd.fi.gl.constant;

public final class GLField {

	private GLField() {
	}

	/**
	 * The id property of a reference, e.g. "period" gives "period_id".
	 */
	public static String id_(String field) {
		return field + "_id";
	}

	/**
	 * The id path through a reference, e.g. "period" gives "period.id".
	 */
	public static String id(String field) {
		return field + ".id";
	}
}
