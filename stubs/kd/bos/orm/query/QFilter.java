// Stand-in for the platform's query filter, evaluated on the in-memory store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property.trim();
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter and(QFilter other) {
		nests.add(new Object[] {Boolean.TRUE, other});
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter other) {
		nests.add(new Object[] {Boolean.FALSE, other});
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	/** Whether a row matches; rows in the bound map stand for their entry collection. */
	public boolean test(DynamicObject row, Map<String, DynamicObject> bound) {
		boolean result = matchSelf(DataStore.resolve(row, property, bound));
		for (Object[] nest : nests) {
			boolean other = ((QFilter) nest[1]).test(row, bound);
			result = (Boolean) nest[0] ? result && other : result || other;
		}
		return result;
	}

	private boolean matchSelf(List<Object> values) {
		switch (cp) {
			case "is null":
				return values.stream().anyMatch(v -> v == null || v.toString().isEmpty());
			case "is not null":
				return values.stream().anyMatch(v -> v != null && !v.toString().isEmpty());
			case "!=":
			case "<>":
			case "not in":
				return values.stream().noneMatch(v -> DataStore.asCollection(value).stream().anyMatch(x -> DataStore.same(v, x)));
			case "=":
			case "in":
				return values.stream().anyMatch(v -> DataStore.asCollection(value).stream().anyMatch(x -> DataStore.same(v, x)));
			case "like":
				Pattern p = Pattern.compile(Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
				return values.stream().anyMatch(v -> v != null && p.matcher(v.toString()).matches());
			default:
				return values.stream().anyMatch(v -> v != null ? compare(DataStore.compare(v, value))
						: value instanceof Number && compare(DataStore.compare(0L, value)));
		}
	}

	private boolean compare(int c) {
		switch (cp) {
			case ">":
				return c > 0;
			case ">=":
				return c >= 0;
			case "<":
				return c < 0;
			case "<=":
				return c <= 0;
			default:
				throw new IllegalArgumentException(cp);
		}
	}

	@Override
	public String toString() {
		return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
	}
}
