// Stand-in for the platform's query result: rows read once, in order.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

	@Override
	void close();

	DataSet distinct();

	/** Keeps the rows matching "field = value" or "field != value". */
	DataSet filter(String expression);

	ListDataSet.JoinDataSet join(DataSet right, JoinType type);
}
