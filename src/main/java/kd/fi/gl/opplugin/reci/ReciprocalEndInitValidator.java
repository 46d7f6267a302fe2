/*
 * Checks rows of the reciprocal balance initialization before initialization ends and attaches an
 * error message to each row that fails. It reads the org and book type from the operation options
 * and loads every row's account in one batch. It stops without any check when the account book has
 * not ended initialization. Otherwise it groups account master ids by each row's period and asks
 * which accounts need an accounting-check balance carry-over. It fetches version data for accounts
 * whose start date is not 1900-01-01, then tests each row for period, carry-over, unposted
 * carry-over vouchers and balance agreement.
 */
package kd.fi.gl.opplugin.reci;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.FlexUtils;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.balancecarryover.BalanceCarryOverParam;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.reciprocal.TransBalToReciUtil;
import kd.fi.gl.reciprocal.vo.ReciprocalAccountVo;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 往来余额初始化_结束初始化校验器
 * </p>
 */
public class ReciprocalEndInitValidator extends AbstractValidator {

    /**
     * Records how long the account load takes and, only when DebugTrace is enabled, each row's
     * account dates and the fetched version data.
     */
    private final static Log logger = LogFactory.getLog(ReciprocalEndInitValidator.class);

    @Override
    public void validate() {
        // The "org" and "bookstype" option variables must hold numeric strings, because
        // Long.parseLong throws NumberFormatException on null or non-numeric text.
        long orgId = Long.parseLong(getOption().getVariableValue("org"));
        long bookTypeId = Long.parseLong(getOption().getVariableValue("bookstype"));

        AccountBookInfo accountBookInfo = new AccountBookInfo(orgId, bookTypeId);

        // Each row must carry an account, whose id is read here so that all accounts load in one
        // query instead of one per row.
        List<Long> accountIds = new ArrayList<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject account = (DynamicObject) dataEntity.getValue("account");
            accountIds.add(account.getLong("id"));
        }
        long tick = System.currentTimeMillis();
        // The later loops read masterid, startdate, enddate, number and fullname from these loaded
        // objects, not from the page values. The map is keyed by id, so rows sharing an account
        // share one loaded object.
        DynamicObject[] accounts = BusinessDataServiceHelper.load(accountIds.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));
        Map<Long, DynamicObject> accountIdDynMap = new HashMap<>(32);
        Arrays.stream(accounts).forEach(loadedAccount -> accountIdDynMap.put(loadedAccount.getLong("id"), loadedAccount));
        logger.info("endreciprocalinit query accounts cost:{}ms", System.currentTimeMillis() - tick);

        // 账簿未结束初始化直接返回
        if (!accountBookInfo.isIsendinit()) {
            return;
        }
        // Maps a period id to the account master ids of the rows in that period. Rows without a
        // period are grouped under key 0.
        Map<Long, Set<Long>> periodAcctMIdsMap = new HashMap<>(8);
        // Holds master ids of versioned accounts, meaning accounts whose start date is not
        // 1900-01-01. Version data is queried only for these ids.
        Set<Long> versionAcctMIds = new HashSet<>(8);
        // Collects the accounting-check flex fields of all rows, so that one field-to-entry map
        // below serves every row.
        Set<String> flexfields = new HashSet<>(8);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject account = (DynamicObject) dataEntity.getValue("account");
            account = accountIdDynMap.get(account.getLong("id"));

            DynamicObject pagePeriod = (DynamicObject) dataEntity.getValue("period");
            Long periodId = pagePeriod == null ? 0L : pagePeriod.getLong("id");
            periodAcctMIdsMap.computeIfAbsent(periodId, k -> new HashSet<>()).add(account.getLong("masterid"));

            Date startDate = account.getDate("startdate");
            if (!"1900-01-01".equals(DateUtils.formatString(startDate, "yyyy-MM-dd"))) {
                versionAcctMIds.add(account.getLong("masterid"));
            }

            // 核算维度字段
            flexfields.addAll(BalanceCarryOverUtils.getAccheckFlexFields(Collections.singleton(account)));
        }

        // 核算维度与期初余额表关系
        Map<String, String> flexfield2entryId = BalanceCarryOverUtils.flexFieldToEntryId(flexfields);

        // Runs one carry-over check per period with the org, book type, account table and that
        // period, key 0 included. The results are merged into one list, so the later lookup
        // matches on master id alone.
        List<Long> needCarryOverAccountMIds = new ArrayList<>(8);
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
        // The version query is skipped when no account is versioned, which leaves the collection
        // empty.
        IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);
        Collection<ReciprocalAccountVo> reciprocalAccountVos = new HashSet<>(8);
        if (!versionAcctMIds.isEmpty()) {
            reciprocalAccountVos.addAll(reciprocalService.queryAccountVersionInfos(accountBookInfo.getOrgId(), accountBookInfo.getAccountTableId(), 0, versionAcctMIds));
        }

        // The checks run in a fixed order, and each row gets at most one of the first three
        // errors. Only a row that passes all three reaches the voucher and balance checks.
        for (ExtendedDataEntity rowEntity : dataEntities) {
            DynamicObject pageAccount = (DynamicObject) rowEntity.getValue("account");
            DynamicObject account = accountIdDynMap.get(pageAccount.getLong("id"));
            Long accountMId = account.getLong("masterid");
            DynamicObject pagePeriod = (DynamicObject) rowEntity.getValue("period");
            Long periodId = pagePeriod == null ? 0L : pagePeriod.getLong("id");
            String number = account.getString("number");
            String fullName = account.getString("fullname");
            String accountShow = number + fullName;

            if (periodId == 0) {
                addErrorMessage(rowEntity, String.format(ResManager.loadKDString("科目“%s”没有设置初始化期间，不能结束初始化。", "ReciprocalInitValidator_1", "fi-gl-opplugin"),
                        accountShow));
                // 初始化期间不是账簿当前期间也不能结束初始化
            } else if (periodId != accountBookInfo.getCurPeriodId()) {
                addErrorMessage(rowEntity, String.format(ResManager.loadKDString("科目“%s”初始化期间不是账簿当前期间，不能结束初始化。", "ReciprocalInitValidator_2", "fi-gl-opplugin"),
                        accountShow));
            } else if (needCarryOverAccountMIds.contains(accountMId)) {
                // This finds the period whose group holds this master id. When the id sits under
                // more than one period, whichever key the HashMap yields first is reported.
                Optional<Long> optional = periodAcctMIdsMap.keySet().stream().filter(periodKey -> periodAcctMIdsMap.get(periodKey).contains(accountMId)).findFirst();
                Long endInitPeriodId = optional.orElseGet(accountBookInfo::getCurPeriodId);
                String accountNumber = account.getString("number");
                String msg = String.format(ResManager.loadKDString(
                        "科目%1$s已做过版本化，请先在结束初始化期间%2$s使用余额结转清单生成结转凭证，再导入核算维度余额。", "ReciprocalImportBalValidator_0",
                        "fi-gl-opplugin"), accountNumber, endInitPeriodId);
                addErrorMessage(rowEntity, msg);
            } else {
                Set<Long> newAddAssistIds = new HashSet<>(8);
                Date startDate = account.getDate("startdate");
                Date endDate = account.getDate("enddate");
                if (DebugTrace.enable()) {
                    logger.info("ReciprocalEndInitValidator_startDate:{},endDate:{}",
                            DateUtils.formatString(startDate, "yyyy-MM-dd"),
                            DateUtils.formatString(endDate, "yyyy-MM-dd"));
                    logger.info("ReciprocalEndInitValidator_reciprocalAccountVos:{}", reciprocalAccountVos);
                }
                // The current version is the one whose interval matches the account's start and
                // end dates exactly. The previous version is the one whose interval ends on the
                // account's start date.
                if (!"1900-01-01".equals(DateUtils.formatString(startDate, "yyyy-MM-dd"))) {
                    Set<ReciprocalAccountVo> accountVos = reciprocalAccountVos.stream().filter(x -> x.getMasterId().equals(accountMId)).collect(Collectors.toSet());
                    Optional<ReciprocalAccountVo> currentAccount = accountVos.stream()
                            .filter(x -> x.getDateInterval().item1.compareTo(startDate) == 0 && x.getDateInterval().item2.compareTo(endDate) == 0)
                            .findFirst();
                    Optional<ReciprocalAccountVo> preAccount = accountVos.stream()
                            .filter(x -> x.getDateInterval().item2.compareTo(startDate) == 0)
                            .findFirst();
                    if (currentAccount.isPresent() && preAccount.isPresent()) {
                        // 取出当前版本相对上一版本新增的核算维度
                        currentAccount.get().getAssists().removeAll(preAccount.get().getAssists());
                        if (!currentAccount.get().getAssists().isEmpty()) {
                            newAddAssistIds = currentAccount.get().getAssists();
                        }

                    }
                }
                // 过滤掉不是核算维度字段
                Set<String> currFlexfields = BalanceCarryOverUtils.getAccheckFlexFields(Collections.singleton(account));
                // 核算维度与期初余额表关系
                Map<String, String> currFlexfield2entryId = new HashMap<>(8);
                // This keeps only this account's fields from the shared field-to-entry map. A
                // field missing from that map is stored with a null entry id.
                for (String currFlexfield : currFlexfields) {
                    currFlexfield2entryId.put(currFlexfield, flexfield2entryId.get(currFlexfield));
                }

                // 核算维度为树形结构的字段
                List<String> treeAssists = BalanceCarryOverUtils.getTreeAssists(currFlexfield2entryId);
                // Carry-over vouchers are queried only when the account has tree-structured assist
                // fields or newly added assists. Otherwise the row goes straight to the balance
                // comparison.
                if (!treeAssists.isEmpty() || !newAddAssistIds.isEmpty()) {
                    // Every flex field is mapped to an empty value set, so no assist value narrows
                    // the filter entries.
                    Map<String, Set<Object>> flexValueMap = currFlexfields.stream().collect(Collectors.toMap(x -> x, x -> Collections.emptySet()));
                    List<AssistFilterEntry> assistFilterEntries = FlexUtils.loadAssistFilterInfo(flexValueMap);
                    DataSet carryOverDataSet = ReciprocalInitUtils.queryCarryOverVch(accountBookInfo, account, assistFilterEntries, periodId, null,
                            flexfield2entryId, treeAssists);
                    // Only unposted voucher rows are kept, and the set removes duplicate bill
                    // numbers from multi-entry vouchers. Both DataSets are closed after they are
                    // read.
                    DataSet vchEntryDataSet = carryOverDataSet.filter("ispost = false");
                    Set<String> unPostVchBillNos = new HashSet<>(8);
                    vchEntryDataSet.forEach(x -> unPostVchBillNos.add(x.getString("billno")));
                    vchEntryDataSet.close();
                    carryOverDataSet.close();
                    if (!unPostVchBillNos.isEmpty()) {
                        String accountNumber = account.getString("number");
                        String billNoMsg = StringUtils.join(unPostVchBillNos, ",");
                        String msg = String.format(
                                ResManager.loadKDString("%1$s科目的当期余额结转清单凭证：%2$s，未过账，请先过账后再结束往来余额初始化。", "ReciprocalImportBalValidator_1",
                                        "fi-gl-opplugin"), accountNumber, billNoMsg);
                        addErrorMessage(rowEntity, msg);
                        // The continue skips the balance comparison for a row that already failed
                        // on unposted vouchers.
                        continue;
                    }
                }
                // 往来余额表的合计数据与导入反馈的数据要一致
                TransBalToReciUtil transBalToReciUtil = new TransBalToReciUtil();
                // An empty string means the reciprocal balance totals agree with the account
                // balance for this period. Any other text is attached to the row as the error.
                String compareMsg = transBalToReciUtil.compareBalanceWithReciprocal(account, periodId, accountBookInfo);
                if (!compareMsg.isEmpty()) {
                    addErrorMessage(rowEntity, compareMsg);
                }
            }
        }
    }
}
