package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class GLUtil {

	private GLUtil() {
	}

	/**
	 * The periods of the org's book of this type still open for vouchers: the reopened periods and
	 * the book's current period.
	 */
	public static List<Long> getOpenPeriod(long orgId, long bookTypeId) {
		List<Long> periodIds = new ArrayList<>(4);
		for (DynamicObject row : QueryServiceHelper.query("gl_reopenperiod", "period",
				new QFilter[] { new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId) })) {
			periodIds.add(row.getLong("period"));
		}
		for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "curperiod",
				new QFilter[] { new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId) })) {
			periodIds.add(book.getLong("curperiod"));
		}
		return periodIds;
	}

	/**
	 * The account type codes (bd_accounttype.accounttype) of budget accounts.
	 */
	public static Collection<String> getBudgetTypes() {
		return Arrays.asList("9");
	}
}
