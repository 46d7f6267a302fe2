// Stand-in for the platform's database: entity rows in memory, loaded from and written to JSON, queried by path.
package kd.bos.dataentity.entity;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.orm.query.QFilter;

public final class DataStore {

	private static final Map<String, String> META = loadMetadata();
	private static Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();
	private static long lastId;

	private DataStore() {
	}

	public static synchronized void clear() {
		tables = new LinkedHashMap<>();
		lastId = 0;
	}

	public static void load(String file) throws IOException {
		loadJson(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
	}

	public static synchronized void loadJson(String json) {
		JSONObject doc = JSON.parseObject(json, Feature.OrderedField);
		for (Map.Entry<String, Object> table : doc.entrySet()) {
			for (Object row : (JSONArray) table.getValue()) {
				DynamicObject obj = fromJson(table.getKey(), (JSONObject) row);
				table(table.getKey()).put((Long) obj.getPkValue(), obj);
			}
		}
	}

	public static synchronized String toJson() {
		Map<String, Object> doc = new LinkedHashMap<>();
		tables.forEach((entity, rows) -> {
			List<Object> list = new ArrayList<>();
			rows.values().forEach(row -> list.add(toJsonValue(row)));
			doc.put(entity, list);
		});
		return JSON.toJSONString(doc, SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect);
	}

	/** The entity referenced by a property, "*" for an entry collection, null for a plain field. */
	public static String ref(String type, String prop) {
		return META.get(type + "." + prop);
	}

	public static Map<String, String> properties(String type) {
		Map<String, String> props = new LinkedHashMap<>();
		META.forEach((key, target) -> {
			if (key.startsWith(type + ".") && key.indexOf('.', type.length() + 1) < 0) {
				props.put(key.substring(type.length() + 1), target);
			}
		});
		return props;
	}

	public static synchronized DynamicObject load(String entity, Object pk) {
		DynamicObject row = row(entity, toLong(pk));
		return row == null ? null : row.copy(true);
	}

	public static synchronized List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
		List<DynamicObject> result = new ArrayList<>();
		for (DynamicObject row : table(entity).values()) {
			if (matches(row, filters, null)) {
				result.add(row);
			}
		}
		sort(result, orderBy, (row, field) -> first(resolve(row, field, null)));
		List<DynamicObject> copies = new ArrayList<>(result.size());
		result.forEach(row -> copies.add(row.copy(true)));
		return copies;
	}

	/** One map of columns per matching row, or per entry when the select crosses an entry collection. */
	public static synchronized List<Map<String, Object>> select(String entity, String select, QFilter[] filters, String orderBy, int top) {
		List<String[]> columns = new ArrayList<>();
		for (String item : select.split(",")) {
			if (!item.trim().isEmpty()) {
				String[] parts = item.trim().split("\\s+");
				columns.add(new String[] {parts[0], parts[parts.length - 1]});
			}
		}
		List<Map<String, Object>> result = new ArrayList<>();
		for (DynamicObject row : table(entity).values()) {
			String entry = null;
			for (String[] column : columns) {
				String head = column[0].split("\\.")[0];
				if (column[0].contains(".") && ("*".equals(ref(entity, head)) || row.values.get(head) instanceof DynamicObjectCollection)) {
					entry = head;
					break;
				}
			}
			if (entry == null) {
				addRow(result, row, columns, filters, null);
			} else {
				for (DynamicObject e : row.getDynamicObjectCollection(entry)) {
					addRow(result, row, columns, filters, Collections.singletonMap(entry, e));
				}
			}
		}
		sort(result, orderBy, Map::get);
		return top >= 0 && top < result.size() ? new ArrayList<>(result.subList(0, top)) : result;
	}

	public static synchronized int delete(String entity, QFilter[] filters) {
		int count = 0;
		for (Iterator<DynamicObject> it = table(entity).values().iterator(); it.hasNext();) {
			if (matches(it.next(), filters, null)) {
				it.remove();
				count++;
			}
		}
		return count;
	}

	public static synchronized int update(String entity, String prop, Object value, QFilter[] filters) {
		int count = 0;
		for (DynamicObject row : table(entity).values()) {
			if (matches(row, filters, null)) {
				row.set(prop, value);
				count++;
			}
		}
		return count;
	}

	public static synchronized void save(DynamicObject[] objs) {
		for (DynamicObject obj : objs) {
			String entity = obj.getType();
			boolean isNew = toLong(obj.getPkValue()) == 0;
			if (!isNew && obj.getDataEntityState().getFromDatabase() && row(entity, toLong(obj.getPkValue())) == null) {
				continue;
			}
			assignIds(obj);
			table(entity).put((Long) obj.getPkValue(), obj.copy(false));
			obj.getDataEntityState().setFromDatabase(true);
		}
	}

