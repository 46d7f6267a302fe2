package kd.fi.gl.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks of reversing (red) vouchers against the vouchers they reverse.
 */
public final class VoucherAgainst {
	private static final String[] AMOUNTS = { "debitlocal", "creditlocal", "debitori", "creditori" };

	private VoucherAgainst() {
	}

	/**
	 * The original is the srcentity of the gl_reverserelation whose tgtentity is this voucher. With
	 * checkEntries its entries must be this voucher's entries with the amounts negated. Returns ""
	 * when the voucher is valid, otherwise the message.
	 */
	public static String saveValidator(DynamicObject voucher, boolean checkEntries) {
		DynamicObjectCollection relations = QueryServiceHelper.query("gl_reverserelation", "srcentity",
				new QFilter("tgtentity", "=", voucher.getLong("id")).toArray());
		DynamicObject original = relations.isEmpty() ? null
				: BusinessDataServiceHelper.loadSingle("gl_voucher", "id,entries",
						new QFilter("id", "=", relations.get(0).getLong("srcentity")).toArray());
		if (original == null) {
			return ResManager.loadKDString("冲销凭证的原凭证不存在，可能已被删除。", "VoucherAgainst_0", "fi-gl-opplugin");
		}
		if (checkEntries && !entryKeys(original, true).equals(entryKeys(voucher, false))) {
			return ResManager.loadKDString("冲销凭证的分录与原凭证不符，应为原凭证分录的金额取反。", "VoucherAgainst_1",
					"fi-gl-opplugin");
		}
		return "";
	}

	/**
	 * One sorted key per entry: account, currency, dimension group and the amounts (negated if asked).
	 */
	private static List<String> entryKeys(DynamicObject voucher, boolean negate) {
		List<String> keys = new ArrayList<>(8);
		for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
			StringBuilder key = new StringBuilder().append(entry.getLong("account_id")).append('|')
					.append(entry.getLong("currency_id")).append('|').append(entry.getLong("assgrp_id"));
			for (String amount : AMOUNTS) {
				BigDecimal value = entry.getBigDecimal(amount);
				key.append('|').append((negate ? value.negate() : value).stripTrailingZeros().toPlainString());
			}
			keys.add(key.toString());
		}
		Collections.sort(keys);
		return keys;
	}
}
