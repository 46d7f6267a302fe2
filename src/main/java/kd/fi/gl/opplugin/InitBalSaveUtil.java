/*
 * Builds select expressions that read the amount columns of each extra local currency under an
 * alias. For example, kind "debit" with currency number "2" gives "debitlocal_2 debit_2".
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

public final class InitBalSaveUtil {

	private InitBalSaveUtil() {
	}

	/** For each extra local currency and amount kind: "<kind>local_<number> <kind>_<number>". */
	public static List<String> getMulLocalAmtSelector(Collection<LocalCurrencyConfigVO> configs, String... kinds) {
		List<String> selectors = new ArrayList<>();
		for (LocalCurrencyConfigVO config : configs) {
			for (String kind : kinds) {
				selectors.add(kind + "local_" + config.getNumber() + " " + alias(kind, config));
			}
		}
		return selectors;
	}

	/**
	 * InitBalSumData reads rows by this alias, so both places must build it the same way.
	 */
	static String alias(String kind, LocalCurrencyConfigVO config) {
		return kind + "_" + config.getNumber();
	}
}
