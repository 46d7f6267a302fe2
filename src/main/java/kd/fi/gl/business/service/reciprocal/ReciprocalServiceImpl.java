/*
 * Implements the reciprocal queries by combining account version groups from the bd service with
 * period lookups. Each group carries a date interval and its account ids. queryCurEndInitDataSet
 * keeps the groups whose interval holds the period's end date. getAcccuQueryParams turns groups
 * into period segments, which queryReciInitState and queryAcccuDataSet turn into filters on
 * gl_reci_init_state and gl_acccurrent.
 */
package kd.fi.gl.business.service.reciprocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountReciVersionService;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.vo.AccCheckAccountInfo;
import kd.fi.gl.business.service.PeriodService;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.vo.AcccuQueryParam;
import kd.fi.gl.reciprocal.vo.AcccuSegParam;
import kd.fi.gl.reciprocal.vo.ReciprocalAccountVo;

public class ReciprocalServiceImpl implements IReciprocalService {

	private static final String INIT_STATE = "gl_reci_init_state";

	@Override
	public DataSet queryCurEndInitDataSet(String algoKey, long orgId, long bookTypeId, long accountTableId,
			long periodId, Set<Long> accountMasterIds, String selectFields, String orderBy) {
		Date endDate = PeriodService.getEndDate(periodId);
		// The interval is half-open: a group counts when start <= endDate < end, so a version
		// whose end equals the period's end date is left out.
		Set<Long> accountIds = versionGroups(orgId, accountTableId, accountMasterIds).stream()
				.filter(g -> endDate.compareTo(g.getDateInterval().item1) >= 0
						&& endDate.compareTo(g.getDateInterval().item2) < 0)
				.flatMap(g -> g.getAccountIds().stream()).collect(Collectors.toSet());
		// The filters restrict to init states already ended (isendinit true) for the accounts of
		// the matching groups.
		QFilter[] filters = { new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId),
				new QFilter("accounttable", "=", accountTableId), new QFilter("isendinit", "=", true),
				new QFilter("account", "in", accountIds) };
		return QueryServiceHelper.queryDataSet(algoKey, INIT_STATE, selectFields, filters, orderBy);
	}

	@Override
	public List<AcccuSegParam> getAcccuQueryParams(long periodId, Set<AccCheckAccountInfo> versionGroups) {
		DynamicObject period = PeriodUtil.getPeriodByPeriodId(periodId, "begindate,periodtype");
		Date begin = period.getDate("begindate");
		long periodTypeId = period.getLong("periodtype.id");
		Map<String, AcccuSegParam> segs = new LinkedHashMap<>();
		for (AccCheckAccountInfo group : versionGroups) {
			Date end = group.getDateInterval().item2;
			// A group whose interval ends on or before the period's begin date lies wholly before
			// the period and is skipped.
			if (end.compareTo(begin) <= 0) {
				continue;
			}
			// The segment starts at the later of the asked period and the period holding the
			// version's start date. Math.max compares period ids here, not dates.
			long start = Math.max(periodId, periodIdOf(group.getDateInterval().item1, periodTypeId));
			// 0 when no period holds the version's last day, i.e. the version is open-ended.
			long endPeriod = periodIdOf(DateUtils.addDays(end, -1), periodTypeId);
			// Groups with equal start and end periods share one segment keyed like "5_9", which
			// collects all their master and account ids.
			AcccuSegParam seg = segs.computeIfAbsent(start + "_" + endPeriod, k -> new AcccuSegParam(start, endPeriod));
			seg.getAcctMasterIds().add(group.getMasterId());
			seg.getAccountIds().addAll(group.getAccountIds());
		}
		List<AcccuSegParam> result = new ArrayList<>(segs.values());
		// The sort is stable, so segments with the same start keep the order in which they were
		// first seen.
		result.sort(Comparator.comparingLong(AcccuSegParam::getStartPeriodId));
		return result;
	}

	@Override
	public DataSet queryReciInitState(String algoKey, List<AcccuSegParam> segParams, List<QFilter> filters,
			String selectFields, String orderBy) {
		// Uses the segments' account ids, not their master ids, and ignores their period bounds.
		// An empty segment list gives an 'in' filter over an empty set.
		Set<Long> accountIds = segParams.stream().flatMap(s -> s.getAccountIds().stream()).collect(Collectors.toSet());
		return query(algoKey, INIT_STATE, filters, new QFilter("account", "in", accountIds), selectFields, orderBy);
	}

	@Override
	public DataSet queryReciInitState(String algoKey, AcccuQueryParam param, List<QFilter> filters,
			String selectFields, String orderBy) {
		// Builds segments from the param's period and masters, then delegates to the segment
		// overload.
		Set<AccCheckAccountInfo> groups = versionGroups(param.getOrgId(), param.getAccountTableId(),
				param.getAccountMIdList());
		return queryReciInitState(algoKey, getAcccuQueryParams(param.getPeriodId(), groups), filters, selectFields,
				orderBy);
	}

	@Override
	public DataSet queryAcccuDataSet(String algoKey, List<AcccuSegParam> segParams, List<QFilter> filters,
			String selectFields, String orderBy) {
		// Starts from an 'in' over an empty set so each segment can be ORed onto it. With no
		// segments, the query keeps only that filter.
		QFilter segFilter = new QFilter("account", "in", Collections.emptySet());
		for (AcccuSegParam seg : segParams) {
			// Here account is matched against master ids, unlike queryReciInitState, which matches
			// account ids.
			QFilter filter = new QFilter("account", "in", seg.getAcctMasterIds())
					.and(new QFilter("period", ">=", seg.getStartPeriodId()));
			// An end period of 0 marks an open-ended version, so no upper bound is added: start 5
			// with end 0 gives period >= 5 only.
			if (seg.getEndPeriodId() != 0) {
				filter.and(new QFilter("period", "<=", seg.getEndPeriodId()));
			}
			segFilter.or(filter);
		}
		return query(algoKey, "gl_acccurrent", filters, segFilter, selectFields, orderBy);
	}

	@Override
	public Collection<ReciprocalAccountVo> queryAccountVersionInfos(long orgId, long accountTableId, long level,
			Set<Long> accountMasterIds) {
		QFilter[] filters = { new QFilter("masterid", "in", accountMasterIds),
				new QFilter("accounttable", "=", accountTableId) };
		List<ReciprocalAccountVo> vos = new ArrayList<>();
		for (DynamicObject account : BusinessDataServiceHelper.load("bd_accountview",
				"masterid,startdate,enddate,checkitementry.asstactitem,checkitementry.enaccheck", filters)) {
			// Only check items flagged enaccheck contribute their assist item ids to a version's
			// set.
			Set<Long> assists = account.getDynamicObjectCollection("checkitementry").stream()
					.filter(e -> e.getBoolean("enaccheck")).map(e -> e.getLong("asstactitem_id"))
					.collect(Collectors.toSet());
			vos.add(new ReciprocalAccountVo(account.getLong("masterid"),
					new Tuple<>(account.getDate("startdate"), account.getDate("enddate")), assists));
		}
		return vos;
	}

	@Override
	public Set<Long> queryVersionAcctIds(long orgId, long accountId) {
		// Resolves the account's master id from the cache, then returns the id of every
		// bd_accountview row with that master, which includes accountId itself.
		long masterId = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview", "masterid")
				.getLong("masterid");
		return QueryServiceHelper.query("bd_accountview", "id", new QFilter("masterid", "=", masterId).toArray())
				.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
	}

	private static Set<AccCheckAccountInfo> versionGroups(long orgId, long accountTableId, Set<Long> masterIds) {
		return BDGLServiceFactory.getService(IAccountReciVersionService.class)
				.queryHistorAccheckAccounts(orgId, accountTableId, 0L, masterIds);
	}

	/**
	 * Returns 0 when no period of the type contains the date; getAcccuQueryParams and
	 * queryAcccuDataSet read 0 as an open end.
	 */
	private static long periodIdOf(Date date, long periodTypeId) {
		DynamicObject period = PeriodUtil.getPeriodByDate(date, periodTypeId, true);
		return period == null ? 0L : period.getLong("id");
	}

	private static DataSet query(String algoKey, String entity, List<QFilter> filters, QFilter extra,
			String selectFields, String orderBy) {
		// Appends the extra filter to a copy, so the caller's list is left as it was.
		List<QFilter> all = new ArrayList<>(filters);
		all.add(extra);
		return QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, all.toArray(new QFilter[0]), orderBy);
	}
}
