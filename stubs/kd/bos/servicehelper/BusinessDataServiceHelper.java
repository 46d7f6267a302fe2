// Stand-in for the platform's data service: full copies of store rows (the select list is not needed here).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return load(entityName, selectProperties, filters, null);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
		// Here selectProperties is ignored and every row comes back whole, while the platform's
		// load fetches only the listed properties, so a read of a field that was not selected
		// works here but not there.
		return DataStore.find(entityName, filters, orderBy).toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(Object[] pks, MainEntityType type) {
		List<DynamicObject> rows = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject row = DataStore.load(type.getName(), pk);
			if (row != null) {
				rows.add(row);
			}
		}
		return rows.toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		DynamicObject[] rows = load(entityName, selectProperties, filters);
		return rows.length == 0 ? null : rows[0];
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return DataStore.load(entityName, pk);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
		return DataStore.load(entityName, pk);
	}

	public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
		return loadSingle(entityName, null, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
		Map<Object, DynamicObject> rows = new LinkedHashMap<>();
		for (DynamicObject row : load(entityName, selectProperties, filters)) {
			rows.put(row.getPkValue(), row);
		}
		return rows;
	}

	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(entityName);
	}
}
