/*
 * Carries the org, account table, period and account master ids of one query through chained
 * setters, each returning this so the whole parameter can be built in one expression. The three
 * ids stay 0 and the set stays null until set.
 */
package kd.fi.gl.reciprocal.vo;

import java.util.Set;

public class AcccuQueryParam {

	private long orgId;
	private long accountTableId;
	private long periodId;
	private Set<Long> accountMIdList;

	public AcccuQueryParam setOrgId(long orgId) {
		this.orgId = orgId;
		return this;
	}

	public AcccuQueryParam setAccountTableId(long accountTableId) {
		this.accountTableId = accountTableId;
		return this;
	}

	public AcccuQueryParam setPeriodId(long periodId) {
		this.periodId = periodId;
		return this;
	}

	/**
	 * The set is kept as given, so a caller who changes it later changes the query.
	 */
	public AcccuQueryParam setAccountMIdList(Set<Long> accountMIdList) {
		this.accountMIdList = accountMIdList;
		return this;
	}

	public long getOrgId() {
		return orgId;
	}

	public long getAccountTableId() {
		return accountTableId;
	}

	public long getPeriodId() {
		return periodId;
	}

	public Set<Long> getAccountMIdList() {
		return accountMIdList;
	}
}
