// Stand-in for the base-data module's reciprocal-account version service: groups bd_accountview versions in the store.
package kd.fi.bd.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.interfaces.service.IAccountReciVersionService;
import kd.fi.bd.vo.AccCheckAccountInfo;

class AccountReciVersionServiceImpl implements IAccountReciVersionService {
	private static final String ACCOUNT = "bd_accountview";

	@Override
	public Set<AccCheckAccountInfo> queryHistorAccheckAccounts(long orgId, long accountTableId, long p3, Set<Long> accountMasterIds) {
		Set<AccCheckAccountInfo> groups = new HashSet<>();
		if (accountMasterIds != null && accountMasterIds.isEmpty()) {
			return groups;
		}
		QFilter filter = new QFilter("accounttable", "=", accountTableId).and(BaseDataServiceHelper.getBaseDataFilter(ACCOUNT, orgId));
		if (accountMasterIds != null) {
			filter.and(new QFilter("masterid", "in", accountMasterIds));
		}
		DynamicObject[] versions = BusinessDataServiceHelper.load(ACCOUNT, "id,masterid,accheck,startdate,enddate,checkitementry.enaccheck,checkitementry.asstactitem", filter.toArray());
		Map<Long, List<DynamicObject>> byMaster = Arrays.stream(versions).sorted(Comparator.comparing(v -> v.getDate("startdate")))
				.collect(Collectors.groupingBy(v -> v.getLong("masterid")));
		byMaster.forEach((masterId, list) -> {
			List<Long> ids = null;
			Set<String> flexFields = null;
			Date start = null;
			Date end = null;
			for (DynamicObject version : list) {
				Set<String> versionFlexFields = version.getBoolean("accheck") ? accheckFlexFields(version) : null;
				if (ids != null && !flexFields.equals(versionFlexFields)) {
					groups.add(new AccCheckAccountInfo(masterId, ids, start, end));
					ids = null;
				}
				if (versionFlexFields == null) {
					continue;
				}
				if (ids == null) {
					ids = new ArrayList<>();
					flexFields = versionFlexFields;
					start = version.getDate("startdate");
				}
				ids.add(version.getLong("id"));
				end = version.getDate("enddate");
			}
			if (ids != null) {
				groups.add(new AccCheckAccountInfo(masterId, ids, start, end));
			}
		});
		return groups;
	}

	private static Set<String> accheckFlexFields(DynamicObject version) {
		Set<String> flexFields = new HashSet<>();
		for (DynamicObject entry : version.getDynamicObjectCollection("checkitementry")) {
			if (entry.getBoolean("enaccheck")) {
				flexFields.add(entry.getString("asstactitem.flexfield"));
			}
		}
		return flexFields;
	}

	@Override
	public AccCheckAccountInfo queryCurrOrgAccCheckInfoById(Long orgId, Long accountId) {
		DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(accountId, ACCOUNT);
		return queryHistorAccheckAccounts(orgId, account.getLong("accounttable_id"), 0L, Collections.singleton(account.getLong("masterid")))
				.stream().filter(group -> group.getAccountIds().contains(accountId)).findFirst().orElse(null);
	}

	@Override
	public Set<Long> queryCurrOrgAccCheckIdsById(Long orgId, long accountId) {
		return new HashSet<>(queryCurrOrgAccCheckInfoById(orgId, accountId).getAccountIds());
	}
}
