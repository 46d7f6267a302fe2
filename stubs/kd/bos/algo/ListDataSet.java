// Stand-in for the platform's DataSet, over a list of rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataStore;

/**
 * Serves rows from a list through one shared cursor: iteration, distinct, filter and join each use
 * up the rows that are left, so a set can be read only once, and close skips the rest.
 */
public class ListDataSet implements DataSet {
	private final List<Row> rows;
	private int next;

	public ListDataSet(List<Row> rows) {
		this.rows = rows;
	}

	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	@Override
	public boolean hasNext() {
		return next < rows.size();
	}

	@Override
	public Row next() {
		return rows.get(next++);
	}

	@Override
	public void close() {
		next = rows.size();
	}

	@Override
	public DataSet distinct() {
		return new ListDataSet(new ArrayList<>(new LinkedHashSet<>(remaining())));
	}

	@Override
	public DataSet filter(String expression) {
		String[] parts = expression.split("!=|=", 2);
		boolean equal = !expression.contains("!=");
		String column = parts[0].trim();
		String value = parts[1].trim().replace("'", "");
		List<Row> kept = new ArrayList<>();
		for (Row row : remaining()) {
			if (DataStore.same(row.get(column), value) == equal) {
				kept.add(row);
			}
		}
		return new ListDataSet(kept);
	}

	@Override
	public JoinDataSet join(DataSet right, JoinType type) {
		return new JoinDataSet(this, right);
	}

	List<Row> remaining() {
		List<Row> rest = new ArrayList<>(rows.subList(next, rows.size()));
		next = rows.size();
		return rest;
	}

	/** The join under construction: inner join on equal columns. */
	public static class JoinDataSet {
		private final ListDataSet left;
		private final DataSet right;
		private String leftField;
		private String rightField;
		private String[] fields;

		JoinDataSet(ListDataSet left, DataSet right) {
			this.left = left;
			this.right = right;
		}

		public JoinDataSet on(String leftField, String rightField) {
			this.leftField = leftField;
			this.rightField = rightField;
			return this;
		}

		public JoinDataSet select(String[] fields) {
			this.fields = fields;
			return this;
		}

		public DataSet finish() {
			List<Row> rightRows = new ArrayList<>();
			right.forEach(rightRows::add);
			List<Row> joined = new ArrayList<>();
			for (Row l : left.remaining()) {
				for (Row r : rightRows) {
					if (DataStore.same(l.get(leftField), r.get(rightField))) {
						Map<String, Object> columns = new LinkedHashMap<>();
						for (String field : fields) {
							columns.put(field, ((MapRow) l).columns.containsKey(field) ? l.get(field) : r.get(field));
						}
						joined.add(new MapRow(columns));
					}
				}
			}
			return new ListDataSet(joined);
		}
	}
}
