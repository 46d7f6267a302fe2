// Stand-in for the platform's data entity: a row of an entity whose references resolve through the in-memory store.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class DynamicObject {

	final Map<String, Object> values = new LinkedHashMap<>();
	private final Map<String, DynamicObject> refs = new HashMap<>();
	private final String type;
	private final DataEntityState state = new DataEntityState();

	public DynamicObject(String entityName) {
		this.type = entityName;
	}

	public String getType() {
		return type;
	}

	public MainEntityType getDataEntityType() {
		return new MainEntityType(type);
	}

	public DataEntityState getDataEntityState() {
		return state;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public Object get(String path) {
		if (values.containsKey(path)) {
			return value(path);
		}
		int dot = path.indexOf('.');
		if (dot < 0) {
			return value(path);
		}
		Object head = get(path.substring(0, dot));
		return head instanceof DynamicObject ? ((DynamicObject) head).get(path.substring(dot + 1)) : null;
	}

	public void set(String prop, Object value) {
		String base = prop.endsWith("_id") ? prop.substring(0, prop.length() - 3) : null;
		if (base != null && isReference(base)) {
			prop = base;
		}
		refs.remove(prop);
		if (isReference(prop)) {
			long id = DataStore.toLong(value);
			if (value instanceof DynamicObject && base == null) {
				refs.put(prop, (DynamicObject) value);
			}
			values.put(prop, id);
		} else {
			values.put(prop, value);
		}
	}

	public long getLong(String prop) {
		return DataStore.toLong(get(prop));
	}

	public int getInt(String prop) {
		return (int) getLong(prop);
	}

	public boolean getBoolean(String prop) {
		return DataStore.toBoolean(get(prop));
	}

	public String getString(String prop) {
		return DataStore.toStr(get(prop));
	}

	public BigDecimal getBigDecimal(String prop) {
		return DataStore.toBigDecimal(get(prop));
	}

	public Date getDate(String prop) {
		return DataStore.toDate(get(prop));
	}

	public DynamicObject getDynamicObject(String prop) {
		Object v = get(prop);
		return v instanceof DynamicObject ? (DynamicObject) v : null;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String prop) {
		Object v = get(prop);
		return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : new DynamicObjectCollection();
	}

	public LocaleString getLocaleString(String prop) {
		return new LocaleString(getString(prop));
	}

	private boolean isReference(String prop) {
		String ref = DataStore.ref(type, prop);
		return ref != null && !"*".equals(ref);
	}

	private Object value(String prop) {
		Object v = values.get(prop);
		String ref = DataStore.ref(type, prop);
		if ("*".equals(ref) && !(v instanceof DynamicObjectCollection)) {
			v = new DynamicObjectCollection();
			values.put(prop, v);
		} else if (ref != null && !"*".equals(ref)) {
			long id = DataStore.toLong(v);
			DynamicObject target = refs.get(prop);
			if (id != 0 && (target == null || DataStore.toLong(target.getPkValue()) != id)) {
				target = DataStore.load(ref, id);
				refs.put(prop, target);
			}
			return id == 0 ? null : target;
		} else if (v == null && prop.endsWith("_id") && isReference(prop.substring(0, prop.length() - 3))) {
			return DataStore.toLong(values.get(prop.substring(0, prop.length() - 3)));
		}
		return v;
	}

	DynamicObject copy(boolean fromDatabase) {
		DynamicObject copy = new DynamicObject(type);
		values.forEach((k, v) -> copy.values.put(k, DataStore.copyValue(v)));
		copy.state.setFromDatabase(fromDatabase);
		return copy;
	}

	@Override
	public String toString() {
		return type + values;
	}
}
