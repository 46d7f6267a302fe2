package kd.fi.gl.accsys;

import kd.bos.dataentity.entity.DynamicObject;

public final class AccSysUtil {

	private AccSysUtil() {
	}

	/** The book of the org and book type, or null when there is none. */
	public static AccountBookInfo getBookFromAccSys(long orgId, long bookTypeId) {
		DynamicObject book = AccountBookInfo.load(orgId, bookTypeId);
		return book == null ? null : new AccountBookInfo(book);
	}
}
