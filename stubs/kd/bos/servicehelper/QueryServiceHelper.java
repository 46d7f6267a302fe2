// Stand-in for the platform's query service: selects from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.MapRow;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
		List<Row> rows = new ArrayList<>();
		for (Map<String, Object> columns : DataStore.select(entityName, selectFields, filters, orderBys, top)) {
			rows.add(new MapRow(columns));
		}
		return new ListDataSet(rows);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = new DynamicObjectCollection();
		for (Map<String, Object> columns : DataStore.select(entityName, selectFields, filters, null, -1)) {
			DynamicObject row = new DynamicObject(entityName + "#query");
			columns.forEach(row::set);
			rows.add(row);
		}
		return rows;
	}

	public static List<Object> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters, String orderBys, int top) {
		List<Object> pks = new ArrayList<>();
		DataStore.select(entityName, "id", filters, orderBys, top).forEach(columns -> pks.add(columns.get("id")));
		return pks;
	}
}
