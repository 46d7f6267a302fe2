/*
 * Reverses the end of reciprocal initialization for the selected accounts in one org and book
 * type, both read from the operation's variables. Inside the operation transaction it loads the
 * matching init-state records and flags them as not ended. It then drops every account master id
 * that has status 1 or 2 reciprocal rows booked from the current period on. For the remaining
 * masters whose version covers the current period's end date, it deletes their init states,
 * deletes reciprocal rows with no voucher, and zeroes the record link in the initial-balance
 * table. The loaded states are saved last, and any failure is rethrown as a KDException.
 */
package kd.fi.gl.opplugin.reci;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountReciVersionService;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.vo.AccCheckAccountInfo;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.PeriodService;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.vo.AcccuQueryParam;
import kd.fi.gl.reciprocal.vo.AcccuSegParam;

/**
 * 往来科目反初始化操作，重置往来初始状态并清理初始化生成的往来数据
 *
 */
public class ReciprocalAntiInitOp extends AbstractOperationServicePlugIn {

    /** 往来科目版本服务 */
    private static IAccountReciVersionService accountReciVersionService = BDGLServiceFactory.getService(IAccountReciVersionService.class);
    /**
     * Shared by all instances; it supplies both the init-state query and the reciprocal data query
     * used below.
     */
    private static final IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Adds the reciprocal anti-init validator on top of whatever the base class registers.
        e.addValidator(new ReciprocalAntiInitValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        final DynamicObject[] dataEntities = args.getDataEntities();

        // Selected rows are reduced to distinct account master ids, so two rows for the same
        // master count once.
        final Set<Long> accountMIdSet = Arrays.stream(dataEntities)
                .map(dynamicObject -> dynamicObject.getLong("account.masterid"))
                .collect(Collectors.toSet());

        // 会计主体Id
        final long orgId = Long.parseLong(this.getOption().getVariableValue("org"));
        // 账簿类型Id
        final long bookType = Long.parseLong(this.getOption().getVariableValue("bookstype"));
        // 取得会计账簿信息
        final AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookType);

