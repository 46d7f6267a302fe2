/*
 * Reads one gl_accountbook row selected by org and book type and copies its reference ids and two
 * flags into final fields, so an instance does not change after construction. The public
 * constructor loads the row itself, while AccSysUtil loads first and calls the package constructor
 * only when a row exists, returning null otherwise.
 */
package kd.fi.gl.accsys;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The account book (gl_accountbook) of an org and book type.
 */
public class AccountBookInfo {

	private final long id;
	private final long orgId;
	private final long bookTypeId;
	private final long accountTableId;
	private final long baseCurrencyId;
	private final long periodTypeId;
	private final long curPeriodId;
	private final boolean budget;
	private final boolean isendinit;

	/**
	 * Unlike AccSysUtil.getBookFromAccSys, this does not check for a missing row before reading
	 * it.
	 */
	public AccountBookInfo(long orgId, long bookTypeId) {
		this(load(orgId, bookTypeId));
	}

	AccountBookInfo(DynamicObject book) {
		id = book.getLong("id");
		orgId = book.getLong("org_id");
		bookTypeId = book.getLong("bookstype_id");
		accountTableId = book.getLong("accounttable_id");
		baseCurrencyId = book.getLong("basecurrency_id");
		periodTypeId = book.getLong("periodtype_id");
		curPeriodId = book.getLong("curperiod_id");
		budget = book.getBoolean("isbudget");
		isendinit = book.getBoolean("isendinit");
	}

	/**
	 * Reference fields are selected by name and read back in the constructor through their _id
	 * properties, e.g. org is read as org_id.
	 */
	static DynamicObject load(long orgId, long bookTypeId) {
		return BusinessDataServiceHelper.loadSingle("gl_accountbook",
				"id,org,bookstype,accounttable,basecurrency,periodtype,curperiod,isbudget,isendinit",
				new QFilter[] { new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId) });
	}

	public long getId() {
		return id;
	}

	public long getOrgId() {
		return orgId;
	}

	public long getBookTypeId() {
		return bookTypeId;
	}

	public long getAccountTableId() {
		return accountTableId;
	}

	public long getBaseCurrencyId() {
		return baseCurrencyId;
	}

	public long getPeriodTypeId() {
		return periodTypeId;
	}

	public long getCurPeriodId() {
		return curPeriodId;
	}

	public boolean isBudget() {
		return budget;
	}

	public boolean isIsendinit() {
		return isendinit;
	}
}
