// Stand-in for the platform's result row, backed by a map of column values.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DataStore;

/**
 * Typed getters convert through DataStore; a column missing from the map throws
 * IllegalArgumentException, while a column holding null gives null.
 */
public class MapRow implements Row {
	final Map<String, Object> columns;

	public MapRow(Map<String, Object> columns) {
		this.columns = columns;
	}

	@Override
	public Object get(String column) {
		if (!columns.containsKey(column)) {
			throw new IllegalArgumentException("no column " + column + " in " + columns.keySet());
		}
		return columns.get(column);
	}

	@Override
	public Long getLong(String column) {
		Object v = get(column);
		return v == null ? null : DataStore.toLong(v);
	}

	@Override
	public String getString(String column) {
		return DataStore.toStr(get(column));
	}

	@Override
	public BigDecimal getBigDecimal(String column) {
		return DataStore.toBigDecimal(get(column));
	}

	@Override
	public Boolean getBoolean(String column) {
		Object v = get(column);
		return v == null ? null : DataStore.toBoolean(v);
	}

	@Override
	public Date getDate(String column) {
		return DataStore.toDate(get(column));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MapRow && columns.equals(((MapRow) o).columns);
	}

	@Override
	public int hashCode() {
		return columns.hashCode();
	}

	@Override
	public String toString() {
		return columns.toString();
	}
}
