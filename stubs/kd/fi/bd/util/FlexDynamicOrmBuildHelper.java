// Stand-in for the base-data module's dimension query builder: filters rows by the gl_assist groups matching the values.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;

public class FlexDynamicOrmBuildHelper {
	@SuppressWarnings("unchecked")
	public static FlexDynamicOrmVO build(String entityName, Map<String, Set<Object>> flexValueMap, OrmJoinType joinType, boolean flag) {
		Map<String, Set<String>> wanted = flexValueMap.entrySet().stream().filter(e -> !e.getValue().isEmpty())
				.collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().stream().map(FlexDynamicOrmBuildHelper::normalize).collect(Collectors.toSet())));
		List<Long> groupIds = new ArrayList<>();
		try (DataSet groups = QueryServiceHelper.queryDataSet("FlexDynamicOrmBuildHelper", "gl_assist", "id,value", null, null)) {
			for (Row group : groups) {
				Map<String, Object> values = SerializationUtils.fromJsonString(group.getString("value"), Map.class);
				if (wanted.entrySet().stream().allMatch(e -> e.getValue().contains(normalize(values.get(e.getKey()))))) {
					groupIds.add(group.getLong("id"));
				}
			}
		}
		return new FlexDynamicOrmVO(EntityMetadataCache.getDataEntityType(entityName), Collections.singletonList(new QFilter("assgrp", "in", groupIds)));
	}

	private static String normalize(Object value) {
		return value instanceof Number ? String.valueOf(((Number) value).longValue()) : String.valueOf(value);
	}
}
