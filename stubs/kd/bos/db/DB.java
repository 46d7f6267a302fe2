// Stand-in for the platform's database access: runs "update t_<entity> set f<col> = v where f<col> = ? and f<col> in (?, ...)"
// on the in-memory store, column f<prop> or f<ref>id naming a property of the entity.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.orm.query.QFilter;

public class DB {
	private static final Pattern UPDATE = Pattern.compile("(?is)\\s*update\\s+t_(\\w+)\\s+set\\s+(\\w+)\\s*=\\s*(\\?|[-\\w.]+)\\s+where\\s+(.*)");
	private static final Pattern CONDITION = Pattern.compile("(?is)\\s*(\\w+)\\s*(=\\s*\\?|in\\s*\\(([?,\\s]*)\\))\\s*");

	/**
	 * Unlike the platform's DB.execute, which runs any SQL on the routed database, this stub
	 * ignores the route and accepts only a one-column update filtered by AND-joined "= ?" or "IN"
	 * conditions, throwing UnsupportedOperationException otherwise.
	 */
	public static int execute(DBRoute route, SqlBuilder sql) {
		Matcher m = UPDATE.matcher(sql.sql);
		if (!m.matches()) {
			throw new UnsupportedOperationException(sql.sql.toString());
		}
		String entity = m.group(1);
		Iterator<Object> params = sql.params.iterator();
		Object value = "?".equals(m.group(3)) ? params.next() : m.group(3);
		List<QFilter> filters = new ArrayList<>();
		for (String condition : m.group(4).split("(?i)\\s+and\\s+")) {
			Matcher c = CONDITION.matcher(condition);
			if (!c.matches()) {
				throw new UnsupportedOperationException(condition);
			}
			if (c.group(3) == null) {
				filters.add(new QFilter(property(entity, c.group(1)), "=", params.next()));
			} else {
				List<Object> values = new ArrayList<>();
				for (int i = c.group(3).replaceAll("[^?]", "").length(); i > 0; i--) {
					values.add(params.next());
				}
				filters.add(new QFilter(property(entity, c.group(1)), "in", values));
			}
		}
		return DataStore.update(entity, property(entity, m.group(2)), value, filters.toArray(new QFilter[0]));
	}

	private static String property(String entity, String column) {
		String name = column.toLowerCase().substring(1);
		String ref = name.endsWith("id") ? name.substring(0, name.length() - 2) : null;
		return ref != null && DataStore.ref(entity, ref) != null ? ref : name;
	}
}
