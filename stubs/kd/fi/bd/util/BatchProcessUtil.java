// Stand-in for the base-data module's batch helper: runs a query per batch of ids and unites the rows.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import com.google.common.collect.Lists;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.Row;

public class BatchProcessUtil {
	private static final int BATCH_SIZE = 1000;

	public static <T> DataSet batchQueryDataSet(Collection<T> ids, Function<List<T>, DataSet> batchQuery) {
		List<List<T>> batches = ids.isEmpty() ? Collections.singletonList(new ArrayList<>()) : Lists.partition(new ArrayList<>(ids), BATCH_SIZE);
		List<Row> rows = new ArrayList<>();
		for (List<T> batch : batches) {
			try (DataSet dataSet = batchQuery.apply(batch)) {
				dataSet.forEachRemaining(rows::add);
			}
		}
		return new ListDataSet(rows);
	}
}
