/*
 * Answers entry-summary validators' questions about one voucher object: its stored entry ids, its
 * entries, its org, book type and period, the master ids of accheck accounts, and its account
 * table. getEntryOidSet reads from the database by the voucher's id. The other methods read only
 * the in-memory object, so they reflect unsaved edits.
 */
package kd.fi.gl.voucher.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * One voucher under entry-summary validation.
 */
public class VchExtDataEntityWrapper {
	private final DynamicObject voucher;

	public VchExtDataEntityWrapper(DynamicObject voucher) {
		this.voucher = voucher;
	}

	/**
	 * The entry ids stored for this voucher, as a new mutable set of Long on each call.
	 */
	public Set<Object> getEntryOidSet() {
		Set<Object> ids = new HashSet<>(8);
		// Each call runs a new query filtered by the voucher's id.
		try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher", "entries.id entryid",
				new QFilter("id", "=", voucher.getLong("id")).toArray(), null)) {
			for (Row row : ds) {
				Long id = row.getLong("entryid");
				// Null and 0 ids are dropped, so only real entry ids remain.
				if (id != null && id != 0L) {
					ids.add(id);
				}
			}
		}
		return ids;
	}

	public DynamicObjectCollection getEntries() {
		return voucher.getDynamicObjectCollection("entries");
	}

	public VchDynWrapper getVchDynWrapper() {
		return new VchDynWrapper(voucher.getLong("id"));
	}

	/**
	 * Master ids of the entry accounts under reciprocal accounting (accheck).
	 */
	public List<Long> getAcAccMasterIdList() {
		List<Long> ids = new ArrayList<>(8);
		for (DynamicObject entry : getEntries()) {
			DynamicObject account = entry.getDynamicObject("account");
			// Entries without an account are skipped; a master used on two entries appears twice,
			// because the list is not deduplicated.
			if (account != null && account.getBoolean("accheck")) {
				ids.add(account.getLong("masterid"));
			}
		}
		return ids;
	}

	public long getOrgId() {
		return voucher.getLong("org.id");
	}

	public long getBookTypeId() {
		return voucher.getLong("booktype.id");
	}

	public long getPeriodId() {
		return voucher.getLong("period.id");
	}

	/**
	 * The account table of the entries' accounts, or the book's when no entry has an account.
	 */
	public AccountTable getAccountTable() {
		for (DynamicObject entry : getEntries()) {
			DynamicObject account = entry.getDynamicObject("account");
			if (account != null) {
				// Only the first entry that has an account decides; later entries are not looked
				// at.
				return new AccountTable(account.getLong("accounttable_id"));
			}
		}
		// When no entry has an account, including when the entry list is empty, the book's table
		// is used; this needs the book reference to be set.
		return new AccountTable(voucher.getDynamicObject("book").getLong("accounttable_id"));
	}

	/**
	 * Holds only the voucher id.
	 */
	public static final class VchDynWrapper {
		private final long id;

		VchDynWrapper(long id) {
			this.id = id;
		}

		public long getId() {
			return id;
		}
	}

	/**
	 * Holds only the account table id.
	 */
	public static final class AccountTable {
		private final long acctTableId;

		AccountTable(long acctTableId) {
			this.acctTableId = acctTableId;
		}

		public long getAcctTableID() {
			return acctTableId;
		}
	}
}
