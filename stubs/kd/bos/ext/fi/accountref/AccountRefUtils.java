// Stand-in for the platform's account-table reference helper: the account table of the org's book of that book type.
package kd.bos.ext.fi.accountref;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AccountRefUtils {

	public static Long getCurPeriodAccountTableId(Long orgId, Long bookTypeId, Long periodId) {
		DynamicObject book = BusinessDataServiceHelper.loadSingle("gl_accountbook", "accounttable",
				new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
		return book == null ? 0L : book.getLong("accounttable_id");
	}
}
