package kd.fi.gl.reciprocal.vo;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.Tuple;

/**
 * One account version: its master, its [startdate, enddate) interval as stored, and the ids of its
 * reciprocal (enaccheck) dimension items. getAssists returns the live set.
 */
public class ReciprocalAccountVo {

	private final Long masterId;
	private final Tuple<Date, Date> dateInterval;
	private final Set<Long> assists;

	public ReciprocalAccountVo(Long masterId, Tuple<Date, Date> dateInterval, Set<Long> assists) {
		this.masterId = masterId;
		this.dateInterval = dateInterval;
		this.assists = assists;
	}

	public Long getMasterId() {
		return masterId;
	}

	public Tuple<Date, Date> getDateInterval() {
		return dateInterval;
	}

	public Set<Long> getAssists() {
		return assists;
	}
}
