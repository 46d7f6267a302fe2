// Stand-in for the base-data module's dimension query info: the entity type and the dimension filters.
package kd.fi.bd.business.vo;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FlexDynamicOrmVO {
	private final MainEntityType mainEntityType;
	private final List<QFilter> filters;

	public FlexDynamicOrmVO(MainEntityType mainEntityType, List<QFilter> filters) {
		this.mainEntityType = mainEntityType;
		this.filters = filters;
	}

	public MainEntityType getMainEntityType() {
		return mainEntityType;
	}

	public List<QFilter> getFilters() {
		return filters;
	}
}
