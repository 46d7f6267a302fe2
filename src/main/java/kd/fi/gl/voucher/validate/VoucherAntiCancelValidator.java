/*
 * Checks vouchers for the "make effective" operation. checkReci first flags, across the whole
 * batch, vouchers whose reciprocal-check accounts are in a period before the end of reciprocal
 * initialisation. Each voucher is then checked in turn: it must still exist in the database, its
 * period must not be closed, and its book must be enabled. Finally its status must be "D", with
 * the stored status preferred over the in-memory one.
 */
package kd.fi.gl.voucher.validate;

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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.voucher.util.VoucherUtils;

public class VoucherAntiCancelValidator extends AbstractValidator {

	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		this.setOperationName(ResManager.loadKDString("凭证生效", "VoucherAntiCancelValidator_0","fi-gl-opplugin" ));
	}

	@Override
	public void validate() {
		// Statuses are read once for the batch and keyed by voucher id. The map serves two uses:
		// finding vouchers that were deleted, and supplying the status for the final check.
		Map<Long,String> map = VoucherUtils.getStatusFromDB(dataEntities);
		checkReci();
		for(ExtendedDataEntity entity : dataEntities) {
			DynamicObject v = entity.getDataEntity();
			// A voucher that was loaded from the database but has no stored status is treated as
			// deleted.
			if(v.getDataEntityState().getFromDatabase() && !map.containsKey(v.getLong("id"))) {
				addErrorMessage(entity,
						 ResManager.loadKDString("该条数据不存在，可能已被删除。", "VoucherAntiCancelValidator_1","fi-gl-opplugin" ));
			}else {
				DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(v.getLong("book_id"), "gl_accountbook");
				Long curPeriodId = book.getDynamicObject("curperiod").getLong("id");// 当前期间
				Long vchPeriodId = v.getDynamicObject("period").getLong("id");// 凭证期间
				List<Long> opPeriod=GLUtil.getOpenPeriod(v.getLong("org.id"),v.getLong("booktype.id"));
				// This is the same closed-period rule as in BaseVoucherValidator: a period id
				// earlier than the book's current period must be in the open-period list.
				if(vchPeriodId < curPeriodId && !opPeriod.contains(vchPeriodId)) {
					addMessage(entity,
							ResManager.loadKDString("凭证所属期间已结账，请先反结账后再操作凭证。", "VoucherAntiCancelValidator_2","fi-gl-opplugin" ),
							ErrorLevel.Error);
				}else {
					String enable = book.getString("enable");
					// A book whose enable value is "0" is treated as disabled.
					if ("0".equals(enable)) {
						addMessage(entity,
								ResManager.loadKDString("无法操作已禁用账簿的凭证。", "VoucherAntiCancelValidator_3","fi-gl-opplugin" ),
								ErrorLevel.Error);
					} else {
						//获取状态
						String status = map.get(v.getLong("id"))!=null?map.get(v.getLong("id")):v.getString("billstatus");
						//状态校验
						validateHandle(entity,status);		
					}
				}
				
			}
		}
	}

	protected void validateHandle(ExtendedDataEntity voucher, String status) {
		if(checkStatus(status)) {
			addErrorMessage(voucher,ResManager.loadKDString("作废凭证才允许生效。", "VoucherAntiCancelValidator_4","fi-gl-opplugin"));
			return ;
		}
	}
	
	private boolean checkStatus(String status) {
		// Only status "D" passes. Any other value, including null, makes validateHandle add the
		// error.
		if("D".equals(status)) {
			return false;
		}
		return true;
	}

	/**
	 * 检查往来核算科目是否已结束初始化
	 */
	private void checkReci() {
		// Accounts flagged accheck are grouped by org, book type, account table and period, and
		// their master ids are collected so that each group needs only one reciprocal-service
		// query.
		Map<String, Set<Long>> acctGroupMap = new HashMap<>(8);
		for (ExtendedDataEntity ex : dataEntities) {
			DynamicObject obj = ex.getDataEntity();
			DynamicObjectCollection col = obj.getDynamicObjectCollection("entries");
			long orgId = obj.getLong("org.id");
			long bookTypeId = obj.getLong("booktype.id");
			long periodId = obj.getLong(GLField.id_("period"));
			for (DynamicObject entry : col) {
				DynamicObject acct = entry.getDynamicObject("account");
				if (null == acct)
					continue;
				if (acct.getBoolean("accheck")) {
					long accountTableId = acct.getLong(GLField.id_("accounttable"));
					long acctMId = acct.getLong("masterid");
					String key = orgId + "-" + bookTypeId + "-" + accountTableId + "-" + periodId;
					acctGroupMap.computeIfAbsent(key, k -> {
						return new HashSet<>(8);
					}).add(acctMId);
				}
			}
		}
		// End-of-initialization period per "org-booktype-accounttable-accountmasterid-period".
		Map<String, Long> map = new HashMap<>();
		if(!acctGroupMap.isEmpty()) {
			for (Map.Entry<String, Set<Long>> entry : acctGroupMap.entrySet()) {
				// The group key is split back into its four ids, in the same order the key was
				// built.
				String[] split = entry.getKey().split("-");
				Long orgId = Long.valueOf(split[0]);
				Long bookTypeId = Long.valueOf(split[1]);
				Long accountTableId = Long.valueOf(split[2]);
				long periodId = Long.parseLong(split[3]);
				Set<Long> acctMIds = entry.getValue();
				// 查询初始化期间
				IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);
				try (DataSet initStateDataSet = reciprocalService.queryCurEndInitDataSet(this.getClass().getName(),
						orgId, bookTypeId, accountTableId, periodId, acctMIds,
						"org,booktype,accounttable,account.masterid,endinitperiod", null)) {
					for (Row obj : initStateDataSet) {
						// The result key places the account master id before the period, which
						// matches the key built in the loop below. For example, org 1, book type
						// 2, table 3, master 4 and period 5 give "1-2-3-4-5".
						String groupKey = obj.getLong("org") + "-" + obj.getLong("booktype") + "-"
								+ obj.getLong("accounttable") + "-" + obj.getLong("account.masterid") + "-" + periodId;
						map.put(groupKey, obj.getLong("endinitperiod"));
					}
				}
			}
		}
		for (ExtendedDataEntity ex : dataEntities) {
			DynamicObject obj = ex.getDataEntity();
			DynamicObjectCollection col = obj.getDynamicObjectCollection("entries");
			for (DynamicObject entry : col) {
				DynamicObject acct = entry.getDynamicObject("account");
				if (null == acct)
					continue;
				if (acct.getBoolean("accheck")) {
					String key = obj.getLong("org.id") + "-" + obj.getLong("booktype.id") + "-"
							+ acct.getLong(GLField.id_("accounttable")) + "-" + acct.getLong("masterid") + "-" + obj.getLong("period.id");
					// An account with no row from the service is skipped and raises no message.
					if (map.containsKey(key)) {
						long period = obj.getLong("period.id");
						Long initPeriod = map.get(key);
						// The comparison uses period ids as an ordering. For example, a voucher in
						// period 5 whose end-init period is 6 gets the message, while a voucher in
						// period 6 or later passes.
						if (period < initPeriod) {
							addMessage(ex, ResManager.loadKDString("科目已结束往来初始化，不允许提交凭证。",
									"VoucherAntiCancelValidator_5", "fi-gl-opplugin"));
						}
					}
				}
			}
		}
	}
}
