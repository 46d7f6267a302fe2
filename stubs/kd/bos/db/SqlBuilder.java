// Stand-in for the platform's SQL builder: SQL text with bound parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
	final StringBuilder sql = new StringBuilder();
	final List<Object> params = new ArrayList<>();

	public SqlBuilder append(String fragment, Object... values) {
		sql.append(fragment);
		Collections.addAll(params, values);
		return this;
	}

	public SqlBuilder appendIn(String prefix, List<?> values) {
		sql.append(prefix).append(" IN (").append(String.join(",", Collections.nCopies(values.size(), "?"))).append(")");
		params.addAll(values);
		return this;
	}
}
