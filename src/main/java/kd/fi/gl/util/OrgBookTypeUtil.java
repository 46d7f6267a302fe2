/*
 * Builds the underscore-joined id keys and parses them back: createGroupKey joins any number of
 * ids, getIdArrayFromKeySplit turns each part back into a Long, and the tuple method reads the
 * first two parts as org and book type.
 */
package kd.fi.gl.util;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;

/**
 * Keys made of ids joined by "_", e.g. org 100 and book type 10 give "100_10".
 */
public final class OrgBookTypeUtil {
	private static final String SEPARATOR = "_";

	private OrgBookTypeUtil() {
	}

	public static String createGroupKey(long... ids) {
		return Arrays.stream(ids).mapToObj(String::valueOf).collect(Collectors.joining(SEPARATOR));
	}

	public static Tuple<Long, Long> getOrgIdBookTypeIdTupleByGroupKey(String key) {
		Long[] ids = getIdArrayFromKeySplit(key);
		// A third part, as in "100_10_5", is ignored; a key with fewer than two parts throws
		// ArrayIndexOutOfBoundsException.
		return new Tuple<>(ids[0], ids[1]);
	}

	public static Long[] getIdArrayFromKeySplit(String key) {
		// A part that is not a number throws NumberFormatException.
		return Arrays.stream(key.split(SEPARATOR)).map(Long::valueOf).toArray(Long[]::new);
	}
}
