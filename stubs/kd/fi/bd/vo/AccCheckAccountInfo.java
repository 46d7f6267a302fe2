// Stand-in for the base-data module's reciprocal version group: account versions of one master over [start, end).
package kd.fi.bd.vo;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.Tuple;

public class AccCheckAccountInfo {
	private final Long masterId;
	private final List<Long> accountIds;
	private final Tuple<Date, Date> dateInterval;

	public AccCheckAccountInfo(Long masterId, List<Long> accountIds, Date start, Date end) {
		this.masterId = masterId;
		this.accountIds = accountIds;
		this.dateInterval = new Tuple<>(start, end);
	}

	public Long getMasterId() {
		return masterId;
	}

	public List<Long> getAccountIds() {
		return accountIds;
	}

	public Tuple<Date, Date> getDateInterval() {
		return dateInterval;
	}
}
