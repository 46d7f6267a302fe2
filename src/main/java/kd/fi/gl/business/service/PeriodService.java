/*
 * Reads only the end date of a period, looked up by id through PeriodUtil.
 */
package kd.fi.gl.business.service;

import java.util.Date;

import kd.fi.bd.util.PeriodUtil;

public final class PeriodService {

	private PeriodService() {
	}

	public static Date getEndDate(long periodId) {
		return PeriodUtil.getPeriodByPeriodId(periodId, "enddate").getDate("enddate");
	}
}
