// Stand-in for the base-data module's extra local currency of a book.
package kd.fi.bd.business.vo;

import kd.bos.dataentity.entity.LocaleString;

public class LocalCurrencyConfigVO {
	private final String number;
	private final LocaleString name;
	private final Long currencyId;

	public LocalCurrencyConfigVO(String number, LocaleString name, Long currencyId) {
		this.number = number;
		this.name = name;
		this.currencyId = currencyId;
	}

	public String getNumber() {
		return number;
	}

	public Long getCurrencyId(long orgId, long bookTypeId) {
		return currencyId;
	}

	public LocaleString getName() {
		return name;
	}
}
