/*
 * Ends reciprocal initialization per selected account for one org and book type, and runs all of
 * that work while holding an org and book-type try-lock. handleEndInit handles each entity on its
 * own. It records the master id and end period in a distributed cache map and checks that the
 * period end date falls inside the account's current reciprocal version. It clears earlier
 * reciprocal data when no init state exists, runs the init utilities, then creates or updates and
 * saves the init state before dropping the cache entry. Failures are logged and collected so later
 * accounts still run; they become error infos, and onReturnOperation removes their primary keys
 * from the success list.
 */
package kd.fi.gl.opplugin.reci;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountReciVersionService;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.vo.AccCheckAccountInfo;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.service.reciprocal.UnAcccurrentUpdateUtil;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.reciprocal.ReciprocalUtils;

/**
 * 往来科目初始化-科目初始化
 *
 */
public class ReciprocalEndInitOp extends AbstractOperationServicePlugIn {

	/**
	 * Holds a JSON map from master id string to end period id for each account book key, plus an
	 * optional finished counter; an entry is removed only after its account succeeds.
	 */
	private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.reciEndInit);
	private static final Log logger = LogFactory.getLog(ReciprocalEndInitOp.class);

	/** 往来科目版本服务 */
	private static IAccountReciVersionService reciVersionService = BDGLServiceFactory.getService(IAccountReciVersionService.class);

	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// 校验
		e.addValidator(new ReciprocalEndInitValidator());
	}

	/**
	 * The variables are parsed before locking, so a non-numeric org or book type fails before any
	 * work starts.
	 */
	@Override
	public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		final DynamicObject[] dataEntities = e.getDataEntities();
		final long orgId = Long.parseLong(this.getOption().getVariableValue("org"));
		final long bookTypeId = Long.parseLong(this.getOption().getVariableValue("bookstype"));
		// Built from org and book type only; it later supplies the account table id and the period
		// type id.
		final AccountBookInfo accountBookInfo = new AccountBookInfo(orgId, bookTypeId);
		// Work runs only while the org/book-type end-init lock is held. If the lock is not
		// acquired, nothing is processed and the operation fails.
		final boolean locked = Lock.tryLock(orgId, bookTypeId, LockKey.CurrentAcctEndInit,
				() -> this.handleEndInit(accountBookInfo, dataEntities));
		// Unlike per-account failures, which are collected, a missed lock fails the whole
		// operation with resource message ReciprocalEndInitOp_2.
		if (!locked) {
			logger.info("ReciprocalEndInitOp_tryLock_failure_orgId:{},bookTypeId:{}", orgId, bookTypeId);
			throw new KDBizException(ResManager.loadKDString("\u5176\u4ed6\u7528\u6237\u6b63\u5728\u5bf9\u8be5\u7ec4\u7ec7\u548c\u8d26\u7c3f\u7c7b\u578b\u7ed3\u675f\u5f80\u6765\u521d\u59cb\u5316\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002", "ReciprocalEndInitOp_2", "fi-gl-opplugin", new Object[0]));
		}
	}

	/**
	 * Processes entities in order, each in its own try, so one account's exception is logged and
	 * recorded in failDyns while the loop moves on. The order is cache put, version check,
	 * conditional cleanup, add-new, update and batch save, then the recalculation call, the
	 * init-state save and cache removal. After the loop, each failed entity becomes an error info
	 * on the operation result.
	 */
	private void handleEndInit(final AccountBookInfo accountBookInfo, final DynamicObject[] dataEntities) {

		final Long orgId = accountBookInfo.getOrgId();
		final Long bookType = accountBookInfo.getBookTypeId();
		final Long acctTable = accountBookInfo.getAccountTableId();

		final QFilter orgFilter = new QFilter("org", "=", orgId);
		final QFilter bookTypeFilter = new QFilter("booktype", "=", bookType);
		String logPrefix = "handleEndInit";
		final List<DynamicObject> failDyns = new ArrayList<>(8);
		// 缓存用组织和账簿
		String orgBookTypeKey = ReciprocalUtils.getAccountBookKey(orgId, bookType, acctTable);
		// Each iteration's finally block updates the finished counter whether the account succeeds
		// or fails.
		for (final DynamicObject entity : dataEntities) {
			try {
				final DynamicObject account = entity.getDynamicObject("account");
				Long accountId = account.getLong("id");
				// 科目主Id
				Long acctMstId = account.getLong("masterid");
				// 结束初始化期间
				final Long endInitPeriodId = entity.getLong(GLField.id("period"));

				// A string key is used because the map round-trips through JSON, whose object keys
				// are strings.
				String acctMstIdStr = String.valueOf(acctMstId);
				// 先放到缓存里
				String cacheValue = cache.get(orgBookTypeKey);
				@SuppressWarnings("unchecked")
				Map<String, Long> acctMstIdMap;
				// Starts an empty map when the book key has no cache value; otherwise the stored
				// JSON is deserialized and extended.
				if (Objects.isNull(cacheValue)) {
					acctMstIdMap = new HashMap<>(10);
				} else {
					acctMstIdMap = SerializationUtils.fromJsonString(cacheValue, Map.class);
				}
				// A repeat of the same master id overwrites its earlier end period.
				acctMstIdMap.put(acctMstIdStr, endInitPeriodId);
				cache.put(orgBookTypeKey, SerializationUtils.toJsonString(acctMstIdMap));

				// 结束期间
				DynamicObject period = PeriodUtil.getPeriod(endInitPeriodId, "id,enddate,begindate");
				// The period's end date is the date checked against the version range.
				final Date endInitPeriodEndDate = period.getDate("enddate");

				// 查询对应往来组当前版本信息
				final AccCheckAccountInfo accCheckAccountInfo = reciVersionService.queryCurrOrgAccCheckInfoById(orgId, accountId);
				// Per the check below, item1 is an inclusive start and item2 an exclusive end.
				final Date versionStartDate = accCheckAccountInfo.getDateInterval().item1;
				final Date versionEndDate = accCheckAccountInfo.getDateInterval().item2;

				// 相关校验
				if (endInitPeriodEndDate.compareTo(versionStartDate) < 0 || endInitPeriodEndDate.compareTo(versionEndDate) >= 0) {
					// Example: version Jan 1 to Jul 1 passes an end date of Jun 30 but fails Jul
					// 1. The exception is only logged below, and the error info shows the generic
					// failure text.
					final String accountNumber = account.getString("number");
					throw new KDBizException(
							String.format(ResManager.loadKDString("\u79d1\u76ee\u7f16\u7801\uff1a%s\u7684\u7248\u672c\u4fe1\u606f\u4e0e\u7ed3\u675f\u671f\u95f4\u4e0d\u7b26\u3002", "ReciprocalEndInitOp_1", "fi-gl-opplugin", new Object[0]), accountNumber));
				}

				// 往来初始状态
				final List<Long> reciVersionAccountIds = accCheckAccountInfo.getAccountIds();
				// Matches the init state against every account id in the version, so a state saved
				// under another id of the same version is still found.
				final QFilter accountFilter = new QFilter("account", "in", reciVersionAccountIds);
				DynamicObject reciprocalInitState = BusinessDataServiceHelper.loadSingle("gl_reci_init_state",
						"id,endinitperiod, isendinit, modifier, modifydate", new QFilter[] { orgFilter, bookTypeFilter, accountFilter });
				// Only when no init state exists is data from the version start period up to the
				// end period deleted. startPeriodId stays 0 when the version starts on the init
				// begin date or no period is found for that date.
				if (reciprocalInitState == null) {
					// 删除版本开始期间起至结束期间前的往来数据
					long startPeriodId = 0L;
					// 版本开始日期不是初始开始日期时，取其所在期间
					if (versionStartDate.compareTo(AccountVersionUtil.getInitBeginDate()) != 0) {
						// The book's period type picks which period calendar the version start
						// date is matched against.
						final long periodTypeId = accountBookInfo.getPeriodTypeId();
						final DynamicObject startPeriodDyn = PeriodUtil.getPeriodByDate(versionStartDate, periodTypeId,
								true);
						if (startPeriodDyn != null) {
							startPeriodId = startPeriodDyn.getLong("id");
						}
					}
					ReciprocalUtils.delAcccBeforePeroid(orgId, bookType, account.getLong("masterid"), startPeriodId,
							endInitPeriodId);
				}

				// 处理初始化新增记录
				long tick = System.currentTimeMillis();
				// These three calls run in this order and receive the init state even when it is
				// still null.
				ReciprocalInitUtils.handleRecordAddNewByInit(accountBookInfo, orgFilter, bookTypeFilter, account, acctTable, period);
				logger.info("{} handleRecordAddNewByInit cost:{}ms", logPrefix, (System.currentTimeMillis() - tick));

				// 处理初始化更新记录
				tick = System.currentTimeMillis();
				ReciprocalInitUtils.handleRecordUpdateByInit(accountBookInfo, account, reciprocalInitState, period);
				logger.info("{} handleRecordUpdateByInit cost:{}ms", logPrefix, (System.currentTimeMillis() - tick));

				// 批量保存往来记录
				tick = System.currentTimeMillis();
				ReciprocalInitUtils.batchSaveReciprocalRecordsEndInitNew(accountBookInfo, endInitPeriodId, accCheckAccountInfo, reciprocalInitState);
				logger.info("{} batchSaveReciprocalRecordsEndInitNew cost:{}ms", logPrefix, (System.currentTimeMillis() - tick));

				tick = System.currentTimeMillis();
				// 异步重算未清账数据
				UnAcccurrentUpdateUtil.asyncReCalUnAcccurrent(orgId, bookType, acctTable, acctMstId);
				logger.info("endreciprocalinit ReciprocalUtils.reCalUnAcccurrent cost:{}ms", System.currentTimeMillis() - tick);

				// 保存往来初始状态
				if (reciprocalInitState == null) {
					// A new state is keyed by org, book type, account table and the account id,
					// not its master id.
					reciprocalInitState = BusinessDataServiceHelper.newDynamicObject("gl_reci_init_state");
					// 组织
					reciprocalInitState.set("org", orgId);
					// 账簿类型
					reciprocalInitState.set("booktype", bookType);
					// 科目表
					reciprocalInitState.set("accounttable", acctTable);
					// 科目
					reciprocalInitState.set("account", accountId);
				}
				// 结束期间
				reciprocalInitState.set("endinitperiod", endInitPeriodId);
				// 已结束初始化
				reciprocalInitState.set("isendinit", true);
				// 修改人和修改时间
				reciprocalInitState.set("modifier_id", RequestContext.get().getCurrUserId());
				// Every save stamps the current user and time, whether the state is new or
				// existing.
				reciprocalInitState.set("modifydate", TimeServiceHelper.now());
				// 保存往来初始状态表
				SaveServiceHelper.save(new DynamicObject[] { reciprocalInitState });

				// 从缓存中移除已处理科目
				String chValue = cache.get(orgBookTypeKey);
				// Re-reads the cache so entries written since the earlier put are kept; only this
				// account's key is removed.
				if (Objects.nonNull(chValue)) {
					acctMstIdMap = SerializationUtils.fromJsonString(chValue, Map.class);
					acctMstIdMap.remove(acctMstIdStr);
					cache.put(orgBookTypeKey, SerializationUtils.toJsonString(acctMstIdMap));
				}
			} catch (Exception e2) {
				logger.error(logPrefix + " producer: ABORT on error:" + e2.getMessage(), e2);
				failDyns.add(entity);
			} finally {
				// Counts processed entities, failed ones included. Example: an absent value
				// becomes "1", and "4" becomes "5".
				if (operateOption.containsVariable("finishedCountKey")) {
					String finishedCount = cache.get(operateOption.getVariableValue("finishedCountKey"));
					if (Objects.isNull(finishedCount)) {
						finishedCount = "1";
					} else {
						finishedCount = String.valueOf(Long.parseLong(finishedCount) + 1);
					}
					cache.put(operateOption.getVariableValue("finishedCountKey"), finishedCount);
				}
			}
		}

		for (DynamicObject failDyn : failDyns) {
			// Carries the failed entity's primary key so onReturnOperation can match it; the level
			// given here is replaced by Error just below.
			final OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.FatalError, failDyn.getPkValue());
			errorInfo.setMessage(String.format(
					ResManager.loadKDString(
							"%1$s\uff1a\u79d1\u76ee\u521d\u59cb\u5316\u5931\u8d25\u3002", "ReciprocalEndInitOp_0", "fi-gl-opplugin", new Object[0]),
					failDyn.getString("account.number")));
			errorInfo.setLevel(ErrorLevel.Error);
			@SuppressWarnings({ "unchecked" })
			final Map<String, String> name = (Map<String, String>) this.operateMeta.get("name");
			errorInfo.setTitle(name.get(Lang.get().name()));
			// Any single failure marks the whole result unsuccessful, although the other accounts
			// stay processed.
			this.getOperationResult().setSuccess(Boolean.FALSE);
			this.getOperationResult().addErrorInfo(errorInfo);
		}

	}

	/**
	 * Removes the primary key of every error info from the success ids, including errors added by
	 * validators as well as those from handleEndInit.
	 */
	@Override
	public void onReturnOperation(final ReturnOperationArgs e) {
		super.onReturnOperation(e);
		final List<OperateErrorInfo> errorInfos = e.getOperationResult().getAllErrorInfo();
		if (!errorInfos.isEmpty()) {
			for (final OperateErrorInfo operateErrorInfo : errorInfos) {
				e.getOperationResult().getSuccessPkIds().remove(operateErrorInfo.getPkValue());
			}
		}
	}
}
