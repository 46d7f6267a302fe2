// Stand-in for the platform's ORM: queries run on the in-memory store whatever entity type is registered.
package kd.bos.orm;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
	private final Map<String, MainEntityType> types = new HashMap<>();

	public static ORM create() {
		return new ORM();
	}

	public void setDataEntityType(String entityName, MainEntityType type) {
		types.put(entityName, type);
	}

	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
	}
}
