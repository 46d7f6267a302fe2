/*
 * Checks each reciprocal initialization record being saved against its account, book, currency,
 * end-of-initialization state, dates, amounts, write-off status and assist dimensions, adding one
 * error message and moving on to the next record at the first failed check. Account ids from all
 * records are collected first, so the accounts' checkitementry rows are loaded in one query and
 * looked up by id later. Book info is reused while consecutive records share org and book type,
 * and end-initialization flags and periods are cached per book and account across the loop.
 * Besides checking, validate also writes to records: it fills a missing amount from the other one
 * and replaces the assist group when disabled dimensions are dropped.
 */
package kd.fi.gl.opplugin.reci;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountReciVersionService;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.validate.AssGrpMustInputValidator;

/**
 * 往来初始化数据保存校验
 */
public class ReciprocalInitSaveValidator extends AbstractValidator {
    /**
     * Walks dataEntities in order, and a record with no account gets no check and no message. The
     * caches declared here live for one call only, so they are shared only among records of the
     * same save batch.
     */
    @Override
    public void validate() {

        // bookInfo, lastOrgId and lastBookTypeId together hold the last resolved book; they start
        // null, so the first record that reaches the book step always triggers a lookup.
        AccountBookInfo bookInfo = null;
        Long lastOrgId = null;
        Long lastBookTypeId = null;
        //<账簿ID + "_" + 科目ID,已结束初始化科目ID>
        Map<String,Set<Long>> acctIdsByBook = new HashMap<>();
        //{账簿ID + "_" + 科目ID ，  账簿对应的结束初始化期间ID }
        Map<String, Long> periodByAccount = new HashMap<>();
        //{期间ID， 对应期间}
        Map<Long, DynamicObject> periodMap = new HashMap<>();

        // First pass collects distinct account ids so that one load covers every record; records
        // without an account add nothing.
        Set<Long> accountIds = new HashSet<>(dataEntities.length);
        Arrays.stream(dataEntities).forEach((item) -> {
            DynamicObject init = item.getDataEntity();
            DynamicObject acct = init.getDynamicObject("account");
            if(acct != null){
                accountIds.add(acct.getLong("id"));
            }
        });
        // The account views are loaded with only the checkitementry fields (dimension item,
        // required flag, enabled flag), and these copies, not the account object on the record,
        // are used in the assist-group step.
        QFilter idFilter = new QFilter("id","in",accountIds);
        //加载科目的核算维度属性
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountview", "checkitementry.asstactitem,checkitementry.isrequire,checkitementry.enaccheck", idFilter.toArray());
        // An account id that the load did not return maps to null when looked up later.
        Map<Long,DynamicObject> accountIdDynMap = new HashMap<>(accountIds.size());
        Arrays.stream(accounts).forEach((acct)->{
            accountIdDynMap.put(acct.getLong("id"),acct);
        });

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject reciprocalInit = dataEntity.getDataEntity();
            DynamicObject account = reciprocalInit.getDynamicObject("account");

            if (account == null) {
                continue;
            }

            // Non-reciprocal and non-leaf accounts are rejected before any book lookup is spent on
            // them.
            boolean isAccheck = account.getBoolean("accheck");
            if (!isAccheck) {
                addErrorMessage(dataEntity, ResManager.loadKDString("非往来科目，不可新增往来初始化数据。", "ReciprocalInitSaveValidator_0", "fi-gl-opplugin"));
                continue;
            }

            boolean isLeaf = account.getBoolean("isleaf");
            if (!isLeaf) {
                addErrorMessage(dataEntity, ResManager.loadKDString("非明细科目不可新增往来初始化数据。", "ReciprocalInitSaveValidator_1", "fi-gl-opplugin"));
                continue;
            }

            Long orgId = reciprocalInit.getLong(GLField.id_("org"));
            Long bookTypeId = reciprocalInit.getLong(GLField.id_("booktype"));

            //有切换账簿则需重新获得
            if (!orgId.equals(lastOrgId) || !bookTypeId.equals(lastBookTypeId)) {
                // The book is looked up again only when org or book type differs from the previous
                // checked record's; for example, records (A,1), (A,1), (B,1) cause two lookups. A
                // null result stays cached, so following records with the same org and type also
                // fail with the book error.
                lastOrgId = orgId;
                lastBookTypeId = bookTypeId;
                bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
            }

            if (bookInfo == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("无法获得对应账簿。", "ReciprocalInitSaveValidator_2", "fi-gl-opplugin"));
                continue;
            }

