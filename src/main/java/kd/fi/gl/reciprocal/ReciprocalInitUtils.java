package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.interfaces.service.IAccountReciVersionService;
import kd.fi.bd.vo.AccCheckAccountInfo;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * 往来科目结束初始化: turns the reciprocal init rows (gl_initacccurrent) of an account's version group into open
 * reciprocal records (gl_acccurrent) of the end-init period, linked back through reciprocalrecord.
 */
public final class ReciprocalInitUtils {

	private ReciprocalInitUtils() {
	}

	/** The period's balance carry-over vouchers (sourcetype "c") with an entry on the account's master: billno, ispost. */
	public static DataSet queryCarryOverVch(AccountBookInfo book, DynamicObject account, List<AssistFilterEntry> assistFilters,
			Long periodId, Long[] currencyIds, Map<String, String> flexfield2entryId, List<String> treeAssists) {
		QFilter[] filters = { new QFilter("org", "=", book.getOrgId()), new QFilter("booktype", "=", book.getBookTypeId()),
				new QFilter("period", "=", periodId), new QFilter("sourcetype", "=", "c"),
				new QFilter("entries.account.masterid", "=", account.getLong("masterid")) };
		return QueryServiceHelper.queryDataSet(ReciprocalInitUtils.class.getName(), "gl_voucher", "billno,ispost", filters, null);
	}

	/** Opens records for the account's own init rows that have none yet. */
	public static void handleRecordAddNewByInit(AccountBookInfo book, QFilter orgFilter, QFilter bookTypeFilter,
			DynamicObject account, Long accountTableId, DynamicObject period) {
		toRecords(period.getLong("id"), orgFilter, bookTypeFilter, new QFilter("account", "=", account.getLong("id")),
				new QFilter("reciprocalrecord", "=", 0L));
	}

	/** After an earlier end-init of the group, refreshes the records its init rows link to. */
	public static void handleRecordUpdateByInit(AccountBookInfo book, DynamicObject account, DynamicObject reciprocalInitState,
			DynamicObject period) {
		if (reciprocalInitState != null) {
			IAccountReciVersionService versionService = BDGLServiceFactory.getService(IAccountReciVersionService.class);
			toRecords(period.getLong("id"), new QFilter("org", "=", book.getOrgId()), new QFilter("booktype", "=", book.getBookTypeId()),
					new QFilter("account", "in", versionService.queryCurrOrgAccCheckIdsById(book.getOrgId(), account.getLong("id"))),
					new QFilter("reciprocalrecord", "!=", 0L));
		}
	}

	/** Opens records for the init rows still without one, i.e. those stored under the group's other account versions. */
	public static void batchSaveReciprocalRecordsEndInitNew(AccountBookInfo book, Long endInitPeriodId,
			AccCheckAccountInfo versionGroup, DynamicObject reciprocalInitState) {
		toRecords(endInitPeriodId, new QFilter("org", "=", book.getOrgId()), new QFilter("booktype", "=", book.getBookTypeId()),
				new QFilter("account", "in", versionGroup.getAccountIds()), new QFilter("reciprocalrecord", "=", 0L));
	}

	// Each matching init row gets a new open record or its linked one refreshed; written-off records stay as they are.
	private static void toRecords(long periodId, QFilter... filters) {
		List<DynamicObject> rows = new ArrayList<>();
		List<DynamicObject> records = new ArrayList<>();
		for (DynamicObject row : BusinessDataServiceHelper.load("gl_initacccurrent",
				"id,org,booktype,account,currency,assgrp,bizdate,amountfor,amountlocal,reciprocalrecord", filters)) {
			DynamicObject record = row.getDynamicObject("reciprocalrecord");
			if (record == null) {
				record = BusinessDataServiceHelper.newDynamicObject("gl_acccurrent");
			} else if ("1".equals(record.getString("status")) || "2".equals(record.getString("status"))) {
				continue;
			}
			record.set("org", row.getLong("org_id"));
			record.set("booktype", row.getLong("booktype_id"));
			record.set("account", row.getLong("account.masterid"));
			record.set("entrydc", row.getString("account.dc"));
			record.set("currency", row.getLong("currency_id"));
			record.set("assgrp", row.getLong("assgrp_id"));
			record.set("period", periodId);
			record.set("bookeddate", row.getDate("bizdate"));
			record.set("bizdate", row.getDate("bizdate"));
			record.set("voucherid", 0L);
			record.set("amountfor", row.getBigDecimal("amountfor"));
			record.set("amountlocal", row.getBigDecimal("amountlocal"));
			record.set("unverifyamountfor", row.getBigDecimal("amountfor"));
			record.set("unverifyamountlocal", row.getBigDecimal("amountlocal"));
			record.set("status", "0");
			rows.add(row);
			records.add(record);
		}
		SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).set("reciprocalrecord", records.get(i));
		}
		SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
	}
}
