/*
 * Checks imported accounting-dimension balance rows for one org and book type and, for rows that
 * pass, deletes the account's existing gl_initacccurrent records and has TransBalToReciUtil
 * rebuild and save them. validate first works out each account's period, which is the
 * end-of-initialization period from gl_reci_init_state when one exists, or else the book's current
 * period if the account is active then. It groups account master ids under that period and asks
 * BalanceCarryOverUtils which of them still need a carry-over. Those rows get an error, while the
 * others go through importBalance, which uses genExistInitFilter and deleteReciInit before the
 * save step.
 */
package kd.fi.gl.opplugin.reci;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.bd.util.FlexUtils;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.balancecarryover.BalanceCarryOverParam;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.TransBalToReciUtil;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;

/**
 * 核算维度余额导入校验器
 */
public class ReciprocalImportBalValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Both option variables must be present and numeric, because Long.parseLong throws on null
        // or non-numeric text and so fails the whole validation.
        long orgId = Long.parseLong(getOption().getVariableValue("org"));
        long bookTypeId = Long.parseLong(getOption().getVariableValue("bookstype"));

        // 加载核算账簿信息
        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Distinct account ids across all rows, so the init-state query and the account load below
        // each run once for the whole batch.
        Set<Long> accountIds = new HashSet<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject account = (DynamicObject) dataEntity.getDataEntity().get("account");
            accountIds.add(account.getLong("id"));
        }

        // Account id to end-of-initialization period id; accounts with no gl_reci_init_state row
        // whose isendinit is "0" are absent and take the current-period check instead.
        Map<Long, Long> accountAndPeriodMap = new HashMap<>(8);

        // 查找科目结束初始化期间map
        if (!accountIds.isEmpty()) {
            List<QFilter> initStateFilters = new ArrayList<>(8);
            initStateFilters.add(new QFilter("org", "=", orgId));
            initStateFilters.add(new QFilter("booktype", "=", bookTypeId));
            initStateFilters.add(new QFilter("account", "in", accountIds));
            initStateFilters.add(new QFilter("isendinit", "=", "0"));
            DataSet initStateDt = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "gl_reci_init_state", "account, endinitperiod", initStateFilters.toArray(new QFilter[0]), null);
            // If one account has several matching rows, the last one read wins.
            for (Row row : initStateDt) {
                accountAndPeriodMap.put(row.getLong("account"), row.getLong("endinitperiod"));
            }
            initStateDt.close();
        }

        // The current period's end date decides below whether an account without an init-state row
        // is active in that period.
        DynamicObject periodDy = BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter("id", "=", accountBookInfo.getCurPeriodId()).toArray());
        Date periodEndDate = periodDy.getDate("enddate");

        // 加载科目
        Map<Object, DynamicObject> accountMap = BusinessDataServiceHelper.loadFromCache("bd_accountview", accountField, new QFilter[]{new QFilter("id", "in", accountIds)});

        // 需要结转的期间->科目主数据集合
        Map<Long, Set<Long>> periodAcctMIdsMap = new HashMap<>(8);
        // 交易数据在初始期间/本期间内的科目
        Set<Long> retainAccountIds = new HashSet<>(8);
        // Second pass: picks the rows to keep and groups their master ids by period, because the
        // carry-over check runs once per period over all its accounts.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject account = (DynamicObject) dataEntity.getDataEntity().get("account");
            long accountId = account.getLong("id");
            // 判断是否存在科目结束期间
            if (accountAndPeriodMap.containsKey(accountId)) {
                retainAccountIds.add(accountId);
                periodAcctMIdsMap.computeIfAbsent(accountAndPeriodMap.get(accountId), k -> new HashSet<>()).add(account.getLong("masterid"));
            } else {
                // 是否在本期间启用
                DynamicObject accountDyn = accountMap.get(accountId);
                Date startDate = accountDyn.getDate("startdate");
                Date endDate = accountDyn.getDate("enddate");

                // Start is exclusive and end inclusive: a period that ends on the account's start
                // date fails, while one that ends on its end date passes; failing rows are
                // silently skipped later.
                if (periodEndDate.compareTo(startDate) > 0 && periodEndDate.compareTo(endDate) <= 0) {
                    retainAccountIds.add(accountId);
                    periodAcctMIdsMap.computeIfAbsent(accountBookInfo.getCurPeriodId(), k -> new HashSet<>()).add(account.getLong("masterid"));
                }
            }
        }

        // Master ids that still need a balance carry-over in their period; rows for these accounts
        // are rejected, not imported.
        List<Long> needCarryOverAccountMIds = new ArrayList<>(8);
        // 这里判断起始期间，或者当前期间是否已存在结转单据
        for (Map.Entry<Long, Set<Long>> entry : periodAcctMIdsMap.entrySet()) {
            Long periodId = entry.getKey();
            Set<Long> accountMIds = entry.getValue();
            BalanceCarryOverParam param = new BalanceCarryOverParam();
            param.setOrg(orgId);
            param.setBookType(bookTypeId);
            param.setAccountTable(accountBookInfo.getAccountTableId());
            param.setPeriod(periodId);
            needCarryOverAccountMIds.addAll(BalanceCarryOverUtils.needBalanceCarryOverForAccheck(param, accountMIds));
        }

        // Third pass: each kept row is either rejected for pending carry-over or imported, in row
        // order.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject account = (DynamicObject) dataEntity.getDataEntity().get("account");

            // 不符合条件略过
            if (!retainAccountIds.contains(account.getLong("id"))) {
                continue;
            }
            long accountMId = account.getLong("masterid");
            // 判断是否需要结转
            if (needCarryOverAccountMIds.contains(accountMId)) {
                // Looks up the period whose group holds this master id so the message can name it;
                // HashMap order decides which period wins if the id sits in two groups, and the
                // current period is the fallback.
                Optional<Long> optional = periodAcctMIdsMap.keySet().stream().filter(periodKey -> {
                    return periodAcctMIdsMap.get(periodKey).contains(accountMId);
                }).findFirst();
                Long endInitPeriodId = optional.orElseGet(accountBookInfo::getCurPeriodId);

                String accountNumber = account.getString("number");
                DynamicObject endInitPeriodDyn = PeriodUtil.getPeriod(endInitPeriodId, "number");
                String msg = String.format(ResManager.loadKDString("科目%1$s已做过版本化，请先在结束初始化期间%2$s使用余额结转清单生成结转凭证，再导入核算维度余额。", "ReciprocalImportBalValidator_0", "fi-gl-opplugin", new Object[0]), accountNumber, endInitPeriodDyn.getString("number"));
                this.addErrorMessage(dataEntity, msg);
            } else {
                // 导入核算维度余额
                StringBuilder errorMsg = this.importBalance(dataEntity.getDataEntity(), accountBookInfo, accountAndPeriodMap, accountMap);
                // An empty builder means the import succeeded; any text becomes the row's error.
                if (errorMsg.length() > 0) {
                    this.addErrorMessage(dataEntity, errorMsg.toString());
                }
            }
        }
    }

    /**
     * Deletes the account's existing initial dimension records (narrowed by the row's assist group
     * when it has one), then rebuilds and saves them for the chosen period, returning the save
     * step's error text.
     */
    private StringBuilder importBalance(DynamicObject dataEntity, AccountBookInfo accountBookInfo, Map<Long, Long> accountAndPeriodMap, Map<Object, DynamicObject> accountMap) {
        DynamicObject account = (DynamicObject) dataEntity.get("account");
        long accountId = account.getLong("id");
        DynamicObject currency = (DynamicObject) dataEntity.get("currency");
        // 辅助核算项目
        Map<String, Set<Object>> flexMap = new HashMap<>(1);
        DynamicObject accountDyn = accountMap.get(accountId);
        DynamicObjectCollection assistEntries = accountDyn.getDynamicObjectCollection("checkitementry");
        for (DynamicObject assistRow : assistEntries) {
            boolean enAccheck = assistRow.getBoolean("enaccheck");
            if (!enAccheck) {
                continue;
            }
            // Only enabled assist items become keys, each with an empty value set that the row's
            // assist group may fill.
            String flexfield = assistRow.getDynamicObject("asstactitem").getString("flexfield");
            flexMap.put(flexfield, new HashSet<>(1));
        }
        // 设置辅助核算项目
        DynamicObject assgrp = (DynamicObject) dataEntity.get("assgrp");
        // 存在结束期间用结束期间，不存在并且初始启用后为启用期。
        Long endPeriodId = accountAndPeriodMap.get(accountId);
        Long curPeriodId = accountBookInfo.getCurPeriodId();
        // The end-of-initialization period takes precedence; the current period is used only when
        // the account has none.
        Long periodId = endPeriodId == null ? curPeriodId : endPeriodId;

        // With an assist group, only records matching its dimension values are deleted; without
        // one, every record of the account and currency is.
        if (assgrp != null && assgrp.getLong("id") != 0L) {
            // 根据核算维度，查找初始化余额
            String assgrpValue = assgrp.getString("value");
            // The group value is JSON mapping flex field to value; fields that are not enabled
            // assist items on the account are ignored.
            Map<String, Object> assistMap = JSON.parseObject(assgrpValue);

            for (Map.Entry<String, Object> entry : assistMap.entrySet()) {
                String flexField = entry.getKey();
                Set<Object> assgrpValues = flexMap.get(flexField);
                if (assgrpValues != null) {
                    assgrpValues.add(entry.getValue());
                }
            }
            // Forced inner joins on the flex fields make the query return only initial records
            // that match every dimension value collected above.
            FlexDynamicOrmVO ormInfo = FlexDynamicOrmBuildHelper.build("gl_initacccurrent", flexMap, OrmJoinType.FORCE_INNER, true);
            ORM orm = ORM.create();
            orm.setDataEntityType("gl_initacccurrent", ormInfo.getMainEntityType());

            List<QFilter> middle = ormInfo.getFilters();
            // 加载期初余额信息
            List<QFilter> filter = this.genExistInitFilter(account, currency, accountBookInfo);
            filter.addAll(middle);
            DataSet initDt = orm.queryDataSet(this.getClass().getName(), "gl_initacccurrent", "id", filter.toArray(new QFilter[0]));
            try {
                List<Object> reciprocalInits = new ArrayList<>(1000);
                for (Row row : initDt) {
                    reciprocalInits.add(row.getLong("id"));

                    // Deletes once 1000 ids accumulate, so 2500 matching records are deleted as
                    // 1000, 1000, then 500 after the loop.
                    if (reciprocalInits.size() > 999) {
                        this.deleteReciInit(reciprocalInits);
                        reciprocalInits.clear();
                    }
                }

                if (reciprocalInits.size() > 0) {
                    this.deleteReciInit(reciprocalInits);
                    reciprocalInits.clear();
                }
            } finally {
                if (initDt != null) {
                    initDt.close();
                }
            }
        } else {
            List<Object> reciprocalInit = this.getReciInitData(account, currency, accountBookInfo);
            int size = Math.min(reciprocalInit.size(), 999);
            List<Object> reciprocalInitCache = new ArrayList<>(size);
            for (Object object : reciprocalInit) {
                reciprocalInitCache.add(object);

                // This branch caps batches at 999, so 2500 keys are deleted as 999, 999, then 502
                // after the loop.
                if (reciprocalInitCache.size() >= 999) {
                    this.deleteReciInit(reciprocalInitCache);
                    reciprocalInitCache.clear();
                }
            }

            if (reciprocalInitCache.size() > 0) {
                this.deleteReciInit(reciprocalInitCache);
                reciprocalInitCache.clear();
            }
        }


        // Stays null when the row has no currency.
        Long[] currencyIds = null;
        if (currency != null) {
            currencyIds = new Long[]{currency.getLong("id")};
        }
        // The same flexMap that narrowed the deletion becomes the assist filter for the save step.
        List<AssistFilterEntry> assistFilterEntries = FlexUtils.loadAssistFilterInfo(flexMap);
        TransBalToReciUtil transBalToReciUtil = new TransBalToReciUtil();
        return transBalToReciUtil.transBalanceToReciprocalAndSave(account, assistFilterEntries, periodId, currencyIds, accountBookInfo);
    }

    /**
     * Returns assistId values from gl_assist_bd that match every nonzero flex value in the map,
     * built by inner-joining one query per field; null when no value is nonzero.
     */
    private DataSet queryAssistSet(Map<String, Object> assistMap) {
        DataSet ds = null;
        String selectFields = "hg assistId";
        for (Map.Entry<String, Object> flexfield : assistMap.entrySet()) {
            Object value = flexfield.getValue();
            // Values must print as numbers, because Long.valueOf throws on anything else.
            Long assval = Long.valueOf(value.toString());
            if (assval != null && assval != 0L) {
                QFilter filter = (new QFilter("asstype", "=", flexfield.getKey())).and("assval", "=", assval);
                DataSet bdDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + "queryAssistSet", "gl_assist_bd", selectFields, filter.toArray(), null);
                if (ds == null) {
                    ds = bdDs;
                } else {
                    // Each join keeps only assist ids present in every query so far, for example
                    // ids matching both the first and second field.
                    ds = ds.join(bdDs, JoinType.INNER).on("assistId", "assistId").select(new String[]{"assistId"}).finish();
                }
            }
        }
        return ds;
    }


    private List<Object> getReciInitData(DynamicObject account, DynamicObject currency, AccountBookInfo accountBookInfo) {
        List<QFilter> filter = this.genExistInitFilter(account, currency, accountBookInfo);
        // The filter has no assist-dimension part, so this returns the keys of all records for the
        // account, across its version ids, and the currency.
        List<Object> reciprocalInit = QueryServiceHelper.queryPrimaryKeys("gl_initacccurrent", "gl_initacccurrent", filter.toArray(new QFilter[0]), null, -1);
        // A null result becomes an empty list so the caller's loop and batch sizing work
        // unchanged.
        reciprocalInit = reciprocalInit == null ? new ArrayList<>() : reciprocalInit;
        return reciprocalInit;
    }

    /**
     * Shared filter for the existing initial records: book org, book type, the account ids from
     * the reciprocal service, and the currency when given.
     */
    public List<QFilter> genExistInitFilter(DynamicObject account, DynamicObject currency, AccountBookInfo accountBookInfo) {
        List<QFilter> filter = new ArrayList<>();
        QFilter orgFilter = new QFilter("org", "=", accountBookInfo.getOrgId());
        QFilter bookTypeFilter = new QFilter("booktype", "=", accountBookInfo.getBookTypeId());
        IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);
        // The reciprocal service supplies the set of account ids for this org and account, and
        // records stored under any of them are matched.
        Set<Long> versionAcctIds = reciprocalService.queryVersionAcctIds(accountBookInfo.getOrgId(), account.getLong("id"));
        QFilter acctFilter = new QFilter("account", "in", versionAcctIds);
        if (currency != null) {
            // The currency condition is added to the account filter itself, so a null currency
            // matches every currency.
            acctFilter.and(new QFilter("currency", "=", currency.get("id")));
        }

        filter.add(orgFilter);
        filter.add(bookTypeFilter);
        filter.add(acctFilter);

        return filter;
    }

    /**
     * Runs the platform "delete" operation on gl_initacccurrent for the given ids; null or empty
     * input does nothing.
     */
    public void deleteReciInit(List<Object> reciprocalInit) {
        if (reciprocalInit != null && !reciprocalInit.isEmpty()) {
            OperationServiceHelper.executeOperate("delete", "gl_initacccurrent", reciprocalInit.toArray(), OperateOption.create());
        }
    }

    /**
     * Account properties loaded from cache: validate reads startdate and enddate, and
     * importBalance reads checkitementry's enaccheck and asstactitem.flexfield.
     */
    private static final String accountField = "number,longnumber,startdate,enddate,id,masterid,dc," +
            "checkitementry.asstactitem," +
            "checkitementry.asstactitem.flexfield," +
            "checkitementry.isdetail," +
            "checkitementry.isrequire," +
            "checkitementry.enaccheck";
}
