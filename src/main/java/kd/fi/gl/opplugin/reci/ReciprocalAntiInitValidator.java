/*
 * Checks rows in one batch: it collects every row's account master id, fetches in one query the
 * masters with an ended init state in the operation's org and book type, then flags each row whose
 * master is missing from that result.
 */
package kd.fi.gl.opplugin.reci;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Anti-init needs an ended reciprocal init state for some version of the row's account.
 */
public class ReciprocalAntiInitValidator extends AbstractValidator {

	@Override
	public void validate() {
		// A set, so rows that share a master add only one value to the in-filter.
		Set<Long> masterIds = Arrays.stream(dataEntities)
				.map(e -> e.getDataEntity().getLong("account.masterid")).collect(Collectors.toSet());
		// Both option variables, "org" and "bookstype", must hold numeric ids, or Long.parseLong
		// throws before any row is checked.
		QFilter[] filters = { new QFilter("org", "=", Long.parseLong(getOption().getVariableValue("org"))),
				new QFilter("booktype", "=", Long.parseLong(getOption().getVariableValue("bookstype"))),
				new QFilter("isendinit", "=", true), new QFilter("account.masterid", "in", masterIds) };
		Set<Long> endedMasterIds = QueryServiceHelper.query("gl_reci_init_state", "account.masterid", filters).stream()
				.map(r -> r.getLong("account.masterid")).collect(Collectors.toSet());
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject account = dataEntity.getDataEntity().getDynamicObject("account");
			// One error for each failing row, naming the account number, so a batch can report
			// several accounts at once.
			if (!endedMasterIds.contains(account.getLong("masterid"))) {
				addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
						"科目%s未结束往来初始化，不能反初始化。", "ReciprocalAntiInitValidator_0", "fi-gl-opplugin"),
						account.getString("number")));
			}
		}
	}
}
