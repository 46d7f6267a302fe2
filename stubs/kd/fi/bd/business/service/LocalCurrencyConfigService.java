// Stand-in for the base-data module's multi-local-currency setup: the enabled bd_localcurrency rows of a book.
package kd.fi.bd.business.service;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

public class LocalCurrencyConfigService {
	public static Collection<LocalCurrencyConfigVO> queryEnableCurrencies(long orgId, long bookTypeId) {
		QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("booktype", "=", bookTypeId)).and(new QFilter("enable", "=", true));
		return Arrays.stream(BusinessDataServiceHelper.load("bd_localcurrency", "number,name,currency", filter.toArray()))
				.map(c -> new LocalCurrencyConfigVO(c.getString("number"), c.getLocaleString("name"), c.getLong("currency_id")))
				.collect(Collectors.toList());
	}
}
