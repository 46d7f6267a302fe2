// Stand-in for the base-data module's flex-field helper: one dimension filter entry per flex field.
package kd.fi.bd.util;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bd.business.vo.AssistFilterEntry;

public class FlexUtils {
	public static List<AssistFilterEntry> loadAssistFilterInfo(Map<String, Set<Object>> flexValueMap) {
		return flexValueMap.entrySet().stream().map(e -> new AssistFilterEntry(e.getKey(), e.getValue())).collect(Collectors.toList());
	}
}
