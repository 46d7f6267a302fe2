// Stand-in for the base-data module's period lookups: bd_period rows by id or by date.
package kd.fi.bd.util;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PeriodUtil {
	private static final String PERIOD = "bd_period";

	public static DynamicObject getPeriodByPeriodId(long periodId, String selectProperties) {
		return BusinessDataServiceHelper.loadSingleFromCache(periodId, PERIOD, selectProperties);
	}

	public static DynamicObject getPeriod(Long periodId, String selectProperties) {
		return getPeriodByPeriodId(periodId, selectProperties);
	}

	public static DynamicObject getPeriodByDate(Date date, long periodTypeId, Boolean excludeAdjustPeriod) {
		Date day = DateUtils.truncate(date, Calendar.DATE);
		QFilter filter = new QFilter("periodtype", "=", periodTypeId).and(new QFilter("begindate", "<=", day)).and(new QFilter("enddate", ">=", day));
		if (Boolean.TRUE.equals(excludeAdjustPeriod)) {
			filter.and(new QFilter("isadjustperiod", "=", false));
		}
		return BusinessDataServiceHelper.loadSingle(PERIOD, "id,number,begindate,enddate", filter.toArray());
	}
}
