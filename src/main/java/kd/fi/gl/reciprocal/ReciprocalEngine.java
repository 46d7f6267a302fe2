/*
 * Runs as a Callable, so it first installs the caller's request context on the executing thread.
 * For each scheme it loads the matching records, drops those that fail the voucher conditions,
 * sorts them, groups them by account, currency and dimension group, and runs one or more pairing
 * passes inside each group. Pairing lowers the unverified amounts of opposite-signed records in
 * memory, and each scheme's records are saved in one call at the end of its run.
 */
package kd.fi.gl.reciprocal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.business.service.reciprocal.UnAcccurrentUpdateUtil;
import kd.fi.gl.enums.WriteOffMode;

import org.apache.commons.lang3.StringUtils;

/** Writes off the open reciprocal records (gl_acccurrent) of one org and book type, scheme by scheme. */
public class ReciprocalEngine implements Callable<Boolean> {
	private static final Log logger = LogFactory.getLog(ReciprocalEngine.class);
	private static final String ENTITY = "gl_acccurrent";
	/**
	 * Ends with a comma because writeOff appends the sort field, so that field must exist on
	 * gl_acccurrent.
	 */
	private static final String SELECT = "id,org,booktype,account,currency,assgrp,period,voucherid,businessnum,entrydc,unverifyamountfor,unverifyamountlocal,status,";
	private static final String FOR = "unverifyamountfor";
	private static final String LOCAL = "unverifyamountlocal";
	private static final String DC = "entrydc";
	private static final String BUSINESSNUM = "businessnum";

	private final List<ReciprocalScheme> schemes;
	private final RequestContext ctx;

	public ReciprocalEngine(List<ReciprocalScheme> schemes, RequestContext ctx) {
		this.schemes = schemes;
		this.ctx = ctx;
	}

	/**
	 * Each scheme runs on its own: a RuntimeException is logged, the result becomes false, and the
	 * loop goes on with the next scheme. A scheme that throws before its save writes nothing.
	 * Returns true only when no scheme threw.
	 */
	@Override
	public Boolean call() {
		RequestContext.set(ctx);
		boolean allRan = true;
		for (ReciprocalScheme scheme : schemes) {
			try {
				writeOff(scheme);
			} catch (RuntimeException e) {
				logger.error("write-off scheme " + scheme.getNumber() + " failed", e);
				allRan = false;
			}
		}
		return allRan;
	}

	/**
	 * Without balance mode or verifiDiffBusiNo, records are paired per trimmed business number.
	 * Pairing changes the loaded objects, so each later pass only sees what earlier passes left.
	 */
	private static void writeOff(ReciprocalScheme s) {
		// balance mode: one group per account, currency and dimensions, written off down to its net balance
		boolean balance = WriteOffMode.BALANCE.name().equalsIgnoreCase(s.getWriteOffMode());
		String order = StringUtils.isEmpty(s.getVerifiOrder()) ? "bizdate" : s.getVerifiOrder();
		List<DynamicObject> records = byVoucher(s, !balance && s.isExculdeUnPostVoucher(),
				BusinessDataServiceHelper.load(ENTITY, SELECT + order, filters(s)));
		// Pairing follows this order, so records that come earlier by the sort field are written
		// off first.
		records.sort(comparator(order));
		Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
		for (DynamicObject r : records) {
			// Records of different currencies or dimension groups never meet, even on the same
			// account.
			String key = r.getLong("account") + "|" + r.getLong("currency_id") + "|" + r.getLong("assgrp_id");
			groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
		}
		boolean equalFirst = !balance && s.isEqualamountpriority();
		boolean sameDire = s.isReverOrderSameDire();
		for (List<DynamicObject> group : groups.values()) {
			if (balance || s.isVerifiDiffBusiNo()) {
				pairAll(group, equalFirst, sameDire);
				continue;
			}
			Map<String, List<DynamicObject>> byNumber = new LinkedHashMap<>();
			List<DynamicObject> numbered = new ArrayList<>();
			for (DynamicObject r : group) {
				String number = StringUtils.trimToEmpty(r.getString(BUSINESSNUM));
				// A blank number forms its own "" bucket only when noVerifiBusiNoEmpty is set;
				// otherwise such records are not paired in this branch.
				if (!number.isEmpty() || s.isNoVerifiBusiNoEmpty()) {
					byNumber.computeIfAbsent(number, k -> new ArrayList<>()).add(r);
				}
				// numbered takes every record that has a business number, whatever its bucket, for
				// the cross-number pass below.
				if (!number.isEmpty()) {
					numbered.add(r);
				}
			}
			for (List<DynamicObject> same : byNumber.values()) {
				pairAll(same, equalFirst, sameDire);
			}
			// Runs after the same-number passes, so it matches only exact opposite remainders left
			// across business numbers; blank-number records never take part.
			if (s.isEquaCanVerfi()) {
				pair(numbered, true, sameDire);
			}
		}
		// Saves every loaded record of the scheme, whether it changed or not.
		SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
	}

