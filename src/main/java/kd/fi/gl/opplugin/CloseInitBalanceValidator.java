/*
 * Checks whether general-ledger books may end their initialization, adding error messages to each
 * book that fails. validate walks the books in turn. A disabled or already-closed book gets one
 * message and is skipped. Otherwise equalsDebitCredit sums initial balances per balanced dimension
 * combination and reports debit/credit mismatches, once for financial accounts and again for
 * budget accounts when the book enables budgeting. checkReci then compares reciprocal (往来) initial
 * data with initial balances per account, currency and checked dimension. The dimension table and
 * name cache are filled lazily on first use and shared by all books of the run, and every amount
 * formatting call reconfigures the shared user format object.
 */
package kd.fi.gl.opplugin;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.interfaces.service.IAccountReciVersionService;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.vo.AccCheckAccountInfo;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.comassist.CommonDimensionValue;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.vo.AcccuSegParam;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SystemParamHelper;

/**
 * 结束初始化校验插件
 */
public class CloseInitBalanceValidator extends AbstractValidator {

    /**
     * Built once per validator from the current user's format and reconfigured on every
     * formatBigDecimal call.
     */
    private FormatObject fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
    private static final Log logger = LogFactory.getLog(CloseInitBalanceValidator.class);
    /**
     * Common-assist keys in a fixed order; a key's position here is the index used to read
     * CommonDimensionValue.commonAssists, so getCommonAssistPreMsg and
     * getBalanceDimensionNameCache rely on that array and this list sharing one order.
     */
    private final List<String> maxCommonAssistKeys = ComAssistTable.getMaxCommonAssistKeys();

    /**
     * Messages are only added, never thrown, so one failing book does not stop checks on the
     * others, and a book failing several checks gets every message.
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject book = dataEntity.getDataEntity();
            // The continue skips the balance and reciprocal checks, so a disabled book reports
            // this single message.
            if (!book.getBoolean("enable")) {
                addMessage(dataEntity, ResManager.loadKDString("账簿已禁用，无法结束初始化。",
                    "CloseInitBalanceValidator_0", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
                continue;
            }
            // A book whose initialization has already ended gets one message and no further
            // checks.
            if (book.getBoolean("isendinit")) {
                addMessage(dataEntity,
                    ResManager.loadKDString("已结束初始化，不能重复执行。", "CloseInitBalanceValidator_1",
                        "fi-gl-opplugin", new Object[0]),
                    ErrorLevel.Error);
                continue;
            }

            long orgId = book.getLong(GLField.id_("org"));
            long bookTypeId = book.getLong(GLField.id_("bookstype"));

            // The budget flag comes from the accounting-system book for this org and book type,
            // not from the entity itself, and decides whether a second balance pass runs over
            // budget accounts.
            boolean enableBudget = AccSysUtil.getBookFromAccSys(orgId, bookTypeId).isBudget();

            // 准则借贷平衡
            equalsDebitCredit(dataEntity, enableBudget, false);
            // 预算会计
            if (enableBudget) {
                // With budgeting on, both passes get enableBudget true, so their messages carry
                // the financial or budget label that tells them apart; without budgeting the label
                // is empty.
                equalsDebitCredit(dataEntity, enableBudget, true);
            }
            logger.info("余额:checkReci-begin");
            // Reciprocal mismatches come back as finished texts, at most 20, each added as its own
            // error.
            List<String> msgList = checkReci(book);
            logger.info("余额:checkReci-end");
            if (!msgList.isEmpty()) {
                for (String msg : msgList) {
                    addMessage(dataEntity, msg, ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * Builds two maps keyed by account master id, currency and checked dimension values, one from
     * reciprocal initial entries and one from initial balances, and reports keys whose foreign or
     * local totals differ. Only accounts whose reciprocal initial state has ended take part, and
     * each one is widened to every version id in the check-account history, so entries stored
     * against any version are found and merged under the master id.
     */
    private List<String> checkReci(final DynamicObject book) {
        long org = book.getLong(GLField.id_("org"));
        long bookType = book.getLong(GLField.id_("bookstype"));
        // The account table restricts the check-account history, the reciprocal init query and,
        // through those, both maps.
        long accountTableId = book.getLong(GLField.id_("accounttable"));
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(org, bookType);
        // The current period selects which reciprocal query parameters apply.
        long curPeriodId = bookInfo.getCurPeriodId();
        QFilter orgFilter = new QFilter("org", QCP.equals, org);
        QFilter bookTypeFilter = new QFilter("booktype", QCP.equals, bookType);
        QFilter accountTableFilter = new QFilter("accounttable", QCP.equals, accountTableId);
        // Only records already marked ended are returned; an account missing from this query
        // contributes nothing to either map, since both later queries are filtered by ids
        // collected from it.
        QFilter isEndInit = new QFilter("isendinit", QCP.equals, true);

        IAccountReciVersionService accountReciVersionService =
            BDGLServiceFactory.getService(IAccountReciVersionService.class);
        IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);

        // 获取所有版本的科目
        Set<AccCheckAccountInfo> accCheckAccountInfos =
            accountReciVersionService.queryHistorAccheckAccounts(org, accountTableId, 0, null);

