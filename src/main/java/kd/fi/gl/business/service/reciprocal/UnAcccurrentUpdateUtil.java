package kd.fi.gl.business.service.reciprocal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 未清账数据: the write-off status of reciprocal records (gl_acccurrent) from their open amounts.
 */
public final class UnAcccurrentUpdateUtil {

	private UnAcccurrentUpdateUtil() {
	}

	/** Queues the status recalculation of the master's records and returns at once. */
	public static void asyncReCalUnAcccurrent(Long orgId, Long bookTypeId, Long accountTableId, Long accountMasterId) {
		RequestContext ctx = RequestContextCreator.createForThreadPool();
		ThreadService.submit(() -> {
			RequestContext.set(ctx);
			reCalUnAcccurrent(orgId, bookTypeId, accountMasterId);
			return Boolean.TRUE;
		}, TaskType.GL_RECIPROCAL_WRITE_OFF);
	}

	/** The record's status from its open amounts: "0" nothing written off, "1" partly, "2" fully. */
	public static String getStatus(DynamicObject record) {
		BigDecimal openFor = record.getBigDecimal("unverifyamountfor");
		BigDecimal openLocal = record.getBigDecimal("unverifyamountlocal");
		if (openFor.signum() == 0 && openLocal.signum() == 0) {
			return "2";
		}
		return openFor.compareTo(record.getBigDecimal("amountfor")) == 0
				&& openLocal.compareTo(record.getBigDecimal("amountlocal")) == 0 ? "0" : "1";
	}

	// Only records whose status changes are saved.
	private static void reCalUnAcccurrent(Long orgId, Long bookTypeId, Long accountMasterId) {
		List<DynamicObject> changed = new ArrayList<>();
		for (DynamicObject record : BusinessDataServiceHelper.load("gl_acccurrent",
				"id,amountfor,amountlocal,unverifyamountfor,unverifyamountlocal,status", new QFilter[] {
						new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId), new QFilter("account", "=", accountMasterId) })) {
			String status = getStatus(record);
			if (!status.equals(record.getString("status"))) {
				record.set("status", status);
				changed.add(record);
			}
		}
		SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
	}
}
