// Stand-in for the base-data module's parameter reader: global boolean parameters from gl_param.
package kd.fi.bd.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillParamUtil {
	public static boolean getBooleanValue(String appId, String paramKey, boolean defaultValue) {
		QFilter filter = new QFilter("key", "=", paramKey).and(new QFilter("org", "=", 0L));
		DynamicObject param = BusinessDataServiceHelper.loadSingle("gl_param", "value", filter.toArray());
		return param == null ? defaultValue : param.getBoolean("value");
	}
}
