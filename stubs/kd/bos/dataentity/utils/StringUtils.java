// Stand-in for the platform's string helpers.
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

public class StringUtils {

	public static String join(Object[] parts, String separator) {
		return Arrays.stream(parts).map(String::valueOf).collect(Collectors.joining(separator));
	}
}
