package kd.fi.gl.reciprocal.vo;

import java.util.HashSet;
import java.util.Set;

/**
 * A period segment of the reciprocal-record query: the masters (and their version account ids) whose
 * current version runs from startPeriodId to endPeriodId (0 = open-ended).
 */
public class AcccuSegParam {

	private final long startPeriodId;
	private final long endPeriodId;
	private final Set<Long> acctMasterIds = new HashSet<>();
	private final Set<Long> accountIds = new HashSet<>();

	public AcccuSegParam(long startPeriodId, long endPeriodId) {
		this.startPeriodId = startPeriodId;
		this.endPeriodId = endPeriodId;
	}

	public long getStartPeriodId() {
		return startPeriodId;
	}

	public long getEndPeriodId() {
		return endPeriodId;
	}

	public Set<Long> getAcctMasterIds() {
		return acctMasterIds;
	}

	public Set<Long> getAccountIds() {
		return accountIds;
	}
}
