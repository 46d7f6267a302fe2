/*
 * Wraps a main item object behind a package-private factory, with its own comma-separated
 * SELECT_FIELDS.
 */
package kd.fi.gl.voucher.validate;

import kd.bos.dataentity.entity.DynamicObject;

public class CfMainItemWrapper {
	static final String SELECT_FIELDS = "id,number,name";
	private final DynamicObject item;

	private CfMainItemWrapper(DynamicObject item) {
		this.item = item;
	}

	static CfMainItemWrapper create(DynamicObject item) {
		return new CfMainItemWrapper(item);
	}

	public DynamicObject getItem() {
		return item;
	}
}