	public static synchronized Object snapshot() {
		Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
		tables.forEach((entity, rows) -> {
			Map<Long, DynamicObject> rowsCopy = new LinkedHashMap<>();
			rows.forEach((id, row) -> rowsCopy.put(id, row.copy(false)));
			copy.put(entity, rowsCopy);
		});
		return copy;
	}

	@SuppressWarnings("unchecked")
	public static synchronized void restore(Object snapshot) {
		tables = (Map<String, Map<Long, DynamicObject>>) snapshot;
	}

	/** The values a path reaches from a row: through references, and through every entry of a collection unless bound. */
	public static synchronized List<Object> resolve(DynamicObject row, String path, Map<String, DynamicObject> bound) {
		List<Object> out = new ArrayList<>();
		collect(row, path.trim().split("\\."), 0, "", bound, out);
		if (out.isEmpty()) {
			out.add(null);
		}
		return out;
	}

	public static boolean matches(DynamicObject row, QFilter[] filters, Map<String, DynamicObject> bound) {
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null && !filter.test(row, bound)) {
					return false;
				}
			}
		}
		return true;
	}

	static synchronized DynamicObject row(String entity, long id) {
		Map<Long, DynamicObject> rows = tables.get(entity);
		return rows == null ? null : rows.get(id);
	}

	private static void collect(DynamicObject obj, String[] segs, int i, String prefix, Map<String, DynamicObject> bound, List<Object> out) {
		String seg = segs[i];
		String key = prefix.isEmpty() ? seg : prefix + "." + seg;
		boolean last = i == segs.length - 1;
		String ref = ref(obj.getType(), seg);
		Object value = obj.values.get(seg);
		if ("*".equals(ref) || value instanceof DynamicObjectCollection) {
			if (bound != null && bound.containsKey(key)) {
				collect(bound.get(key), segs, i + 1, key, bound, out);
			} else if (!last && value != null) {
				for (DynamicObject e : (DynamicObjectCollection) value) {
					collect(e, segs, i + 1, key, bound, out);
				}
			}
		} else if (ref != null) {
			long id = toLong(value);
			DynamicObject target = id == 0 ? null : row(ref, id);
			if (last || target == null) {
				out.add(id == 0 ? null : id);
			} else {
				collect(target, segs, i + 1, key, bound, out);
			}
		} else if (last) {
			out.add(value == null && !obj.values.containsKey(seg) ? obj.get(seg) : value);
		} else {
			out.add(null);
		}
	}

	private static void addRow(List<Map<String, Object>> result, DynamicObject row, List<String[]> columns, QFilter[] filters,
			Map<String, DynamicObject> bound) {
		if (matches(row, filters, bound)) {
			Map<String, Object> values = new LinkedHashMap<>();
			for (String[] column : columns) {
				values.put(column[1], copyValue(first(resolve(row, column[0], bound))));
			}
			result.add(values);
		}
	}

	private static <T> void sort(List<T> rows, String orderBy, java.util.function.BiFunction<T, String, Object> field) {
		if (orderBy == null || orderBy.trim().isEmpty()) {
			return;
		}
		Comparator<T> comparator = null;
		for (String item : orderBy.split(",")) {
			String[] parts = item.trim().split("\\s+");
			Comparator<T> c = (a, b) -> compare(field.apply(a, parts[0]), field.apply(b, parts[0]));
			c = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? c.reversed() : c;
			comparator = comparator == null ? c : comparator.thenComparing(c);
		}
		rows.sort(comparator);
	}

	private static Object first(List<Object> values) {
		return values.get(0);
	}

	private static Map<Long, DynamicObject> table(String entity) {
		return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
	}

	private static void assignIds(DynamicObject obj) {
		if (toLong(obj.getPkValue()) == 0) {
			obj.values.put("id", ++lastId);
		}
		for (Object value : obj.values.values()) {
			if (value instanceof DynamicObjectCollection) {
				((DynamicObjectCollection) value).forEach(DataStore::assignIds);
			}
		}
	}

	private static DynamicObject fromJson(String type, JSONObject json) {
		DynamicObject obj = new DynamicObject(type);
		for (Map.Entry<String, Object> e : json.entrySet()) {
			Object v = e.getValue();
			if (v instanceof JSONArray) {
				DynamicObjectCollection entries = new DynamicObjectCollection();
				for (Object item : (JSONArray) v) {
					entries.add(fromJson(type + "." + e.getKey(), (JSONObject) item));
				}
				v = entries;
			} else if (v instanceof JSONObject) {
				v = ((JSONObject) v).toJSONString();
			} else if (v instanceof Number && !(v instanceof BigDecimal)) {
				v = ((Number) v).longValue();
			} else if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
				v = toDate(v);
			}
			obj.values.put(e.getKey(), v);
		}
		long id = toLong(obj.values.get("id"));
		obj.values.put("id", id == 0 ? ++lastId : id);
		lastId = Math.max(lastId, id);
		obj.getDataEntityState().setFromDatabase(true);
		return obj;
	}

	private static Object toJsonValue(Object value) {
		if (value instanceof DynamicObject) {
			Map<String, Object> map = new LinkedHashMap<>();
			((DynamicObject) value).values.forEach((k, v) -> map.put(k, toJsonValue(v)));
			return map;
		}
		if (value instanceof DynamicObjectCollection) {
			List<Object> list = new ArrayList<>();
			((DynamicObjectCollection) value).forEach(e -> list.add(toJsonValue(e)));
			return list;
		}
		return value instanceof Date ? toStr(value) : value;
	}

	static Object copyValue(Object value) {
		if (value instanceof Date) {
			return new Date(((Date) value).getTime());
		}
		if (value instanceof DynamicObjectCollection) {
			DynamicObjectCollection copy = new DynamicObjectCollection();
			((DynamicObjectCollection) value).forEach(e -> copy.add(e.copy(false)));
			return copy;
		}
		return value;
	}

	private static Map<String, String> loadMetadata() {
		Map<String, String> meta = new HashMap<>();
		try {
			for (String name : new String[] {"metadata/entities.properties", "metadata/platform-entities.properties"}) {
				Enumeration<URL> urls = DataStore.class.getClassLoader().getResources(name);
				while (urls.hasMoreElements()) {
					Properties props = new Properties();
					try (InputStream in = urls.nextElement().openStream()) {
						props.load(in);
					}
					props.stringPropertyNames().forEach(k -> meta.put(k, props.getProperty(k).trim()));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return meta;
	}

	// Conversions shared by DynamicObject, Row and QFilter.

	public static long toLong(Object v) {
		if (v == null) {
			return 0L;
		}
		if (v instanceof DynamicObject) {
			return toLong(((DynamicObject) v).getPkValue());
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? 1L : 0L;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		String s = v.toString().trim();
		return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
	}

	public static boolean toBoolean(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
	}

	public static String toStr(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? "1" : "0";
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		if (v instanceof Date) {
			String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
			return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
		}
		if (v instanceof DynamicObject) {
			return toStr(((DynamicObject) v).getPkValue());
		}
		return v.toString();
	}

	public static BigDecimal toBigDecimal(Object v) {
		if (v == null || v.toString().trim().isEmpty()) {
			return BigDecimal.ZERO;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		return v instanceof Boolean ? BigDecimal.valueOf(toLong(v)) : new BigDecimal(v.toString().trim());
	}

	public static Date toDate(Object v) {
		if (v == null || v instanceof Date) {
			return (Date) v;
		}
		String s = v.toString().trim();
		try {
			return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
		} catch (ParseException e) {
			throw new IllegalArgumentException(s, e);
		}
	}

	/** Equality after normalising numbers, booleans ("1" equals true), dates and references; empty equals 0 / false / "". */
	public static boolean same(Object a, Object b) {
		if (a instanceof DynamicObject || b instanceof DynamicObject) {
			return toLong(a) == toLong(b);
		}
		// Unlike SQL, where a comparison with NULL is never true, a null here matches another
		// null, a blank string, "false" in any case, or a number or numeric string equal to zero,
		// such as "0.00".
		if (a == null || b == null) {
			Object other = a == null ? b : a;
			return other == null || other.toString().trim().isEmpty() || "false".equalsIgnoreCase(other.toString())
					|| isNumber(other) && toBigDecimal(other).signum() == 0;
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return toBoolean(a) == toBoolean(b);
		}
		if (a instanceof Date || b instanceof Date) {
			return toDate(a).getTime() == toDate(b).getTime();
		}
		if (isNumber(a) && isNumber(b)) {
			return toBigDecimal(a).compareTo(toBigDecimal(b)) == 0;
		}
		return a.toString().equals(b.toString());
	}

	/** Ordering of two values of the same kind; an empty value sorts first. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? -1 : 1;
		}
		if (a instanceof Date || b instanceof Date) {
			return toDate(a).compareTo(toDate(b));
		}
		if (isNumber(a) && isNumber(b)) {
			return toBigDecimal(a).compareTo(toBigDecimal(b));
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.compare(toBoolean(a), toBoolean(b));
		}
		return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b)
				: a.toString().compareTo(b.toString());
	}

	private static boolean isNumber(Object v) {
		return v instanceof Number || v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?");
	}

	public static Collection<?> asCollection(Object v) {
		if (v instanceof Collection) {
			return (Collection<?>) v;
		}
		if (v instanceof Object[]) {
			return java.util.Arrays.asList((Object[]) v);
		}
		return Collections.singletonList(v);
	}
}
