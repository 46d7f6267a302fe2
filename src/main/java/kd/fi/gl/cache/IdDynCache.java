package kd.fi.gl.cache;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Rows of one entity by id, loaded on demand with one select list; an unknown id gives null.
 */
public class IdDynCache {
	private final Map<Long, DynamicObject> rows;
	private final String entityName;
	private final String selectFields;

	public IdDynCache(int initialCapacity, String entityName, String selectFields) {
		this.rows = new HashMap<>(initialCapacity);
		this.entityName = entityName;
		this.selectFields = selectFields;
	}

	public Object get(long id) {
		if (!rows.containsKey(id)) {
			batchFillCache(Collections.singleton(id));
		}
		return rows.get(id);
	}

	/**
	 * Loads every id not cached yet in one query.
	 */
	public void batchFillCache(Collection<Long> ids) {
		Set<Long> missing = new HashSet<>(ids);
		missing.removeAll(rows.keySet());
		if (missing.isEmpty()) {
			return;
		}
		for (DynamicObject row : BusinessDataServiceHelper.load(entityName, selectFields,
				new QFilter("id", "in", missing).toArray())) {
			rows.put(row.getLong("id"), row);
		}
		missing.forEach(id -> rows.putIfAbsent(id, null));
	}
}
