/*
 * Runs reciprocal write-off schemes as an entity operation. It turns scheme records into
 * ReciprocalScheme objects, groups them under an "org-booktype" key, submits one ReciprocalEngine
 * per group to a thread pool and waits for every result. There are two paths. When the option
 * carries "autoByPage", schemes are looked up from page variables such as org, book type, account
 * masters and currency, and a default scheme may be added for page accounts that no matched scheme
 * covers. Otherwise the selected entities are run for each org of an intelligent execution schema
 * and for each enabled book of that org. A task returning false marks the operation result
 * unsuccessful.
 */
package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.WriteOffMode;

import org.apache.commons.lang3.tuple.Pair;

public class ReciprocalWriteOffOpService extends EntityOperateService {
	private static final String ORG = "useorg";
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String ACCOUNT = "account";
	private static final String CURRENCY = "currency";
	//账簿信息的科目表
	private static final String ACCOUNTTABLE = "accounttable";
	//核销方式
	private static final String WRITEOFFMODE = "writeoffmode";
	//核销排序
	private static final String VERIFIORDER = "verifiorder";
	//是否允许同方向核销
	private static final String REVERORDERSAMEDIRE = "reverordersamedire";
	//金额相等优先
	private static final String EQUALAMOUNTPRIORITY = "equalamountpriority";
	//不同业务编号可以核销
	private static final String VERIFIDIFFBUSINO = "verifidiffbusino";
	//业务编号不存在时可核销
	private static final String NOVERIFIBUSINOEMPTY = "noverifibusinoempty";
	//金额相等且方向相反可核销
	private static final String EQUALCANVERFI = "moneyequacanverfi";
	//排除未过账的凭证
	private static final String EXCULDEUNPOSTVOUCHER = "excluunpostvoucher";
	//核销设置，核销哪些凭证
	private static final String VOUCHERFILTERJSON = "voucherfilterjson";
	private static final String ENABLE = "enable";
	/**
	 * Column list for the loads in querySchemes and getDefaultScheme. On the page path,
	 * buildScheme and buildDefaultScheme read only what is loaded here, so a property they start
	 * reading has to be added to this list as well.
	 */
	private static final String SELECT_FIELDS = "number,name,useorg,account,currency,verifiorder,verifidiffbusino,reverordersamedire,equalamountpriority,"
			+ "noverifibusinoempty,moneyequacanverfi,excluunpostvoucher,enable,voucherfilterjson,writeoffmode";
	private static final Log logger = LogFactory.getLog(ReciprocalWriteOffOpService.class);

	@Override
	protected void preparePropertys(List<String> fieldKeys) {
		// These keys decide which properties are loaded on the entities handed to executeOperate.
		// buildScheme reads them on the intelligent-execution path, so this list mirrors
		// SELECT_FIELDS.
		super.preparePropertys(fieldKeys);
		fieldKeys.add(ORG);
		fieldKeys.add(NUMBER);
		fieldKeys.add(NAME);
		fieldKeys.add(ACCOUNT);
		fieldKeys.add(CURRENCY);
		fieldKeys.add(VERIFIORDER);
		fieldKeys.add(REVERORDERSAMEDIRE);
		fieldKeys.add(EQUALAMOUNTPRIORITY);
		fieldKeys.add(VERIFIDIFFBUSINO);
		fieldKeys.add(NOVERIFIBUSINOEMPTY);
		fieldKeys.add(EQUALCANVERFI);
		fieldKeys.add(EXCULDEUNPOSTVOUCHER);
		fieldKeys.add(ENABLE);
		fieldKeys.add(VOUCHERFILTERJSON);
		fieldKeys.add(WRITEOFFMODE);
	}
	
