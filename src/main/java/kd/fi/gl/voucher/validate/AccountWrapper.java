/*
 * Wraps an account object behind a package-private factory, keeping SELECT_FIELDS as a
 * comma-separated list of account fields.
 */
package kd.fi.gl.voucher.validate;

import kd.bos.dataentity.entity.DynamicObject;

public class AccountWrapper {
	static final String SELECT_FIELDS = "id,masterid,number,name,accheck,isleaf,dc,acctcurrency,accounttable";
	private final DynamicObject account;

	private AccountWrapper(DynamicObject account) {
		this.account = account;
	}

	static AccountWrapper create(DynamicObject account) {
		return new AccountWrapper(account);
	}

	public DynamicObject getAccount() {
		return account;
	}
}