        // 按当前期间获取往来查询参数
        List<AcccuSegParam> acccuSegParams = reciprocalService.getAcccuQueryParams(curPeriodId, accCheckAccountInfos);

        // These four filters are passed to queryReciInitState as extra conditions on top of the
        // per-period parameters.
        List<QFilter> customFilters = new ArrayList<>(8);
        customFilters.add(orgFilter);
        customFilters.add(bookTypeFilter);
        customFilters.add(accountTableFilter);
        customFilters.add(isEndInit);

        Set<Long> accountIds = new HashSet<>(8);
        // 科目主档id
        List<Long> accMasterIds = new ArrayList<>(8);

        // 是否结束初始化，若是取出对应的accountid
        try (DataSet initAccDt = reciprocalService.queryReciInitState(this.getClass().getName(), acccuSegParams,
            customFilters,
            "account.masterid accountmid,account accountid", null)) {
            // Each row adds its master id for the balance query, plus every account id sharing a
            // check-account entry with its account id for the reciprocal query; for example, if
            // row account 11 sits in an entry holding ids {10, 11}, both 10 and 11 are added.
            for (Row row : initAccDt) {
                accMasterIds.add(row.getLong("accountmid"));
                Set<Long> reciVersionAcctIds = accCheckAccountInfos.stream()
                    .filter(x -> x.getAccountIds().contains(row.getLong("accountid")))
                    .flatMap(x -> x.getAccountIds().stream()).collect(Collectors.toSet());
                accountIds.addAll(reciVersionAcctIds);
            }
        }

        // 查询科目的核算维度
        String sel = "id,masterid,checkitementry.asstactitem,checkitementry.enaccheck,account.name name,account.number number";
        // accFlexMap maps an account id to the flex fields of its check items with enaccheck set;
        // mId2AccountIdMap maps a master id to one such account id so the balance side, which only
        // knows master ids, can find a field list; accountIdNameMap maps a master id to "number
        // name" for messages.
        Map<Long, List<String>> accFlexMap = new HashMap<>(8);
        Map<Long, Long> mId2AccountIdMap = new HashMap<>(8);
        Map<Long, String> accountIdNameMap = new HashMap<>(8);
        // Loading in slices of 2000 keeps each IN list at 2000 ids at most.
        Lists.partition(new ArrayList<>(accountIds), 2000).forEach(accIds -> {
            DynamicObject[] accDyns = BusinessDataServiceHelper.load("bd_accountview", sel,
                new QFilter[] {new QFilter("id", QCP.in, accIds)});
            for (DynamicObject accDyn : accDyns) {
                // Keyed by master id, as the mismatch keys are.
                accountIdNameMap.put(accDyn.getLong("masterid"),
                    String.join(" ", accDyn.getString("number"), accDyn.getString("name")));

                DynamicObjectCollection assEntry = accDyn.getDynamicObjectCollection("checkitementry");
                for (DynamicObject assDyn : assEntry) {
                    String flexField = assDyn.getString("asstactitem.flexfield");
                    boolean isAccCheck = assDyn.getBoolean("enaccheck");
                    if (isAccCheck) {
                        // When several versions share a master id, the one loaded last overwrites
                        // earlier ones; an account with no checked item gets no entry in
                        // accFlexMap or mId2AccountIdMap.
                        mId2AccountIdMap.put(accDyn.getLong("masterid"), accDyn.getLong("id"));
                        accFlexMap.computeIfAbsent(accDyn.getLong("id"), x -> new ArrayList<>()).add(flexField);
                    }
                }
            }
        });

