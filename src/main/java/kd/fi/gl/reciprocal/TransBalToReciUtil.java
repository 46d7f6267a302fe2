/*
 * Builds maps through sum, keyed by currency and a sorted map of the account's check dimensions,
 * that hold foreign and local sums. compareBalanceWithReciprocal sums the init rows and the signed
 * opening balance, then reports each key whose sides differ. transBalanceToReciprocalAndSave turns
 * each non-zero balance key into a new init row and saves them through the save operation. The
 * shared filters match every version of the account through its master id.
 */
package kd.fi.gl.reciprocal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;

/** Moves GL balances into reciprocal init rows and checks that the two agree. Keys: [currency id, {flexfield: value}]. */
public class TransBalToReciUtil {

	/** "" when the account's reciprocal init rows match its opening balance of the period, else the differing groups. */
	public String compareBalanceWithReciprocal(DynamicObject account, Long periodId, AccountBookInfo book) {
		// Only these dimensions enter the keys, so rows that differ only in other dimensions sum
		// together.
		Set<String> flexFields = BalanceCarryOverUtils.getAccheckFlexFields(Collections.singleton(account));
		// Init rows are summed as stored, with no period or currency condition.
		Map<List<Object>, BigDecimal[]> reci = sum("gl_initacccurrent", "amountfor", "amountlocal",
				filters(account, book, null), flexFields, null, BigDecimal.ONE);
		Map<List<Object>, BigDecimal[]> bal = balance(account, periodId, book, flexFields, null, null);
		// The union of both key sets, with balance keys first. A key missing on one side counts as
		// zero, so init 100/700 with no balance reports 100/700 against 0/0.
		Set<List<Object>> keys = new LinkedHashSet<>(bal.keySet());
		keys.addAll(reci.keySet());
		BigDecimal[] none = {BigDecimal.ZERO, BigDecimal.ZERO};
		List<String> diffs = new ArrayList<>();
		for (List<Object> key : keys) {
			BigDecimal[] r = reci.getOrDefault(key, none);
			BigDecimal[] b = bal.getOrDefault(key, none);
			// compareTo ignores scale, so 100.0 and 100.00 count as equal.
			if (r[0].compareTo(b[0]) != 0 || r[1].compareTo(b[1]) != 0) {
				diffs.add(String.format(ResManager.loadKDString("%1$s：往来%2$s/%3$s，余额%4$s/%5$s", "TransBalToReciUtil_1", "fi-gl-opplugin"),
						label(key), r[0], r[1], b[0], b[1]));
			}
		}
		return diffs.isEmpty() ? "" : String.format(ResManager.loadKDString("科目%1$s的往来初始化数据与科目余额不一致（原币/本位币）：%2$s。",
				"TransBalToReciUtil_0", "fi-gl-opplugin"), account.getString("number"), String.join("；", diffs));
	}

	/** Rebuilds the account's init rows from its balance of the period; the save errors come back, empty when all saved. */
	public StringBuilder transBalanceToReciprocalAndSave(DynamicObject account, List<AssistFilterEntry> assistFilters, Long periodId,
			Long[] currencyIds, AccountBookInfo book) {
		// masterid and dc come from the cached bd_accountview copy, not from the object passed in.
		DynamicObject fullAccount = BusinessDataServiceHelper.loadSingleFromCache(account.getLong("id"), "bd_accountview");
		Set<String> flexFields = BalanceCarryOverUtils.getAccheckFlexFields(Collections.singleton(fullAccount));
		// One day before the period begins, so a period that starts on the first of a month dates
		// its rows on the last day of the month before.
		Date bizDate = DateUtils.addDays(PeriodUtil.getPeriod(periodId, "begindate").getDate("begindate"), -1);
		List<DynamicObject> inits = new ArrayList<>();
		balance(fullAccount, periodId, book, flexFields, assistFilters, currencyIds).forEach((key, amounts) -> {
			// A key is kept when either amount is non-zero.
			if (amounts[0].signum() != 0 || amounts[1].signum() != 0) {
				DynamicObject init = BusinessDataServiceHelper.newDynamicObject("gl_initacccurrent");
				init.set("org", book.getOrgId());
				init.set("booktype", book.getBookTypeId());
				init.set("accounttable", book.getAccountTableId());
				init.set("account", fullAccount.getLong("id"));
				init.set("currency", key.get(0));
				// Finds or creates the group holding exactly these values; a key with no
				// dimensions gets null.
				init.set("assgrp", ReciprocalUtils.rebuildAssgrpId((Map<String, Object>) key.get(1)));
				init.set("amountfor", amounts[0]);
				init.set("amountlocal", amounts[1]);
				init.set("bizdate", bizDate);
				inits.add(init);
			}
		});
		StringBuilder errors = new StringBuilder();
		// Nothing is saved, and the builder stays empty, when every key is zero.
		if (!inits.isEmpty()) {
			// Saving through the operation runs the entity's save checks; the error messages are
			// joined with "；".
			OperationResult result = OperationServiceHelper.executeOperate("save", "gl_initacccurrent", inits.toArray(new DynamicObject[0]), OperateOption.create());
			result.getAllErrorInfo().forEach(e -> errors.append(errors.length() > 0 ? "；" : "").append(e.getMessage()));
		}
		return errors;
	}