        // The org, book type and book lookups above sit outside this block, so a non-numeric
        // variable fails with its own exception rather than the reciAntiEndInit error.
        try {
            // 构建查询过滤条件
            final QFilter orgFilter = new QFilter("org", "=", orgId);
            final QFilter bookTypeFilter = new QFilter("booktype", "=", bookType);

            // 查询所有选中科目的往来初始状态数据
            final List<QFilter> initQFilters = new ArrayList<>(8);
            initQFilters.add(orgFilter);
            initQFilters.add(bookTypeFilter);

            // Limits the init-state query to this org, the book's account table, the current
            // period and the selected master ids; org and book type are added again as filters.
            final AcccuQueryParam acccuQueryParam = new AcccuQueryParam()
                    .setOrgId(orgId)
                    .setAccountTableId(accountBookInfo.getAccountTableId())
                    .setPeriodId(accountBookInfo.getCurPeriodId())
                    .setAccountMIdList(accountMIdSet);

            // Only ids are read from the query; the full records are loaded next with just the
            // fields this operation changes or reads.
            final Set<Long> reciprocalInitStateIds = new HashSet<>(8);
            try (final DataSet reciprocalInitStateDt = reciprocalService.queryReciInitState(this.getClass().getName(),
                    acccuQueryParam, initQFilters, "id", null)) {
                for (final Row row : reciprocalInitStateDt) {
                    reciprocalInitStateIds.add(row.getLong("id"));
                }
            }

            final DynamicObject[] reciprocalInitStates = BusinessDataServiceHelper.load("gl_reci_init_state",
                    "id, account, isendinit, modifier,modifydate,endinitperiod",
                    new QFilter[]{new QFilter("id", "in", reciprocalInitStateIds)});

            final Set<Long> allMasterIdSet = new HashSet<>(8);
            // The master ids collected here come from the loaded states, not straight from the
            // selection, so a selected account with no init state is never cleaned.
            for (int i = 0; i < reciprocalInitStates.length; i++) {
                final DynamicObject reciprocalInitState = reciprocalInitStates[i];
                // 反初始化-把往来初始状态中是否结束初始化字段修改为 否
                reciprocalInitState.set("isendinit", false);
                // The user id string is parsed to a Long for the modifier field; these changes
                // persist only at the final save.
                final String userId = RequestContext.get().getUserId();
                reciprocalInitState.set("modifier", Long.valueOf(userId));
                reciprocalInitState.set("modifydate", TimeServiceHelper.now());

                // 取得科目信息
                final DynamicObject acct = reciprocalInitState.getDynamicObject("account");
                final long acctMasterId = acct.getLong("masterid");
                allMasterIdSet.add(acctMasterId);
            }

            // 取得所有开启往来组核算科目的组版本号信息
            final Set<AccCheckAccountInfo> accCheckAccountInfos = accountReciVersionService.queryHistorAccheckAccounts(
                    orgId , accountBookInfo.getAccountTableId(), 0L, allMasterIdSet);


            // One segment parameter set is built from the version info and the current period; it
            // drives both the booked-data query and the per-master delete range below.
            final List<AcccuSegParam> acccuSegParams = reciprocalService.getAcccuQueryParams(
                    accountBookInfo.getCurPeriodId(), accCheckAccountInfos);

            // 查询当前期间起存在往来数据的科目，这些科目不做清理
            // 单据状态：1和2；记账日期 >= 当前期间开始日期
            final List<QFilter> acccuFilters = new ArrayList<>(8);
            acccuFilters.add(orgFilter);
            acccuFilters.add(bookTypeFilter);
            // Only status 1 or 2 rows in or after the current period, with a booked date on or
            // after its begin date, count as existing data.
            acccuFilters.add(new QFilter("status", "in", Arrays.asList("1", "2")));
            acccuFilters.add(new QFilter("period", ">=", accountBookInfo.getCurPeriodId()));
            // 当前期间开始日期
            final DynamicObject beginPeriodDyn = PeriodUtil.getPeriodByPeriodId(accountBookInfo.getCurPeriodId(), "begindate");
            final Date beginDate = beginPeriodDyn.getDate("begindate");
            acccuFilters.add(new QFilter("bookeddate", ">=", beginDate));

            // 存在往来数据的科目主Id
            final Set<Long> removeAcctMasterIds = new HashSet<>(8);
            // distinct keeps each account once, and each such master is then spared from cleanup.
            try (final DataSet acccuDataSet = reciprocalService.queryAcccuDataSet(this.getClass().getName(),
                    acccuSegParams, acccuFilters, "account", null).distinct()) {
                for (final Row row : acccuDataSet) {
                    removeAcctMasterIds.add(row.getLong("account"));
                }
            }

            // Example: loaded masters {10, 20, 30}, where 20 has booked rows from the current
            // period on, leaves {10, 30} for cleanup.
            allMasterIdSet.removeAll(removeAcctMasterIds);

            // 取当前期间结束日期所在版本的科目Id
            final Date periodEndDate = PeriodService.getEndDate(accountBookInfo.getCurPeriodId());

            // Keeps versions whose interval holds the period end date, start inclusive and end
            // exclusive, and flattens their account ids. Example: interval Jan 1 to Jul 1 matches
            // a Jun 30 end date, but not a Jul 1 end date.
            final List<Object> idList = accCheckAccountInfos.stream()
                    .filter(x -> periodEndDate.compareTo(x.getDateInterval().item1) >= 0
                            && periodEndDate.compareTo(x.getDateInterval().item2) < 0)
                    .filter(x -> allMasterIdSet.contains(x.getMasterId()))
                    .flatMap(x -> x.getAccountIds().stream())
                    .collect(Collectors.toList());
            // With no matching ids, nothing is deleted and only the flag changes are saved.
            if (!idList.isEmpty()) {
                final List<QFilter> delFilters = new ArrayList<>(4);
                final QFilter deleteAccountFilter = new QFilter("account", "in", idList);
                // Init states are deleted by account id, not master id, within this org and book
                // type.
                delFilters.add(orgFilter);
                delFilters.add(bookTypeFilter);
                delFilters.add(deleteAccountFilter);
                // 删除往来初始状态数据
                DeleteServiceHelper.delete("gl_reci_init_state", delFilters.toArray(new QFilter[0]));

                // 删除未关联凭证的往来数据
                final List<QFilter> delAcccuFilters = new ArrayList<>(8);
                delAcccuFilters.add(orgFilter);
                delAcccuFilters.add(bookTypeFilter);
                // A voucherid of 0 marks reciprocal rows with no voucher; rows with a voucher are
                // kept.
                delAcccuFilters.add(new QFilter("voucherid", "=", 0));
                // Each remaining master uses the first segment that lists it; a master found in no
                // segment is skipped.
                for (final Long delMasterId : allMasterIdSet) {
                    final Optional<AcccuSegParam> queryParamOptional = acccuSegParams.stream()
                            .filter(x -> x.getAcctMasterIds().contains(delMasterId)).findFirst();
                    if (queryParamOptional.isPresent()) {
                        final AcccuSegParam acccuSegParam = queryParamOptional.get();
                        // 取得删除往来数据过滤条件
                        final List<QFilter> qFilters = new ArrayList<>(8);
                        qFilters.addAll(delAcccuFilters);
                        qFilters.add(new QFilter("account", "=", delMasterId));
                        qFilters.add(new QFilter("period", ">=", accountBookInfo.getCurPeriodId()));
                        // An end period id of 0 leaves the range open. Example: current period 5
                        // with end 8 deletes periods 5 to 8, while end 0 deletes period 5 onward.
                        if (acccuSegParam.getEndPeriodId() != 0) {
                            qFilters.add(new QFilter("period", "<=",
                                    acccuSegParam.getEndPeriodId()));
                        }
                        DeleteServiceHelper.delete("gl_acccurrent", qFilters.toArray(new QFilter[0]));
                    }
                }

                //清空科目初始化表中的往来记录id
                final SqlBuilder sqlBuilder = new SqlBuilder();
                // Parameterized update: appendIn adds an IN list of the same account ids used for
                // the init-state delete, zeroing their reciprocal record id.
                sqlBuilder.append("update t_gl_initacccurrent set freciprocalrecordid = 0 where forgid = ?",orgId);
                sqlBuilder.append("  and fbooktypeid = ? ",bookType);
                sqlBuilder.appendIn("  and faccountid ",idList);
                DB.execute(DBRoute.of("gl"),sqlBuilder);
            }

            // 保存gl_reci_init_state表
            SaveServiceHelper.save(reciprocalInitStates);
        } catch (final Exception e) {
            // Every failure is wrapped with error code reciAntiEndInit and the original message,
            // with the original exception as the cause.
            throw new KDException(e, new ErrorCode("reciAntiEndInit", e.getMessage()), "");
        }
    }

}
