// Stand-in for the platform's base-data service: base data is visible to its use org, or to all when it has none.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

	public static QFilter getBaseDataFilter(String entityName, Long orgId) {
		return new QFilter("useorg", "=", orgId).or(new QFilter("useorg", "is null", null));
	}
}
