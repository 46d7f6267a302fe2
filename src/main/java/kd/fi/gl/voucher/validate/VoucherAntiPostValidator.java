/*
 * Checks each voucher in an unpost request and attaches at most one error per voucher. A first
 * pass gathers all voucher ids and the ids whose sourcetype is "c". Three bulk lookups follow:
 * reversal relations, filing records, and which "c" vouchers hit an ended reciprocal
 * initialization. A second pass then tests each voucher in a fixed order: reversed, closed period,
 * disabled book, not posted, filed, and ended initialization. Each test runs only when all earlier
 * ones passed, so only the first failure is reported.
 */
package kd.fi.gl.voucher.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.util.GLUtil;

public class VoucherAntiPostValidator extends AbstractValidator {

	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		// Registers the localized name of the unpost operation for this validator.
		setOperationName(ResManager.loadKDString("反过账", "VoucherAntiPostValidator_0", "fi-gl-opplugin", new Object[0]));
	}

	@Override
	public void validate() {
		// 凭证ID集合
		Set<Long> ids = new HashSet<>(dataEntities.length);
		// 期初凭证Id集合
		Set<Long> carryOverVchIds = new HashSet<>(dataEntities.length);

		for (ExtendedDataEntity dataEntity : dataEntities) {
			// The id is unboxed to a primitive long, so an entity without an id fails here with a
			// NullPointerException.
			long id = (Long) dataEntity.getValue("id");
			ids.add(id);
			if ("c".equals(dataEntity.getValue("sourcetype"))) {
				carryOverVchIds.add(id);
			}
		}
		// 不能反过账已被冲销的凭证
		QFilter sourceIdF = new QFilter("srcentity", "in", ids);
		// Any voucher that appears as srcentity in a reversal relation is treated as already
		// reversed and gets the first error below.
		DynamicObjectCollection againsts = QueryServiceHelper.query("gl_reverserelation", "srcentity",
				new QFilter[] { sourceIdF });
		Set<Long> againstVouchers = new HashSet<>(againsts.size());
		for (DynamicObject against : againsts) {
			long againstVoucher = against.getLong("srcentity");
			againstVouchers.add(againstVoucher);
		}
		// 已经归档的凭证不允许反过账
		QFilter fvchId = new QFilter("voucherid", "in", ids);
		QFilter fstatus = new QFilter("filingstatus ", "=", "1");
		DynamicObjectCollection existVchs = QueryServiceHelper.query("gl_filingdata", "voucherid",
				new QFilter[] { fvchId, fstatus });
		Set<Long> existVchIds = new HashSet<>(existVchs.size());
		for (DynamicObject existVch : existVchs) {
			existVchIds.add(existVch.getLong("voucherid"));
		}

		// 期初凭证Id与对应科目编码集合
		Map<Long, String> hadEndInitVchAcctNumMap = hadEndInitCarryOverVchToAcctNums(carryOverVchIds);

		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject voucher = dataEntity.getDataEntity();
			if (againstVouchers.contains(voucher.getLong("id"))) {
				this.addMessage(dataEntity, ResManager.loadKDString("凭证已冲销，无法反过账。",
						"VoucherAntiPostValidator_1", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
			} else {
				// The account book is read from cache once per voucher, so many vouchers sharing a
				// book do not reload it.
				DynamicObject book = BusinessDataServiceHelper
						.loadSingleFromCache(voucher.getLong("book_id"), "gl_accountbook");
				Long curPeriodId = book.getDynamicObject("curperiod").getLong("id");
				Long vchPeriodId = voucher.getDynamicObject("period").getLong("id");
				// 查询组织账簿类型下已打开的期间
				List<Long> opPeriod = GLUtil.getOpenPeriod(voucher.getLong("org.id"), voucher.getLong("booktype.id"));
				// Period ids are compared as numbers. For example, with current period 5 and
				// voucher period 3, the voucher is rejected unless 3 is in the open-period list;
				// period 5 or later always passes this check.
				if (vchPeriodId < curPeriodId && (!opPeriod.contains(vchPeriodId))) {
					this.addMessage(dataEntity,
							ResManager.loadKDString("凭证所属期间已结账，请先反结账后再操作凭证。", "VoucherAntiPostValidator_2",
									"fi-gl-opplugin", new Object[0]),
							ErrorLevel.Error);
				} else {
					String enable = book.getString("enable");
					// A book whose enable value is "0" blocks every voucher in it.
					if ("0".equals(enable)) {
						this.addMessage(dataEntity, ResManager.loadKDString("无法操作已禁用账簿的凭证。",
								"VoucherAntiPostValidator_3", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
					} else if (!voucher.getBoolean("ispost")) {
						this.addMessage(dataEntity, ResManager.loadKDString("已过账凭证才允许反过账。",
								"VoucherAntiPostValidator_4", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
					} else {
						long id = voucher.getLong("id");
						if (existVchIds.contains(id)) {
							this.addMessage(dataEntity, ResManager.loadKDString("已经归档的凭证不允许反过账。",
									"VoucherAntiPostValidator_5", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
						} else {
							// The map holds one account number per voucher id, so a voucher with
							// several matching accounts names only the last one stored.
							if (hadEndInitVchAcctNumMap.containsKey(id)) {
								this.addMessage(
										dataEntity,
										String.format(
												ResManager.loadKDString(
														"请先反结束组织：%1$s，账簿：%2$s，科目：%3$s的往来余额初始化，再反过账凭证。",
														"VoucherAntiPostValidator_6", "fi-gl-opplugin",
														new Object[0]),
												voucher.getString("org.number"), voucher.getString("booktype.name"),
												hadEndInitVchAcctNumMap.get(id)),
										ErrorLevel.Error);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns voucher id to account number for "c" vouchers that have an entry on a
	 * reciprocal-check account (accheck = 1) whose initialization ended in the voucher's own
	 * period.
	 */
	private Map<Long, String> hadEndInitCarryOverVchToAcctNums(Set<Long> carryOverVchIds) {
		Map<Long, String> hadEndInitVchAcctNumMap = new HashMap<>(8);
		if (!carryOverVchIds.isEmpty()) {
			// 凭证ID，组织，账簿类型，期间，科目主ID，科目编码
			String vchEntrySelector = "id,org,booktype,period.id period"
					+ ",entries.account.masterid masterid,entries.account.number number";
			QFilter vchIdsFilter = new QFilter("id", "in", carryOverVchIds);
			QFilter accheckFilter = new QFilter("entries.account.accheck", "=", "1");
			// 查询期初凭证的往来核算科目分录数据集
			try (DataSet carryOverVchDt = VoucherQueryUtils.queryDataSet(vchEntrySelector,
					new QFilter[] { vchIdsFilter, accheckFilter }, null, -1)) {
				Set<Long> orgIds = new HashSet<>(8);
				Set<Long> bookTypeIds = new HashSet<>(8);
				Set<Long> accheckAccountMIds = new HashSet<>(8);
				// KEY为期初凭证的 组织，账簿，期间，科目
				// VALUE为 凭证ID与科目编码
				Map<String, HashMap<Long, String>> carryOverVchAcctNumMap = new HashMap<>(8);
				// Each row is one voucher entry on an accheck account, so a voucher with several
				// such entries yields several rows.
				for (Row row : carryOverVchDt) {
					Long orgId = row.getLong("org");
					Long bookTypeId = row.getLong("booktype");
					Long periodId = row.getLong("period");
					Long accountMId = row.getLong("masterid");
					Long vchId = row.getLong("id");
					String accountNumber = row.getString("number");

					orgIds.add(orgId);
					bookTypeIds.add(bookTypeId);
					accheckAccountMIds.add(accountMId);

					// For example, org 100, book type 2, period 7 and account master 55 give
					// "100_2_7_55". The layout must match the one built in getReciInitKeys, where
					// the period slot holds endinitperiod.
					String vchKey = orgId + "_" + bookTypeId + "_" + periodId + "_" + accountMId;
					carryOverVchAcctNumMap.computeIfAbsent(vchKey, k -> {
						return new HashMap<>(8);
					}).put(vchId, accountNumber);
				}

				// Org, book type and account are filtered as independent sets, so combinations no
				// voucher uses can come back; only exact key matches below count.
				Set<String> reciInitKeys = getReciInitKeys(orgIds, bookTypeIds, accheckAccountMIds);

				// 有期初凭证并且科目已结束往来初始化，将对应的凭证全部放入
				for (Map.Entry<String, HashMap<Long, String>> entry : carryOverVchAcctNumMap.entrySet()) {
					String entryKey = entry.getKey();
					// K期初凭证ID V科目编码
					Map<Long, String> vchIdToAccountNumMap = entry.getValue();
					// A key matches only when the voucher's period equals the end-init period; any
					// other period leaves the voucher unflagged.
					if (reciInitKeys.contains(entryKey)) {
						hadEndInitVchAcctNumMap.putAll(vchIdToAccountNumMap);
					}
				}
			}
		}
		return hadEndInitVchAcctNumMap;
	}

	/**
	 * Builds the underscore keys of gl_reci_init_state rows with isendinit = 1, placing
	 * endinitperiod in the period position.
	 */
	private Set<String> getReciInitKeys(Set<Long> orgIds, Set<Long> bookTypeIds, Set<Long> accheckAccountMIds) {
		List<QFilter> reciInitFilters = new ArrayList<>();
		reciInitFilters.add(new QFilter("org", "in", orgIds));
		reciInitFilters.add(new QFilter("booktype", "in", bookTypeIds));
		reciInitFilters.add(new QFilter("account.masterid", "in", accheckAccountMIds));
		reciInitFilters.add(new QFilter("isendinit", "=", "1"));
		Set<String> reciInitKeys = new HashSet<>(8);
		try (DataSet reciInitDt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_reci_init_state",
				"org,booktype,account.masterid masterid,endinitperiod", reciInitFilters.toArray(new QFilter[0]), null,
				-1)) {
			for (Row row : reciInitDt) {
				String reciInitKey = row.getLong("org") + "_" + row.getLong("booktype") + "_"
						+ row.getLong("endinitperiod") + "_" + row.getLong("masterid");
				reciInitKeys.add(reciInitKey);
			}
		}
		return reciInitKeys;
	}
}
