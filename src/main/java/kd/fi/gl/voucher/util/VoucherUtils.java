/*
 * Reads the stored billstatus of a batch of vouchers with at most one query;
 * AbstractBaseVoucherValidator reads the map once and hands it to each entity's check.
 */
package kd.fi.gl.voucher.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class VoucherUtils {

	private VoucherUtils() {
	}

	/**
	 * The billstatus stored for each voucher id; vouchers without an id or no longer stored are absent.
	 */
	public static Map<Long, String> getStatusFromDB(ExtendedDataEntity[] dataEntities) {
		Set<Long> ids = new HashSet<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			long id = dataEntity.getDataEntity().getLong("id");
			// Id 0 marks a voucher that has not been saved, so it is never queried.
			if (id != 0L) {
				ids.add(id);
			}
		}
		Map<Long, String> statusMap = new HashMap<>(ids.size());
		// With no saved ids the query is skipped and the map stays empty; duplicate ids collapse
		// in the set.
		if (!ids.isEmpty()) {
			for (DynamicObject row : QueryServiceHelper.query("gl_voucher", "id,billstatus",
					new QFilter("id", "in", ids).toArray())) {
				statusMap.put(row.getLong("id"), row.getString("billstatus"));
			}
		}
		return statusMap;
	}
}
