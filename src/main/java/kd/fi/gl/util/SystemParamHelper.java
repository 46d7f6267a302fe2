/*
 * Looks up boolean settings stored as gl_param rows, one query for each org tried.
 */
package kd.fi.gl.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class SystemParamHelper {

	private SystemParamHelper() {
	}

	/** The org's gl_param value of key, else the global one (org 0), else defaultValue. */
	public static boolean getBooleanParam(String key, long orgId, boolean defaultValue) {
		// The org is tried first so that its own row takes precedence over the global one; when
		// orgId is 0, the same query runs twice.
		for (long org : new long[] {orgId, 0L}) {
			DynamicObjectCollection params = QueryServiceHelper.query("gl_param", "value",
				new QFilter[] {new QFilter("key", QCP.equals, key), new QFilter("org", QCP.equals, org)});
			if (!params.isEmpty()) {
				// When several rows match, only the first is read.
				return params.get(0).getBoolean("value");
			}
		}
		return defaultValue;
	}
}