	@Override
	protected void executeOperate(DynamicObject[] entitys) {
		// The presence of "autoByPage" picks the page path; any other option, including a null
		// one, takes the intelligent-execution path. A builder returning true means there is
		// nothing to run, so the method returns before any task is submitted and leaves the result
		// untouched.
		OperateOption option = getOption();
		Map<String, List<ReciprocalScheme>> orgAndSchemes = new HashMap<>();
		if (option != null && option.containsVariable("autoByPage")) {
			if (buildAutoByPageSchemes(option, orgAndSchemes)) {
				return;
			}
		} else {
			if (buildIntellExecSchemes(entitys, option, orgAndSchemes)) {
				return;
			}
		}

		
		// Each map key, org plus book type, becomes its own task. Schemes for the same org and
		// book therefore run in sequence inside one engine, while different keys run in parallel.
		List<Future<Boolean>> resultList = new ArrayList<>(orgAndSchemes.size());
		for (List<ReciprocalScheme> schemes : orgAndSchemes.values()) {
			// 确保子线程能拿到各项context信息
			Future<Boolean> future = ThreadService.submit(new ReciprocalEngine(schemes, RequestContextCreator.createForThreadPool()), TaskType.GL_RECIPROCAL_WRITE_OFF);
			resultList.add(future);
		}

		// Futures are awaited in submission order and get() blocks until each finishes. A false
		// result only flags the overall result and waiting continues. An interruption or task
		// failure is rethrown as RuntimeException, which stops waiting on the remaining futures.
		for (Future<Boolean> taskResult : resultList) {
			try {
				if (!taskResult.get()) {
					getOperationResult().setSuccess(Boolean.FALSE);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private boolean buildAutoByPageSchemes(OperateOption option, Map<String, List<ReciprocalScheme>> orgAndSchemes) {
		// Returns true when no scheme matches, so executeOperate exits without running anything.
		DynamicObject[] entitys = querySchemes(option);
		if (entitys == null || entitys.length <= 0) {
			logger.info("未能找到匹配的核销方案，即将退出..");
			return true;
		}

		// The account table variable is required only once at least one scheme has been found. A
		// non-numeric value makes parseLong throw NumberFormatException.
		if (!option.containsVariable(ACCOUNTTABLE)) {
			throw new KDBizException(ResManager.loadKDString("科目表不能为空。", "ReciprocalWriteOffOpService_1", "fi-gl-opplugin", new Object[0]));
		}
		long acctTableId = Long.parseLong(option.getVariableValue(ACCOUNTTABLE));
		for (DynamicObject entity : entitys) {
			// 核销方案关联的科目表是用户选择的科目表
			Pair<Long, Long> pair = Pair.of(Long.parseLong(option.getVariableValue("booktype")), acctTableId);
			ReciprocalScheme scheme = buildScheme(entity, pair, option, null);
			String key = scheme.getOrg() + "-" + scheme.getBookType();
			List<ReciprocalScheme> schemes = orgAndSchemes.get(key);
			if (schemes == null) {
				schemes = new ArrayList<>();
				orgAndSchemes.put(key, schemes);
			}
			schemes.add(scheme);
		}

		// 缺省方案
		List<Long> accountListFromPage = (List<Long>) SerializationUtils.deSerializeFromBase64(option.getVariableValue("accountmater"));
		// Collects every account listed on the matched schemes so the leftover page accounts can
		// be found.
		List<Long> schemeAccounts = new ArrayList<>(8);
		for (List<ReciprocalScheme> schemes : orgAndSchemes.values()) {
			for (ReciprocalScheme scheme : schemes) {
				schemeAccounts.addAll(scheme.getAccountList());
			}
		}
		// Example: page accounts [1,2,3] with schemes covering [2] leave [1,3] for the default
		// scheme. When the matched schemes list no accounts at all, as with the fallback query in
		// querySchemes, the default step is skipped entirely. removeAll edits the deserialized
		// page list in place.
		if (!schemeAccounts.isEmpty()) {
			accountListFromPage.removeAll(schemeAccounts);
			if (!accountListFromPage.isEmpty()) {
				DynamicObject defaultScheme = getDefaultScheme(option);
				if (defaultScheme != null) {
					ReciprocalScheme scheme = buildDefaultScheme(defaultScheme, option, accountListFromPage);
					// buildDefaultScheme does not set the account table, so the user-selected one
					// is applied here.
					scheme.setAccountTableId(acctTableId);
					String key = scheme.getOrg() + "-" + scheme.getBookType();
					List<ReciprocalScheme> schemes = orgAndSchemes.computeIfAbsent(key, v -> new ArrayList<>(8));
					schemes.add(scheme);
				}
			}
		}
		return false;
	}
	/**
	 * 智能执行的处理方式
	 * @param entitys
	 * @param option
	 * @param orgAndSchemes
	 */
	private boolean buildIntellExecSchemes(DynamicObject[] entitys, OperateOption option, Map<String, List<ReciprocalScheme>> orgAndSchemes) {
		// 1.获取智能执行方案对应的组织
		Long intellexecschemaId = null;
		// A missing schema id, including a null option, returns true, meaning nothing to run.
		if (option != null && option.containsVariable("gl_intellexecschema")) {
			intellexecschemaId = Long.valueOf(option.getVariableValue("gl_intellexecschema"));
		}
		if (intellexecschemaId == null) {
			return true;
		}
		QFilter intellexecschemaFilter = new QFilter("id", "=", intellexecschemaId);
		// 验证方案中有授权的组织
		QFilter schemaOrgFilter = new QFilter("orgentryentity.orgid", "is not null", null);
		// Reads the orgs listed on the schema's org entries, ignoring empty rows.
		DataSet orgDt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_intellexecschema", "orgentryentity.orgid orgid", new QFilter[] { intellexecschemaFilter, schemaOrgFilter}, null);
		Set<Long> orgSet = new HashSet<>(8);  //组织id
		for (Row row : orgDt) {
			orgSet.add(row.getLong("orgid"));
		}
		orgDt.close();

		// 方案未授权组织，则取所有的启用的组织
		if(orgSet.isEmpty()){
			// 查询能操作的账簿的组织id及账簿类型
			QFilter[] filters = new QFilter[] {new QFilter("enable", "=", "1"), new QFilter("isbizunit", "=", true)};
			// This fallback takes the org of every enabled account book flagged as a business
			// unit. The book type column is queried but not used, and the set removes duplicate
			// orgs.
			DataSet accountbookDt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_accountbook", "org.id orgid, bookstype.id type", filters, null);
			for (Row row : accountbookDt) {
				orgSet.add(row.getLong("orgid"));
			}
			accountbookDt.close();
		}

		// 单据id
		Set<Long> schemeIds = new HashSet<>(8);
		// Ids of the selected scheme entities; only these may run.
		for (DynamicObject entity : entitys) {
			schemeIds.add(entity.getLong("id"));
		}

		// 2.获取组织对应的可用的核销方案
		Map<Long, List<Long>> orgAndSchemeMap = new HashMap<>(8);
		for (Long orgId : orgSet) {
			// For each org, loads the enabled automatic write-off schemes visible to that org
			// under base-data sharing rules. Only their ids are used.
			QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_reciprocal_scheme", orgId);
			QFilter enableFilter = new QFilter(ENABLE, "=", "1");
			QFilter writeOffWayFilter = ReciprocalUtils.getWriteOffWayFilter("2");	// 自动核销
			Map<Object, DynamicObject> schemeDynamicObjects = BusinessDataServiceHelper.loadFromCache("gl_reciprocal_scheme", ORG, new QFilter[] { orgFilter, enableFilter, writeOffWayFilter });
			if (!schemeDynamicObjects.isEmpty()) {
				List<Long> schemeList = new ArrayList<>(8);
				for (Map.Entry<Object, DynamicObject> entry : schemeDynamicObjects.entrySet()) {
					DynamicObject schemeObj = entry.getValue();
					schemeList.add(schemeObj.getLong("id"));
				}
				// 3.只运行智能方案存在的核销方案
				schemeList.retainAll(schemeIds);
				if (!schemeList.isEmpty()) {
					orgAndSchemeMap.put(orgId, schemeList);
				}
			}
		}

		// Returns true because no org has a runnable selected scheme.
		if (orgAndSchemeMap.isEmpty()) {
			return true;
		}

		List<Long> authorityOrgList = new ArrayList<>(orgAndSchemeMap.keySet());
		// 4.查询组织下可用的账簿类型
		// 对应的组织和对应的账簿类型 orgid-（账簿类型&科目表）
		Map<Long, List<Pair<Long, Long>>> bookIdAndTypeMap = queryExistsBookTypeByOrgIds(authorityOrgList);
		// Builds one ReciprocalScheme per enabled entity, per org whose list contains it, and per
		// book of that org. Example: scheme 10 allowed in org A, where A has books of type 1 and
		// type 2, gives schemes under the keys "A-1" and "A-2".
		for (DynamicObject entity : entitys) {
			String enable = entity.getString(ENABLE);
			if("0".equals(enable)){//方案未启动
				continue;
			}
			long schemeId = entity.getLong("id");
			for (Long orgId : authorityOrgList) {
				List<Long> schemeidlist = orgAndSchemeMap.get(orgId);
				// The get cannot return null here, because authorityOrgList was built from this
				// map's keys.
				if (!schemeidlist.contains(schemeId)) {
					continue;
				}
				List<Pair<Long, Long>> pairs = bookIdAndTypeMap.get(orgId);
				// 当前授权的组织无可用的账簿类型
				if (pairs == null || pairs.size() == 0) {
					// Records a fatal error for this scheme and org, then goes on with the other
					// orgs and schemes.
					this.addErrorInfo(String.format(ResManager.loadKDString("方案【%1$s】%2$s无可用的账簿类型。", 
							"ReciprocalWriteOffOpService_0", "fi-gl-opplugin", new Object[0]), entity.get(NUMBER), entity.get(NAME)));
					continue;
				}
				for (Pair<Long, Long> pair : pairs) {
					ReciprocalScheme scheme = buildScheme(entity, pair, option, orgId);
					String key = orgId + "-" + pair.getLeft();
					List<ReciprocalScheme> schemes = orgAndSchemes.computeIfAbsent(key, k -> new ArrayList<>());
					schemes.add(scheme);
				}
			}
		}
		return false;
	}
	
	/**
	 * 获取组织下可用的账簿类型，使用智能执行使用
	 * @param orgList
	 * @return
	 */
	//对应的组织和对应的账簿类型
	private Map<Long, List<Pair<Long, Long>>> queryExistsBookTypeByOrgIds(List<Long> orgList) {
        Map<Long, List<Pair<Long, Long>>> bookIdAndTypeMap = new HashMap<>();
        // BatchProcessUtil queries the org ids in batches. Try-with-resources closes the resulting
        // DataSet even when row reading fails.
        try (DataSet dSet = BatchProcessUtil.batchQueryDataSet(orgList, batchData -> {
           return QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_accountbook", "org.id id,bookstype.id type, accounttable.id",
                    new QFilter[] {
                    new QFilter("org", "in", batchData), 
                    new QFilter(ENABLE, "=", "1")
                    }, null);
        })) {
            while (dSet.hasNext()){
                Row row = dSet.next();
                // "id" is the alias for the book's org. Each pair holds the book type on the left
                // and the account table on the right. Orgs without an enabled book get no entry,
                // which the caller treats as null.
                Long orgId = row.getLong("id");
                Long typeId = row.getLong("type");
                Long acctTableId = row.getLong("accounttable.id");
                List<Pair<Long, Long>> lst = bookIdAndTypeMap.computeIfAbsent(orgId, k -> new ArrayList<>());
                lst.add(Pair.of(typeId, acctTableId));
            }
        }
		return bookIdAndTypeMap;
	}

	/**
	 * 将核销方案动态实体转换为核销方案对象
	 * @param entity  核销方案动态实体
	 * @param pair  账簿类型和对应的科目表
	 * @param option  操作参数
	 * @param authOrgId  可能为空的组织id
	 * @return 核销方案信息
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private ReciprocalScheme buildScheme(DynamicObject entity, Pair<Long, Long> pair, OperateOption option, Long authOrgId) {
		ReciprocalScheme scheme = new ReciprocalScheme();
		scheme.setNumber(entity.getString(NUMBER));
		long orgId;
		// The page path ignores authOrgId. It takes the org from the option, sets write-off type 1
		// and copies the page's period range, account masters and manual flag. The schema path
		// uses authOrgId with write-off type 0.
		if (option != null && option.containsVariable("autoByPage")) {
			orgId = Long.parseLong(option.getVariableValue("org"));
			scheme.setOrg(orgId);
			scheme.setWriteOffType(1);
			scheme.setAccountListFromPage((List<Long>) SerializationUtils.deSerializeFromBase64(option.getVariableValue("accountmater")));

			if (option.containsVariable("startperiod")) {
				scheme.setStartPeriod(Long.valueOf(option.getVariableValue("startperiod")));
			}

			if (option.containsVariable("endperiod")) {
				scheme.setEndPeriod(Long.valueOf(option.getVariableValue("endperiod")));
			}

			if (option.containsVariable("manualWriteoff")) {
				scheme.setManualWriteoff(Boolean.parseBoolean(option.getVariableValue("manualWriteoff")));
			}
		} else {
			orgId = authOrgId;
			scheme.setOrg(authOrgId);
			scheme.setWriteOffType(0);
		}

		// 设置账簿类型、查询期间
		Long bookTypeId = pair.getLeft();
		// An explicit queryEndPeriodId overrides the computed period. Otherwise the period
		// containing today is looked up for this org and book type, which throws if that book or
		// period is missing.
		if (option != null && option.containsVariable("queryEndPeriodId")) {
			scheme.setQueryEndPeriodId(Long.valueOf(option.getVariableValue("queryEndPeriodId")));
		} else {
			setCurrQueryPeriod(scheme, orgId, bookTypeId);
		}
		scheme.setBookType(bookTypeId);
		scheme.setAccountTableId(pair.getRight());
		// 核销方案上的科目
		DynamicObjectCollection accts = entity.getDynamicObjectCollection("account");
		List<Long> actIds = new ArrayList<>();
		for (DynamicObject acct : accts) {
			DynamicObject basedataid = acct.getDynamicObject("fbasedataid");
			if (basedataid != null) {
				actIds.add(basedataid.getLong("masterid"));
			}
		}
		scheme.setAccountList(actIds);
		// 核销方案上币别
		DynamicObjectCollection currencys = entity.getDynamicObjectCollection("currency");
		List<Long> currencyList = new ArrayList<>();
		for (DynamicObject currency : currencys) {
			currencyList.add(currency.getLong("fbasedataid_id"));
		}
		// 核销时，可能手工输入币别
		if(option != null && option.containsVariable("currency")){
			List<Long> currencyListFromPage = (List<Long>) SerializationUtils.deSerializeFromBase64(option.getVariableValue("currency"));
			currencyList.addAll(currencyListFromPage);
		}

		// 辅助核算过滤分录
		Set<Long> assgrpIds = null;
		// These three optional filters arrive Base64-serialized in the option. Each one stays null
		// when its variable is absent.
		if (option != null && option.containsVariable("assgrp")) {
			String assgrp = option.getVariableValue("assgrp");
			assgrpIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(assgrp);
		}
		
		// 核销凭证过滤分录
		QFilter vchQFilter = null;
		if (option != null && option.containsVariable("vchQFilter")) {
			String vchQFilterStr = option.getVariableValue("vchQFilter");
			vchQFilter = (QFilter) SerializationUtils.deSerializeFromBase64(vchQFilterStr);
		}
		
		// 互核项目过滤分录
		Set<Long> reciIds = null;
		if (option != null && option.containsVariable("reciIds")) {
			String reciIdsStr = option.getVariableValue("reciIds");
			reciIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(reciIdsStr);
		}
		
		scheme.setCurrencyList(currencyList);
		scheme.setWriteOffMode(entity.getString(WRITEOFFMODE));
		scheme.setVerifiOrder(entity.getString(VERIFIORDER));
		scheme.setReverOrderSameDire(entity.getBoolean(REVERORDERSAMEDIRE));
		scheme.setVerifiDiffBusiNo(entity.getBoolean(VERIFIDIFFBUSINO));
		scheme.setNoVerifiBusiNoEmpty(entity.getBoolean(NOVERIFIBUSINOEMPTY));
		scheme.setEquaCanVerfi(entity.getBoolean(EQUALCANVERFI));
		scheme.setExculdeUnPostVoucher(entity.getBoolean(EXCULDEUNPOSTVOUCHER));
		scheme.setVoucherFilterJson(entity.getString(VOUCHERFILTERJSON));
		scheme.setAssgrpIdList(assgrpIds);
		scheme.setVchQFilterFromPage(vchQFilter);
		scheme.setReciprocalIdList(reciIds);
		scheme.setEqualamountpriority(entity.getBoolean(EQUALAMOUNTPRIORITY));
		// 异步排程类型
		if( option != null && option.containsVariable("ITimeService") && option.containsVariable("IUserService") ) {
			scheme.setTimeService(option.getVariableValue("ITimeService"));
			scheme.setUserService(option.getVariableValue("IUserService"));
		}
		return scheme;
	}
	
	/**
	 * 添加错误信息
	 * @param str
	 */
	private void addErrorInfo(String str) {
		// The message is raised at FatalError level with row index 0, and the same text serves as
		// both message and title.
		OperateErrorInfo errorInfo = new OperateErrorInfo( str, ErrorLevel.FatalError, 0);
		errorInfo.setMessage( str );
		errorInfo.setTitle( str );
		OperationResult res = getOperationResult();
		res.addErrorInfo( errorInfo );
	}
	
	/**
	 * 查询页面核销使用的核销方案
	 * @param option
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private DynamicObject[] querySchemes(OperateOption option) {
		// Org and book type must be present and numeric; the book is then resolved so schemes can
		// be matched on its account table.
		Long orgid = Long.valueOf(option.getVariableValue("org"));
		Long booktype = Long.valueOf(option.getVariableValue("booktype"));
		AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgid, booktype);
		// 科目主数据
		String accountMaster = option.getVariableValue("accountmater");
		List<Long> accountMasterIds = (List<Long>) SerializationUtils.deSerializeFromBase64(accountMaster);
		
		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_reciprocal_scheme", orgid);
		QFilter accounttableFilter = new QFilter(ACCOUNTTABLE, "=", bookInfo.getAccountTableId());
		QFilter accountFilter = new QFilter("account.fbasedataid.masterid", "in", accountMasterIds);
		QFilter enableFilter = new QFilter(ENABLE, "=", "1");
		QFilter currencyFilter = null;
		// With page currencies, a scheme matches if it lists one of them or lists no currency. An
		// absent or empty list leaves currencyFilter null.
		if(option.containsVariable("currency")){
			String currency = option.getVariableValue("currency");
			List<Long> currencyIds = (List<Long>) SerializationUtils.deSerializeFromBase64(currency);
			if(currencyIds != null && !currencyIds.isEmpty()){
				currencyFilter = new QFilter("currency.fbasedataid", "in", currencyIds)
						.or(new QFilter("currency.fbasedataid", "is null", null));
			}
		}
		QFilter writeOffWayFilter = null;
		// The presence of "manualWriteoff", not its value, selects entry-based schemes ("1") over
		// automatic ones ("2").
		if (option.containsVariable("manualWriteoff")) {
			writeOffWayFilter = ReciprocalUtils.getWriteOffWayFilter("1");	// 按分录核销的方案
		} else {
			writeOffWayFilter = ReciprocalUtils.getWriteOffWayFilter("2");	// 自动核销
		}

		// 优先找公式带有科目的核销方案
		QFilter[] filters = { orgFilter, accountFilter, enableFilter, currencyFilter, accounttableFilter, writeOffWayFilter};
		// The first pass needs a scheme account entry whose master id is among the page accounts.
		DynamicObject[] schemeDynamicObjects = BusinessDataServiceHelper.load("gl_reciprocal_scheme", SELECT_FIELDS, filters);

		// Only when nothing matched are schemes with no accounts tried, using the same other
		// filters.
		if (schemeDynamicObjects == null || schemeDynamicObjects.length == 0) {
			// 找公式未带有科目的核销方案
			accountFilter = new QFilter("account.fbasedataid", "is null", null);
			filters = new QFilter[] { orgFilter, accountFilter, enableFilter, currencyFilter, accounttableFilter, writeOffWayFilter };
			schemeDynamicObjects = BusinessDataServiceHelper.load("gl_reciprocal_scheme", SELECT_FIELDS, filters);
		}
		// BALANCE mode forces five flags on the loaded objects, so buildScheme reads these forced
		// values instead of the stored ones. Nothing here saves the change.
		for(DynamicObject schemeDyn : schemeDynamicObjects){			
			String writeoffmode = schemeDyn.getString(WRITEOFFMODE);
		    if( WriteOffMode.BALANCE.name().equalsIgnoreCase( writeoffmode ) ){//余额核销
				schemeDyn.set(ReciprocalWriteOffOpService.VERIFIDIFFBUSINO, Boolean.TRUE);// 不同业务号可核销
				schemeDyn.set(ReciprocalWriteOffOpService.NOVERIFIBUSINOEMPTY, Boolean.FALSE);// 业务编号不存在时可核销
				schemeDyn.set(ReciprocalWriteOffOpService.EQUALCANVERFI, Boolean.FALSE);// 金额相等方向相反可核销
				schemeDyn.set(ReciprocalWriteOffOpService.EQUALAMOUNTPRIORITY, Boolean.FALSE);//金额相等优先
				schemeDyn.set(ReciprocalWriteOffOpService.EXCULDEUNPOSTVOUCHER, Boolean.FALSE);//排除未过账的凭证
			}
		}
		return schemeDynamicObjects;
	}
	
	/**
	 * 动态实体转为核销方案，用于缺省方案的拼装
	 * @param entity
	 * @param option
	 * @param accountListFromPage
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private ReciprocalScheme buildDefaultScheme(DynamicObject entity, OperateOption option, List<Long> accountListFromPage) {
		// Mirrors the page branch of buildScheme, but both account lists are the leftover page
		// accounts rather than the scheme's own entries. The account table is set by the caller.
		ReciprocalScheme scheme = new ReciprocalScheme();
		// 公司
		Long orgId = Long.valueOf(option.getVariableValue("org"));
		// 账簿类型ID
		Long bookTypeId = Long.valueOf(option.getVariableValue("booktype"));

		scheme.setNumber(entity.getString(NUMBER));
		scheme.setOrg(orgId);
		scheme.setWriteOffType(1);

		scheme.setAccountListFromPage(accountListFromPage);

		if (option.containsVariable("startperiod")) {
			scheme.setStartPeriod(Long.valueOf(option.getVariableValue("startperiod")));
		}

		if (option.containsVariable("endperiod")) {
			scheme.setEndPeriod(Long.valueOf(option.getVariableValue("endperiod")));
		}

		if (option.containsVariable("manualWriteoff")) {
			scheme.setManualWriteoff(Boolean.parseBoolean(option.getVariableValue("manualWriteoff")));
		}

		// 设置账簿类型、查询期间
		if(option.containsVariable("queryEndPeriodId")){
		    scheme.setQueryEndPeriodId(Long.valueOf(option.getVariableValue("queryEndPeriodId")));
		}else{
		    setCurrQueryPeriod(scheme, orgId, bookTypeId);
		}
		scheme.setBookType(bookTypeId);
		scheme.setAccountList(accountListFromPage);
		
		// 核销方案上币别
		DynamicObjectCollection currencys = entity.getDynamicObjectCollection("currency");
		List<Long> currencyList = new ArrayList<>();
		for (DynamicObject currency : currencys) {
			currencyList.add(currency.getLong("fbasedataid_id"));
		}
		// 核销时，可能手工输入币别
		if(option.containsVariable("currency")){
			// Page currencies are appended just as in buildScheme.
			List<Long> currencyListFromPage = (List<Long>) SerializationUtils.deSerializeFromBase64(option.getVariableValue("currency"));
			currencyList.addAll(currencyListFromPage);
		}
		// 辅助核算过滤分录
		Set<Long> assgrpIds = null;
		if (option.containsVariable("assgrp")) {
			String assgrp = option.getVariableValue("assgrp");
			assgrpIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(assgrp);
		}
		
		// 核销凭证过滤分录
		QFilter vchQFilter = null;
		if (option.containsVariable("vchQFilter")) {
			String vchQFilterStr = option.getVariableValue("vchQFilter");
			vchQFilter = (QFilter) SerializationUtils.deSerializeFromBase64(vchQFilterStr);
		}
		
		// 互核项目过滤分录
		Set<Long> reciIds = null;
		if (option.containsVariable("reciIds")) {
			String reciIdsStr = option.getVariableValue("reciIds");
			reciIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(reciIdsStr);
		}
		
		scheme.setCurrencyList(currencyList);
		scheme.setWriteOffMode(entity.getString(WRITEOFFMODE));
		scheme.setVerifiOrder(entity.getString(VERIFIORDER));
		scheme.setReverOrderSameDire(entity.getBoolean(REVERORDERSAMEDIRE));
		scheme.setVerifiDiffBusiNo(entity.getBoolean(VERIFIDIFFBUSINO));
		scheme.setNoVerifiBusiNoEmpty(entity.getBoolean(NOVERIFIBUSINOEMPTY));
		scheme.setEquaCanVerfi(entity.getBoolean(EQUALCANVERFI));
		scheme.setExculdeUnPostVoucher(entity.getBoolean(EXCULDEUNPOSTVOUCHER));
		scheme.setVoucherFilterJson(entity.getString(VOUCHERFILTERJSON));
		scheme.setAssgrpIdList(assgrpIds);
		scheme.setVchQFilterFromPage(vchQFilter);
		scheme.setReciprocalIdList(reciIds);
		scheme.setEqualamountpriority(entity.getBoolean(EQUALAMOUNTPRIORITY));
		if( option.containsVariable("ITimeService") && option.containsVariable("IUserService") ){
			scheme.setTimeService(option.getVariableValue("ITimeService"));
			scheme.setUserService(option.getVariableValue("IUserService"));
		}
		return scheme;
	}
	
	/**
	 * 获取缺省的核销方案：公式未带科目、核销币别匹配，按币别升序取第一个。
	 * @param option
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private DynamicObject getDefaultScheme(OperateOption option) {
		// Uses the same org, enable, account table and write-off-way filters as querySchemes, but
		// only for schemes without accounts.
		Long orgid = Long.valueOf(option.getVariableValue("org"));
		Long booktype = Long.valueOf(option.getVariableValue("booktype"));
		AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgid, booktype);
		
		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_reciprocal_scheme", orgid);
		QFilter accounttableFilter = new QFilter(ACCOUNTTABLE, "=", bookInfo.getAccountTableId());
		QFilter enableFilter = new QFilter(ENABLE, "=", "1");

		QFilter currencyFilter = null;
		if(option.containsVariable("currency")){
			String currency = option.getVariableValue("currency");
			List<Long> currencyIds = (List<Long>) SerializationUtils.deSerializeFromBase64(currency);
			if(currencyIds != null && !currencyIds.isEmpty()){
				currencyFilter = new QFilter("currency.fbasedataid", "in", currencyIds)
						.or(new QFilter("currency.fbasedataid", "is null", null));
			}
		}
		// 未指定币别时按账簿本位币匹配
		if(currencyFilter == null){
			// Schemes listing no currency also pass this filter.
			currencyFilter = new QFilter("currency.fbasedataid", "in", bookInfo.getBaseCurrencyId())
			.or(new QFilter("currency.fbasedataid", "is null", null));
		}
		QFilter accountFilter = new QFilter("account.fbasedataid", "is null", null);
		QFilter writeOffWayFilter = null;
		if (option.containsVariable("manualWriteoff")) {
			writeOffWayFilter = ReciprocalUtils.getWriteOffWayFilter("1");	// 按分录核销的方案
		} else {
			writeOffWayFilter = ReciprocalUtils.getWriteOffWayFilter("2");	// 自动核销
		}
		QFilter[] filters = { orgFilter, enableFilter, accountFilter, currencyFilter, accounttableFilter, writeOffWayFilter};
		// Sorted by currency ascending, and only the first row is returned; null when none match.
		DynamicObject[] schemeDynamicObjects = BusinessDataServiceHelper.load("gl_reciprocal_scheme", SELECT_FIELDS, filters,"currency.fbasedataid asc");

		DynamicObject schemeDynamicObject = null;
        if (schemeDynamicObjects != null && schemeDynamicObjects.length != 0) {
            schemeDynamicObject = schemeDynamicObjects[0];
        }
		return schemeDynamicObject;
	}
	
	private static void setCurrQueryPeriod(ReciprocalScheme scheme,Long orgId,Long bookTypeId){
	    
	    // Throws a business exception when the org has no book of this type.
	    AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if(bookInfo == null){
            throw new KDBizException(String.format(ResManager.loadKDString("组织：%1$s，账簿类型：%2$s，对应的账簿不存在。", "ReciprocalWriteOffOpService_2", "fi-gl-opplugin", new Object[0]), orgId, bookTypeId));
        }
        
        //找出当前账簿的当前期间
        DynamicObject periodDyn = PeriodUtil.getPeriodByDate(new Date(), bookInfo.getPeriodTypeId(), true);
        if(periodDyn == null){
            throw new KDBizException(String.format(ResManager.loadKDString("期间类型：%s，在当前时间对应的期间不存在。", "ReciprocalWriteOffOpService_3", "fi-gl-opplugin", new Object[0]), bookInfo.getPeriodTypeId()));
        }

        scheme.setQueryEndPeriodId(periodDyn.getLong("id"));
	}

}
