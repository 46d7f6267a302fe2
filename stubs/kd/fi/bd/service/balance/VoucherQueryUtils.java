// Stand-in for the base-data module's voucher query: a query on gl_voucher.
package kd.fi.bd.service.balance;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VoucherQueryUtils {
	public static DataSet queryDataSet(String selectFields, QFilter[] filters, String orderBy, int top) {
		return QueryServiceHelper.queryDataSet("VoucherQueryUtils", "gl_voucher", selectFields, filters, orderBy, top);
	}
}