        logger.info("余额:checkReci-获取往来余额");
        // Several rows, and several version ids of one account, can collapse into one key because
        // the key uses the master id and keeps only checked dimensions.
        Map<InitKey, Value> reciMap = new HashMap<>();
        // The reciprocal side is filtered by the version-expanded id set, while the balance side
        // below is filtered by master id.
        QFilter accFilter = new QFilter("account", QCP.in, accountIds);
        String acccurrentInitFields =
            "account.masterid account,account accountid,currency,assgrp.value assvals,amountfor,amountlocal";
        String initBalanceFields =
            "account.masterid account,account.dc dc,currency,assgrp.value assvals,"
                + "begindebitfor,begindebitlocal,begincreditfor,begincreditlocal";
        DataSet accCurrentInit = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_initacccurrent",
            acccurrentInitFields, new QFilter[] {orgFilter, bookTypeFilter, accFilter}, null);
        while (accCurrentInit.hasNext()) {
            Row next = accCurrentInit.next();
            long accMId = next.getLong("account");
            long accountId = next.getLong("accountid");
            long curId = next.getLong("currency");
            BigDecimal amtFor = next.getBigDecimal("amountfor");
            BigDecimal amtLocal = next.getBigDecimal("amountlocal");
            String assvalsStr = next.getString("assvals");
            // 可能辅助核算维度全是非核算
            if (assvalsStr == null) {
                continue;
            }
            // The stored dimension value is a JSON object of flex field to value; it is copied
            // into an FFValue and then narrowed to the checked fields of this exact account
            // version.
            Map<String, Object> assvals = SerializationUtils.fromJsonString(assvalsStr, Map.class);
            FFValue ffValue = new FFValue();
            for (Entry<String, Object> entry : assvals.entrySet()) {
                ffValue.add(entry.getKey(), entry.getValue());
            }
            List<String> validFlexField = accFlexMap.get(accountId);

            // Example: rows (master 7, currency 1, {F1:3, F2:9}) and (master 7, currency 1, {F1:3,
            // F2:4}) with only F1 checked both map to key (7, 1, {F1:3}), and the compute below
            // adds their amounts.
            InitKey key = new InitKey(accMId, curId, ffValue.filter(validFlexField));
            Value value = new Value(amtFor, amtLocal);
            // compute either stores the first Value or replaces it with a new sum, so stored Value
            // objects are never changed in place.
            reciMap.compute(key, (k, v) -> {
                if (v == null) {
                    return value;
                } else {
                    return new Value(v.amtFor.add(amtFor), v.amtLocal.add(amtLocal));
                }
            });
        }
        accCurrentInit.close();

        logger.info("余额:checkReci-获取余额初始化数据");

        // Filtering by master id makes the balance side cover every version of the ended accounts.
        QFilter accountMIdsFilter = new QFilter("account.masterid", QCP.in, accMasterIds);

        Map<InitKey, Value> initBalMap = new HashMap<>();
        DataSet initBalDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_initbalance",
            initBalanceFields, new QFilter[] {orgFilter, bookTypeFilter, accountMIdsFilter}, null);
        while (initBalDs.hasNext()) {
            Row next = initBalDs.next();
            long accId = next.getLong("account");
            long curId = next.getLong("currency");

            // dc is parsed as a number and multiplies debit minus credit to give a signed balance;
            // for example debit 100, credit 30 and dc -1 give -70.
            BigDecimal dc = new BigDecimal(next.getString("dc"));
            BigDecimal amtFor = next.getBigDecimal("begindebitfor").subtract(next.getBigDecimal("begincreditfor"))
                .multiply(dc);
            BigDecimal amtLocal = next.getBigDecimal("begindebitlocal")
                .subtract(next.getBigDecimal("begincreditlocal")).multiply(dc);
            // As on the reciprocal side, a row without any dimension value is left out of the
            // comparison.
            String assvalsStr = next.getString("assvals");
            if (assvalsStr == null) {
                continue;
            }
            Map<String, Object> assvals =
                SerializationUtils.fromJsonString(assvalsStr, Map.class);
            FFValue ffValue = new FFValue();
            for (Entry<String, Object> entry : assvals.entrySet()) {
                ffValue.add(entry.getKey(), entry.getValue());
            }
            // The master id is translated through mId2AccountIdMap to one version id before
            // looking up its checked fields.
            List<String> validFlexField = accFlexMap.get(mId2AccountIdMap.get(accId));

            // The key uses the master id, the same shape as the reciprocal keys, so the two maps
            // can be looked up against each other.
            InitKey key = new InitKey(accId, curId, ffValue.filter(validFlexField));
            Value value = new Value(amtFor, amtLocal);
            initBalMap.compute(key, (k, v) -> {
                if (v == null) {
                    return value;
                } else {
                    return new Value(v.amtFor.add(amtFor), v.amtLocal.add(amtLocal));
                }
            });
        }
        initBalDs.close();

        // Adding each balance-only key with zero amounts lets the loop below catch balances with
        // no reciprocal counterpart: such a key differs unless its balance is zero too.
        initBalMap.keySet().forEach(initKey -> reciMap.putIfAbsent(initKey, new Value(BigDecimal.ZERO, BigDecimal.ZERO)));

        List<InitKey> errorList = new ArrayList<>();
        // 跟初始化余额对比
        for (Entry<InitKey, Value> entry : reciMap.entrySet()) {
            InitKey reciKey = entry.getKey();
            Value reciValue = entry.getValue();
            Value balValue = initBalMap.get(reciKey);
            // A reciprocal key without a balance counts as an error only when some amount is
            // non-zero; an all-zero reciprocal total without a balance is accepted.
            if (balValue == null) {
                if (reciValue.amtFor.compareTo(BigDecimal.ZERO) != 0
                    || reciValue.amtLocal.compareTo(BigDecimal.ZERO) != 0) {
                    errorList.add(reciKey);
                    // The 20th error is still added before the break, so at most 20 keys are
                    // reported.
                    if (errorList.size() < 20) {
                        continue;
                    } else {
                        break;
                    }
                } else {
                    continue;
                }
            }
            // compareTo ignores scale, so 5.0 and 5.00 count as equal here, which
            // BigDecimal.equals would not.
            if (reciValue.amtFor.compareTo(balValue.amtFor) != 0
                || reciValue.amtLocal.compareTo(balValue.amtLocal) != 0) {
                errorList.add(reciKey);
                if (errorList.size() < 20) {
                    continue;
                } else {
                    break;
                }
            }
        }

        List<String> msgList = new ArrayList<>();
        if (!errorList.isEmpty()) {
            // Name lookups run only when at least one mismatch exists.
            Map<Long, String> curToNameMap = getCurrencyNameMap();

            // flexMap gathers every distinct value per flex field across the error keys, so
            // flexToName can query each source entity once.
            Map<String, Set<Object>> flexMap = new HashMap<>();
            List<Entry<String, Object>> collect = errorList.stream().flatMap(x -> x.ffValue.ffMap.entrySet().stream())
                .collect(Collectors.toList());
            for (Entry<String, Object> entry : collect) {
                flexMap.computeIfAbsent(entry.getKey(), k -> new HashSet<>()).add(entry.getValue());
            }
            Map<TupleK2<String, Object>, TupleK2<String, String>> assgrpIdToNameMap = flexToName(flexMap);

            // Sorting by the account's "number name" text gives a stable message order for a given
            // error set.
            List<InitKey> sortedErrList = errorList.stream()
                .sorted(Comparator.comparing(x -> accountIdNameMap.get(x.account))).collect(Collectors.toList());
            for (InitKey key : sortedErrList) {
                StringBuilder sb = new StringBuilder();
                String accName = accountIdNameMap.get(key.account);
                String printableFlex = getPrintableFlex(key.ffValue, assgrpIdToNameMap);
                // Each message reads: prefix, account number and name, currency name and the
                // dimension text such as {Customer:Name A}, joined by hyphens.
                msgList.add(sb
                    .append(ResManager.loadKDString("与往来余额初始化数据不一致：", "CloseInitBalanceValidator_2",
                        "fi-gl-opplugin", new Object[0]))
                    .append(accName).append("-").append(curToNameMap.get(key.currency)).append("-").append(printableFlex)
                    .append("\n").toString());
            }
        }
        return msgList;
    }

    /**
     * Reads every currency, with no filter, into an id-to-name map used for the currency part of
     * each mismatch message.
     */
    private Map<Long, String> getCurrencyNameMap() {
        Map<Long, String> result = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_currency",
            "id,name", null, null)) {
            for (Row d : ds) {
                result.put(d.getLong("id"), d.getString("name"));
            }
        }
        return result;
    }

    /**
     * 
     * @param flexMap key:flexfield, value:ids
     * @return key:{flexfield, flexvalue}, value:{flexfieldName, flexvalueName}
     */
    private Map<TupleK2<String, Object>, TupleK2<String, String>> flexToName(final Map<String, Set<Object>> flexMap) {
        Map<String, String> flexToEntityNameMap = new HashMap<>();
        Map<String, String> flexToNameMap = new HashMap<>();

        try (DataSet asstypeDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_asstacttype",
            "flexfield,name,valuesource", null, null)) {
            for (Row asstypeD : asstypeDs) {
                String flexfield = asstypeD.getString("flexfield");
                String name = asstypeD.getString("name");
                String entityName = asstypeD.getString("valuesource");
                flexToNameMap.put(flexfield, name);
                // Values of fields sourced from bos_assistantdatagroup are looked up in
                // bos_assistantdata_detail instead.
                if ("bos_assistantdatagroup".equals(entityName)) {
                    flexToEntityNameMap.put(flexfield, "bos_assistantdata_detail");
                } else {
                    flexToEntityNameMap.put(flexfield, entityName);
                }
            }
        }
        Map<Long, String> valueToNameMap = new HashMap<>(flexMap.size());
        // Fields sharing a source entity are merged, so that entity is queried once with the union
        // of their ids.
        Map<String, Set<Object>> entityNameToValueMap = new HashMap<>(flexMap.size());
        for (Entry<String, Set<Object>> entry : flexMap.entrySet()) {
            String entityName = flexToEntityNameMap.get(entry.getKey());
            entityNameToValueMap.computeIfAbsent(entityName, x -> new HashSet<>(16)).addAll(entry.getValue());
        }
        for (Entry<String, Set<Object>> entry : entityNameToValueMap.entrySet()) {
            QFilter idFilter = new QFilter("id", QCP.in, entry.getValue());
            BasedataEntityType entityType =
                (BasedataEntityType)MetadataServiceHelper.getDataEntityType(entry.getKey());
            // The display property comes from the entity metadata because each basedata type
            // declares its own name field.
            String name = entityType.getNameProperty();
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), entry.getKey(),
                "id," + name, new QFilter[] {idFilter}, null)) {
                for (Row d : ds) {
                    // valueToNameMap is keyed by id alone, across all entities queried.
                    valueToNameMap.put(d.getLong("id"), d.getString(name));
                }
            }
        }
        Map<TupleK2<String, Object>, TupleK2<String, String>> result = new HashMap<>();
        for (Entry<String, Set<Object>> entry : flexMap.entrySet()) {
            String key = entry.getKey();
            Set<Object> values = entry.getValue();
            for (Object value : values) {
                String flexName = flexToNameMap.get(key);
                // A value whose id was not found gets a null name, which is stored in the tuple as
                // is.
                String valName = valueToNameMap.get(value);
                result.put(new TupleK2<>(key, value), new TupleK2<>(flexName, valName));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static class TupleK2<T1, T2> {
        protected final T1 t1;
        protected final T2 t2;

        TupleK2(T1 t1, T2 t2) {
            this.t1 = t1;
            this.t2 = t2;
        }

        public int hashCode() {
            return 31 * Objects.hashCode(t1) + Objects.hashCode(t2);
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (obj instanceof TupleK2) {
                TupleK2<T1, T2> e = (TupleK2<T1, T2>)obj;
                return e.t1.equals(this.t1) && e.t2.equals(this.t2);
            } else {
                return false;
            }
        }

        public String toString() {
            return "{" + this.t1 + ":" + this.t2 + "}";
        }

    }

    /**
     * Renders the checked dimensions sorted by flex field, each as field name:value name, so one
     * key always prints the same text; every (field, value) in ffValue needs an entry in
     * assgrpIdToNameMap.
     */
    private String getPrintableFlex(FFValue ffValue,
        Map<TupleK2<String, Object>, TupleK2<String, String>> assgrpIdToNameMap) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        List<Map.Entry<String, Object>> collect =
            ffValue.ffMap.entrySet().stream().sorted(Comparator.comparing(Entry::getKey)).collect(Collectors.toList());
        for (Map.Entry<String, Object> entry : collect) {
            String key = entry.getKey();
            Object value = entry.getValue();
            TupleK2<String, String> nameTuple = assgrpIdToNameMap.get(new TupleK2<>(key, value));
            sb.append(nameTuple.t1).append(":").append(nameTuple.t2).append(",");
        }
        String s = sb.toString();
        // Drops the trailing comma and closes the brace: "{A:x,B:y," becomes "{A:x,B:y}".
        s = s.substring(0, sb.length() - 1) + "}";
        return s;
    }

    /**
     * Key for both maps in checkReci: account master id, currency id and the checked dimension
     * values; equality needs all three to match.
     */
    private static class InitKey {
        long account;
        long currency;
        FFValue ffValue;

        InitKey(long account, long currency, FFValue assgrp) {
            this.account = account;
            this.currency = currency;
            this.ffValue = assgrp;
        }

        /**
         * Combines the three parts with factor 31, consistent with equals.
         */
        public int hashCode() {
            int result = Long.hashCode(account);
            result = 31 * result + Long.hashCode(currency);
            return 31 * result + ffValue.hashCode();
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (obj instanceof InitKey) {
                InitKey e = (InitKey)obj;
                return e.account == this.account && e.currency == this.currency && e.ffValue.equals(this.ffValue);
            } else {
                return false;
            }
        }
    }

    /**
     * Foreign and local amount totals for one key; summing builds a new Value rather than changing
     * one.
     */
    private static class Value {
        BigDecimal amtFor;
        BigDecimal amtLocal;

        public Value(BigDecimal amtFor, BigDecimal amtLocal) {
            this.amtFor = amtFor;
            this.amtLocal = amtLocal;
        }

    }

    /**
     * Flex field to dimension value map; two instances are equal when their maps are equal,
     * whatever the insertion order.
     */
    private static class FFValue {
        Map<String, Object> ffMap;

        FFValue() {
            ffMap = new HashMap<>();
        }

        public void add(String flexField, Object value) {
            ffMap.put(flexField, value);
        }

        /**
         * Returns a new FFValue holding only entries whose field is in the list and leaves this
         * one unchanged; for example {F1:3, F2:9} filtered by [F1] gives {F1:3}.
         */
        public FFValue filter(List<String> flexField) {
            FFValue result = new FFValue();
            for (Entry<String, Object> entry : this.ffMap.entrySet()) {
                if (flexField.contains(entry.getKey())) {
                    result.add(entry.getKey(), entry.getValue());
                }
            }
            return result;
        }

        public int hashCode() {
            return this.ffMap.hashCode();
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (obj instanceof FFValue) {
                FFValue e = (FFValue)obj;
                return this.ffMap.equals(e.ffMap);
            } else {
                return false;
            }
        }

        /**
         * Produces {k:v;k:v} in map order, replacing the final semicolon with the closing brace.
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            for (Entry<String, Object> entry : ffMap.entrySet()) {
                sb.append(entry.getKey()).append(":").append(entry.getValue()).append(";");
            }
            String s = sb.toString();
            s = s.substring(0, sb.length() - 1) + "}";
            return s;
        }
    }

    /**
     * Filled by getAllBalanceDimensionTable: (org, book type) to the balanced dimension values of
     * every initial-balance row for the books in this run.
     */
    private Table<Long, Long, List<CommonDimensionValue>> dimensionTable = null;
    /**
     * Filled by getBalanceDimensionNameCache: (source entity, id) to localized name.
     */
    private Table<String, Long, String> nameCache;

    /**
     * 获取全部的余额维度，一次查询，已备后续各方法使用
     */
    private Table<Long, Long, List<CommonDimensionValue>> getAllBalanceDimensionTable() {
        if (dimensionTable == null) {
            Set<Long> orgs = new HashSet<>();
            Set<Long> bookTypes = new HashSet<>();
            Arrays.stream(getDataEntities()).map(ExtendedDataEntity::getDataEntity).forEach(book -> {
                orgs.add(book.getLong(GLField.id_("org")));
                bookTypes.add(book.getLong(GLField.id_("bookstype")));
            });

            List<String> commonAssistKeys = ComAssistTable.getMaxCommonAssistKeys();
            dimensionTable = HashBasedTable.create();
            QFilter booktypeQF = new QFilter("booktype", QCP.in, bookTypes);
            // Orgs go to BatchProcessUtil, which calls the query with subsets of them; rows from
            // all calls are consumed through one iterator.
            BatchProcessUtil
                .batchQueryDataSet(orgs,
                    batchOrgs -> QueryServiceHelper.queryDataSet(
                        this.getClass().getSimpleName() + "#getAllBalanceDimensions", "gl_initbalance",
                        "org, booktype, " + String.join(", ", commonAssistKeys),
                        new QFilter[] {new QFilter("org", QCP.in, batchOrgs), booktypeQF},
                        null))
                .forEachRemaining(row -> {
                    Long org = row.getLong("org");
                    Long bookType = row.getLong("booktype");
                    // One list per (org, book type) with one entry per initial-balance row,
                    // duplicates included; put stores a newly created list and re-stores an
                    // existing one.
                    List<CommonDimensionValue> dimensions = dimensionTable.get(org, bookType);
                    if (dimensions == null) {
                        dimensions = new LinkedList<>();
                    }
                    dimensions.add(CommonDimensionValue.createOnlyBalanced(org, bookType, row));
                    dimensionTable.put(org, bookType, dimensions);
                });
        }
        return dimensionTable;
    }

    /**
     * Collects, per source entity, every id used by a balanced assist across the dimension table,
     * then loads all their names with one cached query per entity.
     */
    private Table<String, Long, String> getBalanceDimensionNameCache() {
        if (nameCache == null) {
            nameCache = HashBasedTable.create();
            Table<Long, Long, List<CommonDimensionValue>> allCommonDimensionTable = getAllBalanceDimensionTable();
            Map<String, Set<Long>> entityName2IdMap = new HashMap<>();
            // 获取所有辅助核算的值
            allCommonDimensionTable.cellSet().forEach(cell -> ComAssistTable.get(cell.getRowKey(), cell.getColumnKey())
                .ifPresent(commonAssistTable -> commonAssistTable.getCommonAssists().forEach(commonAssist -> {
                    if (commonAssist.isBalanced) {
                        // A new set is stored the first time an entity is seen; later assists with
                        // the same source add to that set.
                        Set<Long> ids = entityName2IdMap.getOrDefault(commonAssist.valueSource, new HashSet<>());
                        Objects.requireNonNull(cell.getValue()).forEach(commonDimensionValue -> ids
                            .add(commonDimensionValue.commonAssists[maxCommonAssistKeys.indexOf(commonAssist.key)]));
                        entityName2IdMap.put(commonAssist.valueSource, ids);
                    }
                })));
            // 一次加载全部核算项名称，加缓存
            entityName2IdMap.forEach((entity, ids) -> BusinessDataServiceHelper
                .loadFromCache(entity, "name", new QFilter("id", QCP.in, ids).toArray())
                .forEach((id, dyo) -> nameCache.put(entity, (Long) id,
                    dyo.getLocaleString("name").getLocaleValue())));
        }
        return nameCache;
    }

    /**
     * 科目借贷是否平衡
     *
     * @param enableBudget
     *            是否启用预算会计
     * @param isBudget
     *            是否预算会计科目
     */
    private void equalsDebitCredit(ExtendedDataEntity entity, boolean enableBudget, boolean isBudget) {
        DynamicObject book = entity.getDataEntity();
        long orgId = book.getLong(GLField.id_("org"));
        long bookTypeId = book.getLong(GLField.id_("bookstype"));
        // Defaults to false; getInitBalanceSum reads the same parameter to decide whether
        // off-balance accounts enter the sums.
        boolean checkbwaccount = SystemParamHelper.getBooleanParam("checkbwaccount", orgId, false);

        // 预算会计
        final String budgetMsg = !enableBudget ? ""
            : isBudget
                ? ResManager.loadKDString("预算会计科目", "CloseInitBalanceValidator_100",
                    GLApp.instance.oppluginModule(), new Object[0])
                : ResManager.loadKDString("财务会计科目", "CloseInitBalanceValidator_101",
                    GLApp.instance.oppluginModule(), new Object[0]);
        // 需要校验借贷平衡的本位币
        Collection<LocalCurrencyConfigVO> configColl =
            LocalCurrencyConfigService.queryEnableCurrencies(orgId, bookTypeId);
        // Indexed by currency-type number so a sum's currency type can be matched to its
        // configured local currency.
        Map<String, LocalCurrencyConfigVO> configMap = new HashMap<>(8);
        for (LocalCurrencyConfigVO config : configColl) {
            configMap.put(config.getNumber(), config);
        }

        getInitBalanceSum(orgId, bookTypeId, isBudget).forEach((dimensionValue, sumData) -> {
            // 核算维度描述，用于错误信息
            String commonAssistPreMsg = getCommonAssistPreMsg(dimensionValue);

            // Each currency type in the sum is compared and formatted separately, so one dimension
            // combination can yield several messages.
            sumData.getCurType2sumData().forEach((curType, sumDataTuple) -> {
                // 精度
                int precision = book.getInt("basecurrency.amtprecision");
                String baseCurrencySymbol = book.getString("basecurrency.sign");
                String localCurName = ResManager.loadKDString("本位币", "CloseInitBalanceValidator_7",
                    GLApp.instance.oppluginModule(), new Object[0]);
                if (configMap.containsKey(curType)) {
                    LocalCurrencyConfigVO config = configMap.get(curType);
                    DynamicObject curDyn =
                        BusinessDataServiceHelper.loadSingleFromCache(config.getCurrencyId(orgId, bookTypeId),
                            "bd_currency", "amtprecision, sign");
                    precision = curDyn.getInt("amtprecision");
                    baseCurrencySymbol = curDyn.getString("sign");
                    localCurName = config.getName().getLocaleValue();
                }

                // item1 holds the on-balance sums; item2, read below, holds the off-balance sums.
                BigDecimal yearDebit = sumDataTuple.item1.getYearDebit();
                BigDecimal yearCredit = sumDataTuple.item1.getYearCredit();
                BigDecimal beginDebit = sumDataTuple.item1.getBeginDebit();
                BigDecimal beginCredit = sumDataTuple.item1.getBeginCredit();

                // 表外科目
                BigDecimal bwYearDebit = sumDataTuple.item2.getYearDebit();
                BigDecimal bwYearCredit = sumDataTuple.item2.getYearCredit();
                BigDecimal bwBeginDebit = sumDataTuple.item2.getBeginDebit();
                BigDecimal bwBeginCredit = sumDataTuple.item2.getBeginCredit();

                // 本年累计
                if (yearDebit.compareTo(yearCredit) != 0) {
                    // Example: debit 100.00 and credit 90.00 give a difference of 10.00, formatted
                    // with the chosen precision and symbol; %1 is the dimension text, %5 the
                    // account-class label, %6 the currency name, %2 to %4 debit, credit and
                    // difference.
                    addErrorMessage(entity,
                        String.format(
                            ResManager.loadKDString(
                                "%1$s%5$s本年累计%6$s借：%2$s，贷：%3$s，差异金额：%4$s，借贷不平请检查并修改。", "CloseInitBalanceValidator_3",
                                "fi-gl-opplugin", new Object[0]),
                            commonAssistPreMsg,
                            formatBigDecimal(yearDebit, precision, baseCurrencySymbol),
                            formatBigDecimal(yearCredit, precision, baseCurrencySymbol),
                            formatBigDecimal(yearDebit.subtract(yearCredit), precision, baseCurrencySymbol),
                            budgetMsg, localCurName));
                }

                // 期初
                if (beginDebit.compareTo(beginCredit) != 0) {
                    addErrorMessage(entity,
                        String.format(
                            ResManager.loadKDString(
                                "%1$s%5$s期初余额%6$s借：%2$s，贷：%3$s，差异金额：%4$s，借贷不平请检查并修改。", "CloseInitBalanceValidator_4",
                                "fi-gl-opplugin", new Object[0]),
                            commonAssistPreMsg,
                            formatBigDecimal(beginDebit, precision, baseCurrencySymbol),
                            formatBigDecimal(beginCredit, precision, baseCurrencySymbol),
                            formatBigDecimal(beginDebit.subtract(beginCredit), precision, baseCurrencySymbol),
                            budgetMsg, localCurName));
                }

                // Off-balance checks run only with the parameter on; with it off,
                // getInitBalanceSum also leaves off-balance accounts out of the query.
                if (checkbwaccount) {

                    // 表外-本年累计
                    if (bwYearDebit.compareTo(bwYearCredit) != 0) {
                        addErrorMessage(entity,
                            String.format(
                                ResManager.loadKDString(
                                        "%1$s%5$s表外科目本年累计%6$s借：%2$s，贷：%3$s，差异金额：%4$s，借贷不平请检查并修改。", "CloseInitBalanceValidator_5",
                                        "fi-gl-opplugin", new Object[0]),
                                commonAssistPreMsg,
                                formatBigDecimal(bwYearDebit, precision, baseCurrencySymbol),
                                formatBigDecimal(bwYearCredit, precision, baseCurrencySymbol),
                                formatBigDecimal(bwYearDebit.subtract(bwYearCredit), precision, baseCurrencySymbol),
                                budgetMsg, localCurName));
                    }
                    // 表外-期初
                    if (bwBeginDebit.compareTo(bwBeginCredit) != 0) {
                        addErrorMessage(entity,
                            String.format(
                                ResManager.loadKDString(
                                        "%1$s%5$s表外科目期初余额%6$s借：%2$s，贷：%3$s，差异金额：%4$s，借贷不平请检查并修改。", "CloseInitBalanceValidator_6",
                                        "fi-gl-opplugin", new Object[0]),
                                commonAssistPreMsg,
                                formatBigDecimal(bwBeginDebit, precision, baseCurrencySymbol),
                                formatBigDecimal(bwBeginCredit, precision, baseCurrencySymbol),
                                formatBigDecimal(bwBeginDebit.subtract(bwBeginCredit), precision, baseCurrencySymbol),
                                budgetMsg, localCurName));
                    }
                }
            });
        });
    }

    /**
     * 拼接辅助核算描述
     */
    private String getCommonAssistPreMsg(final CommonDimensionValue dimensionValue) {
        StringBuilder sb = new StringBuilder();
        ComAssistTable.get(dimensionValue.org, dimensionValue.bookType).ifPresent(commonAssistTable -> {
            for (int i = 0; i < dimensionValue.commonAssists.length; i++) {
                long commonAssistValue = dimensionValue.commonAssists[i];
                // Zero marks an unused slot and is skipped.
                if (commonAssistValue != 0L) {
                    CommonAssist commonAssist =
                        commonAssistTable.getCommonAssist(maxCommonAssistKeys.get(i)).get();
                    sb.append(String.format("%s %s", commonAssist.getLocaleName().getLocaleValue(),
                        getBalanceDimensionNameCache().get(commonAssist.valueSource, commonAssistValue))).append("、");
                }
            }
            if (sb.length() > 0) {
                // Replaces the last 、 with ": ", so "Dept A、Project B、" becomes "Dept A、Project B:
                // ".
                sb.delete(sb.length() - 1, sb.length()).append(": ");
            }
        });

        return sb.toString();
    }

    /**
     * 汇总初始化余额，按辅助核算维度分组
     */
    private Map<CommonDimensionValue, InitBalSumData> getInitBalanceSum(Long org, Long bookType, boolean isBudget) {
        QFilter orgF = new QFilter("org", "=", org);
        QFilter bookTypeF = new QFilter("booktype", "=", bookType);
        QFilter deletedF = new QFilter("isdeleted", "=", false);
        // isBudget switches between IN and NOT IN on the budget account types, so the two passes
        // in validate cover disjoint account sets.
        QFilter budgetF = new QFilter("account.accounttype.accounttype", isBudget ? "in" : "not in", GLUtil.getBudgetTypes());

        boolean checkbwaccount = SystemParamHelper.getBooleanParam("checkbwaccount", org, false);
        QFilter[] filters = null;
        // With the parameter off, off-balance accounts are excluded here, so they never reach the
        // sums.
        if (!checkbwaccount) {
            QFilter accountF = new QFilter("account.bw", "!=", true);
            filters = new QFilter[]{budgetF, orgF, bookTypeF, deletedF, accountF};
        } else {
            filters = new QFilter[]{budgetF, orgF, bookTypeF, deletedF};
        }

        Collection<LocalCurrencyConfigVO> configs =
            LocalCurrencyConfigService.queryEnableCurrencies(org, bookType);
        // Selector fields for each enabled local currency; the base amounts, account.bw and
        // assist-key fields are appended as one more comma-joined element.
        List<String> mulLocalAmtSelectFields =
            InitBalSaveUtil.getMulLocalAmtSelector(configs, MCT.BEGIN_CREDIT, MCT.BEGIN_DEBIT, MCT.YEAR_DEBIT, MCT.YEAR_CREDIT);
        String sel = addAllCommonAssistFields(
            String.join(",", "begindebitlocal", "begincreditlocal", "yeardebitlocal", "yearcreditlocal", "account.bw"));
        mulLocalAmtSelectFields.add(sel);
        sel = String.join(",", mulLocalAmtSelectFields);
        Map<CommonDimensionValue, InitBalSumData> allSum = new HashMap<>();
        try (@SuppressWarnings("deprecation")
        DataSet balance = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_initbalance",
            sel, filters, null)){
            for (Row row : balance) {
                // 维度
                CommonDimensionValue balanceDimension = CommonDimensionValue.createOnlyBalanced(org, bookType, row);
                // Each accumulator is created with the same configs used to build the selectors.
                allSum.computeIfAbsent(balanceDimension, key -> new InitBalSumData(configs)).sum(row);
            }
        }

        return allSum;
    }

    /**
     * Appends every assist key, comma-joined, so rows carry the columns used for grouping; with no
     * keys the selection is returned unchanged.
     */
    private String addAllCommonAssistFields(String sel) {
        return this.maxCommonAssistKeys.size() > 0
            ? String.join(", ", sel,
                String.join(", ", maxCommonAssistKeys.toArray(new String[0])))
            : sel;
    }

    /**
     * Adds amounts[0] and amounts[1] to columns 0 and 1 of row startAt, and amounts[2] and
     * amounts[3] to row startAt+1; with the 4-row array, startAt can be at most 2, for example 2
     * fills rows 2 and 3.
     */
    private void sum(int startAt, BigDecimal[][] sum, BigDecimal... amounts) {
        sum[startAt][0] = sum[startAt][0].add(amounts[0]);
        sum[startAt][1] = sum[startAt][1].add(amounts[1]);
        sum[startAt + 1][0] = sum[startAt + 1][0].add(amounts[2]);
        sum[startAt + 1][1] = sum[startAt + 1][1].add(amounts[3]);
    }

    /**
     * 初始化4组，初始化为0
     */
    private BigDecimal[][] getDefaultSumArray() {
        BigDecimal[][] sum = new BigDecimal[4][2];
        for (int i = 0; i < sum.length; i++) {
            sum[i][0] = BigDecimal.ZERO;
            sum[i][1] = BigDecimal.ZERO;
        }
        return sum;
    }

    /**
     * 
     * @param amount
     *            原始数据
     * @param precision
     *            精度
     * @param baseCurrencySymbol
     *            币别符号，如：￥、$
     */
    private String formatBigDecimal(BigDecimal amount, int precision, String baseCurrencySymbol) {
        fobj.getCurrencyFormat().setMinimumFractionDigits(precision);
        fobj.getCurrencyFormat().setCurrencySymbols(baseCurrencySymbol);
        return FormatFactory.get(FormatTypes.Currency).getFormat(fobj).format(amount);
    }

}