	/**
	 * Only status "0" and "1" are loaded, and the period never goes past queryEndPeriodId. The
	 * optional bounds are added on top, so with both upper bounds the lower one wins. Null or
	 * empty currency, dimension and id lists add no condition.
	 */
	private static QFilter[] filters(ReciprocalScheme s) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("org", "=", s.getOrg()));
		filters.add(new QFilter("booktype", "=", s.getBookType()));
		filters.add(new QFilter("account", "in", masters(s)));
		filters.add(new QFilter("status", "in", Arrays.asList("0", "1")));
		filters.add(new QFilter("period", "<=", s.getQueryEndPeriodId()));
		if (s.getStartPeriod() != null) {
			filters.add(new QFilter("period", ">=", s.getStartPeriod()));
		}
		if (s.getEndPeriod() != null) {
			filters.add(new QFilter("period", "<=", s.getEndPeriod()));
		}
		if (present(s.getCurrencyList())) {
			filters.add(new QFilter("currency", "in", s.getCurrencyList()));
		}
		if (present(s.getAssgrpIdList())) {
			filters.add(new QFilter("assgrp", "in", s.getAssgrpIdList()));
		}
		if (present(s.getReciprocalIdList())) {
			filters.add(new QFilter("id", "in", s.getReciprocalIdList()));
		}
		return filters.toArray(new QFilter[0]);
	}

	// the scheme's masters (within the page's on a page run), else the page's, else all reciprocal masters of the account table
	private static Collection<Long> masters(ReciprocalScheme s) {
		// On a page run the page list narrows the scheme's list: scheme [1, 2, 3] with page [2, 4]
		// gives [2]. An empty intersection is returned as it is, with no fallback.
		List<Long> page = s.getWriteOffType() == 1 ? s.getAccountListFromPage() : null;
		if (present(s.getAccountList())) {
			List<Long> ids = new ArrayList<>(s.getAccountList());
			if (page != null) {
				ids.retainAll(page);
			}
			return ids;
		}
		if (present(page)) {
			return page;
		}
		Set<Long> ids = new HashSet<>();
		QFilter[] filters = { new QFilter("accounttable", "=", s.getAccountTableId()), new QFilter("accheck", "=", Boolean.TRUE) };
		for (DynamicObject account : BusinessDataServiceHelper.load("bd_accountview", "masterid", filters)) {
			ids.add(account.getLong("masterid"));
		}
		return ids;
	}

	// keeps the records whose voucher matches the scheme's voucher filters; records not from a voucher pass only without such filters
	private static List<DynamicObject> byVoucher(ReciprocalScheme s, boolean postedOnly, DynamicObject[] records) {
		List<QFilter> filters = new ArrayList<>();
		if (s.getVchQFilterFromPage() != null) {
			filters.add(s.getVchQFilterFromPage());
		}
		if (StringUtils.isNotBlank(s.getVoucherFilterJson())) {
			JSON.parseObject(s.getVoucherFilterJson()).forEach((field, value) -> filters.add(new QFilter(field, "=", value)));
		}
		// Taken before ispost is added, so posted-only on its own still keeps records with
		// voucherid 0; only page or JSON filters drop them.
		boolean filtered = !filters.isEmpty();
		if (postedOnly) {
			filters.add(new QFilter("ispost", "=", Boolean.TRUE));
		}
		if (filters.isEmpty()) {
			return new ArrayList<>(Arrays.asList(records));
		}
		Set<Long> voucherIds = new HashSet<>();
		for (DynamicObject r : records) {
			voucherIds.add(r.getLong("voucherid"));
		}
		filters.add(new QFilter("id", "in", voucherIds));
		Set<Long> matched = new HashSet<>();
		try (DataSet ds = QueryServiceHelper.queryDataSet(ReciprocalEngine.class.getName(), "gl_voucher", "id", filters.toArray(new QFilter[0]), null)) {
			for (Row row : ds) {
				matched.add(row.getLong("id"));
			}
		}
		List<DynamicObject> kept = new ArrayList<>();
		for (DynamicObject r : records) {
			long voucherId = r.getLong("voucherid");
			if (voucherId == 0 ? !filtered : matched.contains(voucherId)) {
				kept.add(r);
			}
		}
		return kept;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Comparator<DynamicObject> comparator(String field) {
		Comparator<Comparable> natural = Comparator.nullsFirst(Comparator.naturalOrder());
		Comparator<DynamicObject> byField = Comparator.comparing(r -> (Comparable) r.get(field), natural);
		return byField.thenComparingLong(r -> r.getLong("id"));
	}

	/**
	 * With equalFirst, exact opposite amounts are matched before any partial pairing, so 100 meets
	 * a later -100 instead of being split across smaller records.
	 */
	private static void pairAll(List<DynamicObject> records, boolean equalFirst, boolean sameDire) {
		if (equalFirst) {
			pair(records, true, sameDire);
		}
		pair(records, false, sameDire);
	}

	// pairs each record, in order, with the later ones of the opposite balance until it is written off
	private static void pair(List<DynamicObject> records, boolean equalOnly, boolean sameDire) {
		for (int i = 0; i < records.size(); i++) {
			DynamicObject a = records.get(i);
			// Stops scanning once a's signed remainder is zero; a record that starts at zero is
			// skipped.
			for (int j = i + 1; j < records.size() && signed(a).signum() != 0; j++) {
				DynamicObject b = records.get(j);
				BigDecimal x = signed(a);
				BigDecimal y = signed(b);
				// Signs must be opposite. Unless sameDire is set, the entry directions must also
				// differ, and equalOnly requires the two remainders to cancel exactly.
				if (x.signum() * y.signum() < 0 && (sameDire || !a.getString(DC).equals(b.getString(DC)))
						&& (!equalOnly || x.negate().compareTo(y) == 0)) {
					// Example: a has entrydc 1 and 100, while b and c have entrydc -1 with 60 and
					// 40. b takes 60 and leaves a at 40, then c takes 40, so all three end at
					// zero.
					reduce(a, b, FOR);
					// Local amounts are reduced by their own smaller absolute value, separately
					// from the foreign reduction.
					reduce(a, b, LOCAL);
					a.set("status", UnAcccurrentUpdateUtil.getStatus(a));
					b.set("status", UnAcccurrentUpdateUtil.getStatus(b));
				}
			}
		}
	}

	/**
	 * entrydc must parse as a number, or BigDecimal throws; the sign of the product drives pair.
	 */
	private static BigDecimal signed(DynamicObject r) {
		return r.getBigDecimal(FOR).multiply(new BigDecimal(r.getString(DC)));
	}

	/**
	 * Moves both raw values toward zero by the smaller absolute value and keeps each stored sign,
	 * so 100 and 60 become 40 and 0.
	 */
	private static void reduce(DynamicObject a, DynamicObject b, String field) {
		BigDecimal x = a.getBigDecimal(field);
		BigDecimal y = b.getBigDecimal(field);
		BigDecimal amount = x.abs().min(y.abs());
		a.set(field, x.signum() < 0 ? x.add(amount) : x.subtract(amount));
		b.set(field, y.signum() < 0 ? y.add(amount) : y.subtract(amount));
	}

	private static boolean present(Collection<?> c) {
		return c != null && !c.isEmpty();
	}
}
