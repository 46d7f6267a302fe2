package kd.fi.gl.reciprocal;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class ReciprocalUtils {

	private static final String ACCCURRENT = "gl_acccurrent";

	private ReciprocalUtils() {
	}

	/** The entries of the voucher whose reciprocal records are partly or fully written off. */
	public static Set<Long> writeOffEndtryIds(long voucherId, List<Long> entryIds) {
		QFilter[] filters = { new QFilter("voucherid", "=", voucherId), new QFilter("entryid", "in", entryIds),
				new QFilter("status", "in", Arrays.asList("1", "2")) };
		return QueryServiceHelper.query(ACCCURRENT, "entryid", filters).stream().map(r -> r.getLong("entryid"))
				.collect(Collectors.toSet());
	}

	/** Schemes by write-off way: "1" by entry, "2" automatic. */
	public static QFilter getWriteOffWayFilter(String way) {
		return new QFilter("writeoffway", "=", way);
	}

	/** The dimension group (gl_assist) holding exactly these values, created when missing; null for no values. */
	public static Long rebuildAssgrpId(Map<String, Object> flexValueMap) {
		if (flexValueMap == null || flexValueMap.isEmpty()) {
			return null;
		}
		Map<String, String> wanted = asText(flexValueMap);
		for (DynamicObject group : QueryServiceHelper.query("gl_assist", "id,value", new QFilter[0])) {
			if (wanted.equals(asText(JSON.parseObject(group.getString("value"))))) {
				return group.getLong("id");
			}
		}
		DynamicObject group = BusinessDataServiceHelper.newDynamicObject("gl_assist");
		group.set("value", JSON.toJSONString(flexValueMap));
		SaveServiceHelper.save(new DynamicObject[] { group });
		return group.getLong("id");
	}

	// Value ids compare by their digits, so an Integer and a Long of the same id are equal.
	private static Map<String, String> asText(Map<String, Object> map) {
		Map<String, String> text = new HashMap<>();
		map.forEach((k, v) -> text.put(k, String.valueOf(v)));
		return text;
	}

	public static String getAccountBookKey(Long orgId, Long bookTypeId, Long accountTableId) {
		return orgId + "_" + bookTypeId + "_" + accountTableId;
	}

	/** Deletes the master's records from startPeriodId (0 = no lower bound) to before endInitPeriodId. */
	public static void delAcccBeforePeroid(Long orgId, Long bookTypeId, long accountMasterId, long startPeriodId,
			Long endInitPeriodId) {
		DeleteServiceHelper.delete(ACCCURRENT, new QFilter[] { new QFilter("org", "=", orgId),
				new QFilter("booktype", "=", bookTypeId), new QFilter("account", "=", accountMasterId),
				new QFilter("period", ">=", startPeriodId), new QFilter("period", "<", endInitPeriodId) });
	}
}
