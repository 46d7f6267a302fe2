/*
 * Gathers reciprocal-accounting facts used by balance carry-over. It finds the flex fields marked
 * enaccheck on accounts, the dimension type id of each field, and which fields have tree-shaped
 * values. It also finds which account masters changed their reciprocal dimensions between versions
 * while still having no sourcetype "c" voucher in the period. flexFieldToEntryId produces the map
 * that getTreeAssists reads, and needBalanceCarryOverForAccheck calls getAccheckFlexFields to
 * compare consecutive versions.
 */
package kd.fi.gl.voucher.carryover.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.balancecarryover.BalanceCarryOverParam;

public final class BalanceCarryOverUtils {

	private BalanceCarryOverUtils() {
	}

	/**
	 * Returns the union over all accounts of the flex fields of entries that have enaccheck set;
	 * duplicates collapse, and an empty collection gives an empty set.
	 */
	public static Set<String> getAccheckFlexFields(Collection<DynamicObject> accounts) {
		Set<String> flexFields = new HashSet<>();
		for (DynamicObject account : accounts) {
			for (DynamicObject item : account.getDynamicObjectCollection("checkitementry")) {
				if (item.getBoolean("enaccheck")) {
					flexFields.add(item.getString("asstactitem.flexfield"));
				}
			}
		}
		return flexFields;
	}

	/** Flex field -> id of its dimension type (bd_asstacttype). */
	public static Map<String, String> flexFieldToEntryId(Set<String> flexfields) {
		Map<String, String> entryIds = new HashMap<>();
		// A single query covers every field; a field that has no type row is left out of the map.
		for (DynamicObject type : QueryServiceHelper.query("bd_asstacttype", "id,flexfield", new QFilter("flexfield", "in", flexfields).toArray())) {
			entryIds.put(type.getString("flexfield"), type.getString("id"));
		}
		return entryIds;
	}

	/** The flex fields whose value entity is a tree (has a parent reference). */
	public static List<String> getTreeAssists(Map<String, String> flexfield2entryId) {
		List<String> treeAssists = new ArrayList<>();
		flexfield2entryId.forEach((flexField, entryId) -> {
			// Null ids are skipped; the id string is parsed back to a Long to load the cached
			// type, whose valuesource names the entity to inspect.
			if (entryId != null) {
				String valueSource = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(entryId), "bd_asstacttype").getString("valuesource");
				// A value entity counts as a tree when its metadata declares a parent property.
				if (EntityMetadataCache.getDataEntityType(valueSource).getProperties().containsKey("parent")) {
					treeAssists.add(flexField);
				}
			}
		});
		return treeAssists;
	}

	/**
	 * Masters with a version whose reciprocal dimensions differ from the previous version's, starting on or
	 * before the period's end, and no carry-over voucher on them in that period.
	 */
	public static List<Long> needBalanceCarryOverForAccheck(BalanceCarryOverParam param, Set<Long> accountMasterIds) {
		DynamicObject period = PeriodUtil.getPeriod(param.getPeriod(), "enddate");
		// Without the period's end date no version can be placed, so an empty list is returned.
		if (period == null) {
			return new ArrayList<>();
		}
		Date periodEnd = period.getDate("enddate");
		QFilter filter = new QFilter("masterid", "in", accountMasterIds).and(new QFilter("accounttable", "=", param.getAccountTable()));
		// Versions are sorted by start date before grouping, so each master's list keeps that
		// order and index i-1 is the previous version.
		Map<Long, List<DynamicObject>> versionsByMaster = Arrays.stream(BusinessDataServiceHelper.load("bd_accountview", "masterid,startdate,checkitementry", filter.toArray()))
				.sorted(Comparator.comparing(v -> v.getDate("startdate")))
				.collect(Collectors.groupingBy(v -> v.getLong("masterid")));
		Set<Long> changed = new HashSet<>();
		versionsByMaster.forEach((masterId, versions) -> {
			// The loop starts at 1, so a master with a single version is never added. Example:
			// versions starting in January with fields {f1} and in April with {f1,f2}. If the
			// period ends in March, April starts after the end and the master is not added; if it
			// ends in June, the master is added.
			for (int i = 1; i < versions.size(); i++) {
				if (!versions.get(i).getDate("startdate").after(periodEnd) && !getAccheckFlexFields(Collections.singleton(versions.get(i)))
						.equals(getAccheckFlexFields(Collections.singleton(versions.get(i - 1))))) {
					changed.add(masterId);
				}
			}
		});
		// The voucher query runs only when some master changed, so no "in" filter is built on an
		// empty set.
		if (!changed.isEmpty()) {
			QFilter[] vchFilters = {new QFilter("org", "=", param.getOrg()), new QFilter("booktype", "=", param.getBookType()),
					new QFilter("period", "=", param.getPeriod()), new QFilter("sourcetype", "=", "c"),
					new QFilter("entries.account.masterid", "in", changed)};
			// Any entry of a sourcetype "c" voucher in this org, book type and period removes its
			// master from the result.
			try (DataSet ds = QueryServiceHelper.queryDataSet(BalanceCarryOverUtils.class.getName(), "gl_voucher", "entries.account.masterid masterid", vchFilters, null)) {
				for (Row row : ds) {
					changed.remove(row.getLong("masterid"));
				}
			}
		}
		// The list follows HashSet order, which is unspecified.
		return new ArrayList<>(changed);
	}
}
