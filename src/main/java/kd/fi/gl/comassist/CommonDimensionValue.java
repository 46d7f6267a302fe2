/*
 * Builds a hashable key from the org, the book type and the values of a row's balanced common
 * dimensions, for grouping balance rows. Values sit in the fixed key order of ComAssistTable, so
 * equal keys line up position by position. equals and hashCode compare the array's contents rather
 * than its identity.
 */
package kd.fi.gl.comassist;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Row;
import kd.fi.gl.comassist.model.ComAssistTable;

/** The values of a book's balanced common dimensions on one balance row; 0 where a dimension is not balanced. */
public final class CommonDimensionValue {

	public final long org;
	public final long bookType;
	public final long[] commonAssists;

	private CommonDimensionValue(long org, long bookType, long[] commonAssists) {
		this.org = org;
		this.bookType = bookType;
		this.commonAssists = commonAssists;
	}

	/**
	 * A slot stays 0 when the book has no setup, or the key is unconfigured or not balanced, or
	 * the row value is null. For example, with only comassist2 balanced and the row giving 7, the
	 * array is [0, 7, 0, 0].
	 */
	public static CommonDimensionValue createOnlyBalanced(long org, long bookType, Row row) {
		List<String> keys = ComAssistTable.getMaxCommonAssistKeys();
		long[] values = new long[keys.size()];
		ComAssistTable.get(org, bookType).ifPresent(table -> {
			for (int i = 0; i < values.length; i++) {
				String key = keys.get(i);
				if (table.getCommonAssist(key).filter(assist -> assist.isBalanced).isPresent()) {
					Long value = row.getLong(key);
					values[i] = value == null ? 0L : value;
				}
			}
		});
		return new CommonDimensionValue(org, bookType, values);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CommonDimensionValue)) {
			return false;
		}
		CommonDimensionValue other = (CommonDimensionValue) obj;
		return org == other.org && bookType == other.bookType && Arrays.equals(commonAssists, other.commonAssists);
	}

	@Override
	public int hashCode() {
		return 31 * (31 * Long.hashCode(org) + Long.hashCode(bookType)) + Arrays.hashCode(commonAssists);
	}
}