	/** Opening balance of the period, signed by the account direction. */
	private Map<List<Object>, BigDecimal[]> balance(DynamicObject account, Long periodId, AccountBookInfo book, Set<String> flexFields,
			List<AssistFilterEntry> assistFilters, Long[] currencyIds) {
		// filters returns three elements, so the copy has one null slot that the period condition
		// fills.
		QFilter[] filters = Arrays.copyOf(filters(account, book, currencyIds), 4);
		filters[3] = new QFilter("period", "=", periodId);
		// Each begin amount is multiplied by the account's dc, so with dc -1 a beginfor of -500
		// sums as 500.
		return sum("gl_balance", "beginfor", "beginlocal", filters, flexFields, assistFilters, BigDecimal.valueOf(account.getLong("dc")));
	}

	private QFilter[] filters(DynamicObject account, AccountBookInfo book, Long[] currencyIds) {
		QFilter accountFilter = new QFilter("account.masterid", "=", account.getLong("masterid"));
		if (currencyIds != null) {
			// Joined to the account condition instead of added as an element, which keeps the
			// array at the three slots balance expects.
			accountFilter.and(new QFilter("currency", "in", Arrays.asList(currencyIds)));
		}
		return new QFilter[]{new QFilter("org", "=", book.getOrgId()), new QFilter("booktype", "=", book.getBookTypeId()), accountFilter};
	}

	private Map<List<Object>, BigDecimal[]> sum(String entity, String forField, String localField, QFilter[] filters, Set<String> flexFields,
			List<AssistFilterEntry> assistFilters, BigDecimal sign) {
		Map<List<Object>, BigDecimal[]> sums = new LinkedHashMap<>();
		String select = "currency, assgrp.value assval, " + forField + " amtfor, " + localField + " amtlocal";
		try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), entity, select, filters, null)) {
			for (Row row : ds) {
				String json = row.getString("assval");
				// A row without a dimension group parses as an empty map.
				Map<String, Object> values = SerializationUtils.fromJsonString(json == null ? "{}" : json, Map.class);
				// TreeMap keeps the dimensions sorted by flex field, so labels list them in a
				// fixed order.
				Map<String, Object> dims = new TreeMap<>();
				for (String flexField : flexFields) {
					// Null values are dropped, so a null value counts the same as an absent one.
					if (values.get(flexField) != null) {
						dims.put(flexField, values.get(flexField));
					}
				}
				// Each filter passes when it has no values or when one of them equals the row's
				// value as text, so 7 matches a stored 7 whatever its numeric type. A field
				// outside the check dimensions is compared as "null".
				if (assistFilters == null || assistFilters.stream().allMatch(f -> f.getValues().isEmpty()
						|| f.getValues().stream().anyMatch(v -> String.valueOf(v).equals(String.valueOf(dims.get(f.getFlexField())))))) {
					BigDecimal[] sum = sums.computeIfAbsent(Arrays.asList(row.getLong("currency"), dims), k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
					sum[0] = sum[0].add(row.getBigDecimal("amtfor").multiply(sign));
					sum[1] = sum[1].add(row.getBigDecimal("amtlocal").multiply(sign));
				}
			}
		}
		return sums;
	}

	private static String label(List<Object> key) {
		// Starts with the currency name, then adds each dimension's type name and the number of
		// its value, loaded from the entity named by valuesource.
		StringBuilder label = new StringBuilder(BusinessDataServiceHelper.loadSingleFromCache(key.get(0), "bd_currency").getString("name"));
		((Map<String, Object>) key.get(1)).forEach((flexField, value) -> {
			DynamicObject type = BusinessDataServiceHelper.loadSingle("bd_asstacttype", "name,valuesource", new QFilter("flexfield", "=", flexField).toArray());
			label.append(' ').append(type.getString("name")).append(' ')
					.append(BusinessDataServiceHelper.loadSingleFromCache(value, type.getString("valuesource")).getString("number"));
		});
		return label.toString();
	}
}