            // acctcurrency picks the currency rule: "descurrency" allows only the currencies in
            // the account's currencyentry, "nocurrency" allows only the book's base currency, and
            // any other value allows any currency.
            String acctCurrency = account.getString("acctcurrency");
            DynamicObject currency = reciprocalInit.getDynamicObject("currency");
            if (currency == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("无法获得对应币种。", "ReciprocalInitSaveValidator_3", "fi-gl-opplugin"));
                continue;
            }

            Long currencyId = reciprocalInit.getLong(GLField.id_("currency"));
            List<Long> desCurrencyList = new ArrayList<>();
            switch (acctCurrency) {
                case "descurrency":
                    // With an empty currencyentry the list stays empty and every currency is
                    // rejected.
                    DynamicObjectCollection coll = account.getDynamicObjectCollection("currencyentry");
                    for (DynamicObject dyn : coll) {
                        Long acctCur = dyn.getLong("currency_id");
                        desCurrencyList.add(acctCur);
                    }
                    if (!desCurrencyList.contains(currencyId)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("该科目只能核算其指定币种。", "ReciprocalInitSaveValidator_4", "fi-gl-opplugin"));
                        continue;
                    }
                    break;
                case "nocurrency":
                    //不核算外币，只能核算本位币
                    if (bookInfo.getBaseCurrencyId() != currencyId) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("该科目仅限于核算本位币。", "ReciprocalInitSaveValidator_5", "fi-gl-opplugin"));
                        continue;
                    }
                    break;
                default:
                    break;
            }

            //是否为结束初始化，结束初始化后该科目的初始数据不可新增
            Set<Long> hadEndInitAcctIdSet = null;//已经结束初始化的科目集合
            DynamicObject period = null;//结束初始化期间
            Long bookId = bookInfo.getId();
            // curPeriodId becomes the end-initialization period for state rows that carry none.
            Long curPeriodId = bookInfo.getCurPeriodId();
            // The cache key joins book id and account id with an underscore; for example, book 10
            // and account 200 give "10_200".
            String bookAcctKey = bookId + "_" + account.get("id");

            // The ended-initialization set and the period data are filled once per book and
            // account, from the versions of that account.
            if (acctIdsByBook.containsKey(bookAcctKey)) {
                hadEndInitAcctIdSet = acctIdsByBook.get(bookAcctKey);
            } else {
                hadEndInitAcctIdSet = new HashSet<Long>();
                // An account table id of 0 on the record means none was set, so the book's account
                // table is used instead.
                Long accountTableId = reciprocalInit.getLong(GLField.id_("accounttable")) == 0L ? bookInfo.getAccountTableId() : reciprocalInit.getLong(GLField.id_("accounttable"));

                IAccountReciVersionService accountReciVersionService = BDGLServiceFactory.getService(IAccountReciVersionService.class);
                long accountId = account.getLong("id");

                // The state query below filters on these returned ids rather than on the single
                // account id.
                Set<Long> reciVersionAcctIds = accountReciVersionService.queryCurrOrgAccCheckIdsById(orgId, accountId);

                QFilter filter = new QFilter("org", "=", orgId);
                filter.and(new QFilter("booktype", "=", bookTypeId));
                filter.and(new QFilter("accounttable", "=", accountTableId));
                filter.and(new QFilter("account", "in", reciVersionAcctIds));

                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "gl_reci_init_state", "account id, endinitperiod, isendinit, booktype", filter.toArray(), null)) {
                    if (ds != null) {
                        for (Row row : ds) {
                            // "id" is the alias given to the account column in the select list, so
                            // acctId is an account id, not the state row's id.
                            Long acctId = row.getLong("id");
                            Boolean isendinit = row.getBoolean("isendinit");
                            // A null isendinit counts as not ended.
                            if (isendinit != null && isendinit) {
                                hadEndInitAcctIdSet.add(acctId);
                            }
                            //没有endinitperiod的值时，默认为当前期间
                            Long endInitPeriodId = row.getLong("endinitperiod");
                            endInitPeriodId = endInitPeriodId == null ? curPeriodId : endInitPeriodId;
                            // Rows are keyed by book and the row's own account id; when that
                            // differs from the record's account, the entry is stored but is not
                            // found by bookAcctKey later.
                            String key = bookId + "_" + acctId;
                            periodByAccount.put(key, endInitPeriodId);
                        }
                    }
                }

                //加载每个科目结束初始化期间
                QFilter qf = new QFilter("id", "in", periodByAccount.values());
                // Queries periods for every value collected so far in periodByAccount, including
                // those from earlier accounts, and merges their begin dates into periodMap.
                DynamicObjectCollection periodColl = QueryServiceHelper.query("bd_period", "id,begindate", qf.toArray());
                for (DynamicObject periodDobj : periodColl) {
                    periodMap.put(periodDobj.getLong("id"), periodDobj);
                }
                // The set is stored even when empty, so the next record with the same book and
                // account skips both queries.
                acctIdsByBook.put(bookAcctKey, hadEndInitAcctIdSet);
            }

            // The record is rejected only when its own account id is among the ended ids; ended
            // flags on other returned ids do not reject it.
            if (hadEndInitAcctIdSet.contains(account.get("id"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("该科目已结束初始化，不可新增往来初始化数据。", "ReciprocalInitSaveValidator_6", "fi-gl-opplugin"));
                continue;
            }
            // When no state row matched this key, or its period was not returned, period is null
            // and the business-date check below is skipped.
            period = periodMap.get(periodByAccount.get(bookAcctKey));
            Date startDate = null;
            if (period != null) {
                startDate = period.getDate("begindate");
            }

            // Both date checks run only when bizdate is set.
            Date bizDate = reciprocalInit.getDate("bizdate");
            if (bizDate != null) {
                // The business date must not be after the first day of the initialization period.
                if (startDate != null && bizDate.after(startDate)) {
                    // after() is strict, so a bizdate equal to the period's begin date passes
                    // while any later date fails.
                    addErrorMessage(dataEntity, ResManager.loadKDString("业务日期不得晚于初始化期间的第一天。", "ReciprocalInitSaveValidator_7", "fi-gl-opplugin"));
                    continue;
                }

                //允许到期日可以与业务日期同时发生
                boolean exDateBeforeBizdate = BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.voucher.expiredatebeforebizdate", false);
                // With the parameter off (its default), a due date earlier than bizdate fails and
                // an equal date passes because before() is strict; with it on, any due date
                // passes.
                Date deadLineDate = reciprocalInit.getDate("deadlinedate");
                if (!exDateBeforeBizdate && deadLineDate != null && deadLineDate.before(bizDate)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("到期日需要大于或等于业务日期。", "ReciprocalInitSaveValidator_8", "fi-gl-opplugin"));
                    continue;
                }
            }

            //币种为本位币时，原币金额与本位币金额互相补齐，且必须相等
            if (bookInfo.getBaseCurrencyId() == currencyId) {
                BigDecimal amountFor = reciprocalInit.getBigDecimal("amountfor");
                BigDecimal amountLocal = reciprocalInit.getBigDecimal("amountlocal");

                // Null amounts count as zero. For example, amountfor 0 and amountlocal 100 sets
                // amountfor to 100; 100 and 0 sets amountlocal to 100; 100 and 90 fails; 100 and
                // 100.00 passes because compareTo ignores scale.
                amountFor = amountFor == null ? BigDecimal.ZERO : amountFor;
                amountLocal = amountLocal == null ? BigDecimal.ZERO : amountLocal;
                if (amountFor.signum() == 0) {
                    reciprocalInit.set("amountfor", amountLocal);
                } else {
                    if (amountLocal.signum() == 0) {
                        reciprocalInit.set("amountlocal", amountFor);
                    } else {
                        if (amountFor.compareTo(amountLocal) != 0) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("该币种与账簿本位币一致，原币金额和本位币金额必须相等。", "ReciprocalInitSaveValidator_9", "fi-gl-opplugin"));
                            continue;
                        }
                    }
                }
            }

            // Amounts are read again after the fill above, so a base-currency record reaching here
            // has both zero or both equal and non-zero; for another currency, one zero amount is
            // allowed as long as the other is not zero.
            BigDecimal amountfor = reciprocalInit.getBigDecimal("amountfor");
            BigDecimal amountlocal = reciprocalInit.getBigDecimal("amountlocal");
            if (BigDecimal.ZERO.compareTo(amountfor) == 0 && BigDecimal.ZERO.compareTo(amountlocal) == 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("原币金额、本位币金额不允许同时为零，请检查是否录入。", "ReciprocalInitSaveValidator_13", "fi-gl-opplugin"));
                continue;
            }

            DynamicObject record = reciprocalInit.getDynamicObject("reciprocalrecord");
            if (record != null) {
                String status = record.getString("status");
                // A record linked to a reciprocal record whose status is "1" or "2" is rejected.
                if ("1".equals(status) || "2".equals(status)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("往来账记录已生成且已发生核销，不可修改。", "ReciprocalInitSaveValidator_10", "fi-gl-opplugin"));
                    continue;
                }
            }

            DynamicObject assgrp = reciprocalInit.getDynamicObject("assgrp");
            // A missing assist group adds an error without continue; this is the last check, so
            // the loop moves on anyway.
            if (assgrp == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写核算维度。", "ReciprocalInitSaveValidator_11", "fi-gl-opplugin"));
            } else {
                // Swaps in the loaded account that holds the checkitementry fields, which both the
                // required-dimension check and the loop below read.
                account = accountIdDynMap.get(account.getLong("id"));
                String validateMsg = AssGrpMustInputValidator.validateReciprocalInit(reciprocalInit,account);
                if(validateMsg != null){
                    addErrorMessage(dataEntity, validateMsg);
                    continue;
                }
                // The group's value is JSON keyed by flex field names; parsing it gives a mutable
                // map of dimension values.
                String value = assgrp.getString("value");
                Map<String, Object> valueMap = JSONObject.parseObject(value);
                DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
                boolean markAccheck = false;

                /* 将关闭核算维度属性启用为否的核算维度过滤掉 */
                for(DynamicObject assistRow : assistEntry){
                    Boolean enaccheck = assistRow.getBoolean("enaccheck");
                    String flexField = assistRow.getString("asstactitem.flexfield");
                    // Each dimension whose enaccheck is off is removed from the map, and
                    // markAccheck is set even when the map held no value for that field.
                    if(!enaccheck){
                        valueMap.remove(flexField);
                        markAccheck = true;
                    }
                }
                if(markAccheck){
                    //重建核算维度
                    Long assgrpId = ReciprocalUtils.rebuildAssgrpId(valueMap);
                    if(assgrpId == null || assgrpId == 0L){
                        addErrorMessage(dataEntity, ResManager.loadKDString("填写往来核算维度。", "ReciprocalInitSaveValidator_12", "fi-gl-opplugin"));
                        continue;
                    }
                    // The loaded group object is cleared before the new id is written, so the
                    // record refers to the rebuilt group.
                    reciprocalInit.set("assgrp", null);
                    reciprocalInit.set(GLField.id_("assgrp"), assgrpId);
                }

            }
        }
    }
}
