/*
 * Runs two checks over one voucher's entries and stops at the first failure, returning an error
 * result. The first check rejects the voucher when a deleted entry, whose original id no longer
 * appears among the current entries, is reported as written off. The second check loads the
 * end-of-initialization period for each reciprocal account master on the voucher. It rejects the
 * voucher when the voucher's period comes before that end-init period.
 */
package kd.fi.gl.voucher.validate.entry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

public class ReciValidator implements IVchEntriesSummaryValidator{
    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
        ValidateResult result = ValidateResult.create();
        Set<Object> entryOidSet = vchExtDataEntityWrapper.getEntryOidSet();
        DynamicObjectCollection entries = vchExtDataEntityWrapper.getEntries();
        if (!entryOidSet.isEmpty() && entries != null) {
            Set<Object> entryNidSet = new HashSet<>(8);
            for (DynamicObject entry : entries) {
                long entryId = entry.getLong("id");
                // Entries with id 0 are left out, so they never count as matching an original
                // entry.
                if (0L != entryId) {
                    entryNidSet.add(entryId);
                }
            }
            // 去掉仍存在于当前凭证中的分录ID
            entryOidSet.removeAll(entryNidSet);
            // 原分录id不在新分录id集合中，则有分录被删除，检查其中是否有已核销分录
            if (!entryOidSet.isEmpty()) {
                long voucherId = vchExtDataEntityWrapper.getVchDynWrapper().getId();
                // Each remaining original id is cast to Long; an element of another type would
                // throw a ClassCastException.
                List<Long> ids = entryOidSet.stream().map(x -> (Long) x).collect(Collectors.toList());
                Set<Long> writeOffEntryIds = ReciprocalUtils.writeOffEndtryIds(voucherId, ids);
                // A non-empty result means at least one removed entry was written off, and
                // submission is refused.
                if (!writeOffEntryIds.isEmpty()) {
                    return result.setErrorMsg(ResManager.loadKDString("存在已核销分录被删除，不允许提交凭证。",
                            "ReciValidator_0", GLApp.instance.oppluginModule(), new Object[0]));
                }
            }
        }

        // 科目结束往来初始化的期间校验
        //<组织ID-账簿类型ID-科目masterId,结束往来初始化期间ID>
        Map<String, Long> map = new HashMap<>();
        List<Long> acAccMasterIdList = vchExtDataEntityWrapper.getAcAccMasterIdList();
        if (!acAccMasterIdList.isEmpty()) {
            IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);
            // The query is limited to this voucher's org, book type, account table and period, and
            // to its reciprocal account masters.
            try (DataSet initStateDataSet = reciprocalService.queryCurEndInitDataSet(this.getClass().getName(),
                    vchExtDataEntityWrapper.getOrgId(), vchExtDataEntityWrapper.getBookTypeId(),
                    vchExtDataEntityWrapper.getAccountTable().getAcctTableID(),
                    vchExtDataEntityWrapper.getPeriodId(), new HashSet<>(acAccMasterIdList),
                    "org,booktype,account.masterid,endinitperiod", null)) {
                for (Row row : initStateDataSet) {
                    // Uses "-" as separator. It must stay in step with the key built below.
                    String key = row.getLong("org") + "-"
                            + row.getLong("booktype") + "-"
                            + row.getLong("account.masterid");
                    // If two rows share a key, the later row's end-init period replaces the
                    // earlier one.
                    map.put(key, row.getLong("endinitperiod"));
                }
            }
        }
        // 遍历当前凭证的科目
        for (Long acctId : acAccMasterIdList) {
            String key = vchExtDataEntityWrapper.getOrgId() + "-"
                    + vchExtDataEntityWrapper.getBookTypeId() + "-"
                    + acctId;
            // 有往来科目期初,判断结束往来初始化时间
            if (map.containsKey(key)) {
                // 结束往来初始化期间
                Long endInitPeriodId = map.get(key);
                // 凭证期间小于结束往来初始化期间，报错
                if (vchExtDataEntityWrapper.getPeriodId() < endInitPeriodId) {
                    return result.setErrorMsg(
                            ResManager.loadKDString("科目结束往来初始化期间大于凭证当前期间，不允许提交凭证。",
                                    "ReciValidator_1", GLApp.instance.oppluginModule(), new Object[0]));
                }
            }
        }
        // Reaching here means neither check failed, so the freshly created result carries no
        // error.
        return result;
    }
}
