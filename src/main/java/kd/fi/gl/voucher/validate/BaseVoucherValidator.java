/*
 * Runs the shared checks for voucher operations and then hands off to subclass checks on the
 * voucher header and entries. validateHandle runs the stages in a fixed order and stops at the
 * first stage that leaves text in the message builder. The builder is shared across stages, and
 * init must create it before validateHandle runs. Caches for accounts, cash-flow items, books,
 * periods, open periods and account-table ids are created on first use and reused for every
 * voucher this instance handles. preReadAccount and the build methods fill the account and
 * cash-flow caches in bulk, and doLock gathers shared locks in a map the caller passes in.
 */
package kd.fi.gl.voucher.validate;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.lock.IShareLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.cache.IdDynCache;
import kd.fi.gl.cache.IdDynCacheWrapper;
import kd.fi.gl.cache.MapCache;
import kd.fi.gl.common.VoucherAgainst;
import kd.fi.gl.common.VoucherOpOption;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.OrgBookTypeUtil;
import kd.fi.gl.validate.flex.FlexValueValidateService;

/**
 * 凭证操作校验插件基类<br>
 * 子类需实现如下方法:
 * <li>{@linkplain #entryValidate(ExtendedDataEntity)}：校验分录</li>
 * <li>{@linkplain #baseValidate(DynamicObject, Map)}：校验单据头</li>
 */
public abstract class BaseVoucherValidator extends AbstractBaseVoucherValidator {
	/**
	 * Book fields loaded into the book cache; these include the current-period attributes and the
	 * enable flag.
	 */
	private static final String BOOK_SELECT ="basecurrency.name,curperiod.id,curperiod.begindate,curperiod.enddate,"
			+ "curperiod.name,curperiod.number,curperiod.periodnumber,curperiod.periodyear,defaultvouchertype.name,"
			+ "ismainbook,name,number,periodtype.number,enable,isbudget,cashinitperiod,isendinitcashflow";
	/**
	 * Period fields loaded into the period cache; checkPeriodAndBizData reads begindate, enddate
	 * and periodtype.id from these cached rows.
	 */
	private static final String PERIOD_SELECT = "id,begindate,enddate,name,number,periodnumber,periodyear,isadjustperiod,periodtype.id";
	private FlexValueValidateService flexValueValidateService = null;
	private IdDynCacheWrapper<AccountWrapper> accCache = null;
	private IdDynCacheWrapper<CfMainItemWrapper> cfMainItemCache = null;
	private MapCache<String,List<Long>> openedPeriodCache = null;
	private IdDynCache bookDynCache;
	private IdDynCache periodDynCache;
	private MapCache<String,Long> accTabIdCache;
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	private VoucherValidateMsgBuilder msgBuilder;
	
	protected FlexValueValidateService getFlexValueValidateService() {
		if(flexValueValidateService==null) {
			flexValueValidateService = new FlexValueValidateService();
		}
		return flexValueValidateService;
	}

	protected IdDynCacheWrapper<AccountWrapper> getAccCache() {
		if(accCache==null) {
			// Starts with no ids preloaded; buildAccountRepository and preReadAccount add ids in
			// bulk later.
			accCache = new IdDynCacheWrapper<>(Collections.emptyList(),"bd_accountview",AccountWrapper.SELECT_FIELDS,AccountWrapper::create);
		}
		return accCache;
	}
	
	protected IdDynCacheWrapper<CfMainItemWrapper> getCfMainItemCache(){
		if(cfMainItemCache==null) {
			cfMainItemCache = new IdDynCacheWrapper<>(Collections.emptyList(),"gl_cashflowitem",CfMainItemWrapper.SELECT_FIELDS,CfMainItemWrapper::create);
		}
		return cfMainItemCache;
	}
	
	protected MapCache<String, List<Long>> getOpenedPeriodCache(){
		if(null==openedPeriodCache) {
			// Keys come from OrgBookTypeUtil.createGroupKey(orgId, bookTypeId), and the loader
			// splits a key back into that pair before asking GLUtil for the open period ids.
			openedPeriodCache = new MapCache<>(new HashMap<>(2),key->{
				Tuple<Long,Long> orgIdBookTypeId = OrgBookTypeUtil.getOrgIdBookTypeIdTupleByGroupKey(key);
				return GLUtil.getOpenPeriod(orgIdBookTypeId.item1, orgIdBookTypeId.item2);
			});
		}
		return openedPeriodCache;
	}

	protected IdDynCache getBookDynCache() {
		if (bookDynCache == null) {
			bookDynCache = new IdDynCache(2, "gl_accountbook",BOOK_SELECT);
		}
		return bookDynCache;
	}

	protected IdDynCache getPeriodDynCache() {
		if (periodDynCache == null) {
			periodDynCache = new IdDynCache(8, "bd_period",PERIOD_SELECT);
		}
		return periodDynCache;
	}
	
	protected MapCache<String,Long> getAccTabIdCache() {
		if(accTabIdCache==null) {
			// Keys come from createGroupKey(orgId, bookTypeId, periodId) in doLock, so the split
			// array holds org, book type and period in that order.
			accTabIdCache = new MapCache<>(new HashMap<>(2),key->{
				Long[] idArr = OrgBookTypeUtil.getIdArrayFromKeySplit(key);
				return AccountRefUtils.getCurPeriodAccountTableId(idArr[0], idArr[1], idArr[2]);
			});
		}
		return accTabIdCache;
	}
	
	protected boolean editAction() {
		// A missing edit_action option defaults to "false", so the flag is only true when a caller
		// sets it explicitly.
		String editActionStr = getOption().getVariableValue("edit_action", Boolean.FALSE.toString());
		
		boolean editAction = Boolean.parseBoolean(editActionStr);
		// The flag is published through VoucherOpOption, so other code that reads VoucherOpOption
		// sees this operation's value; the method returns the value read back from there.
		VoucherOpOption.setEditAction(editAction);
		return VoucherOpOption.isEditAction();
	}
	
	protected VoucherValidateMsgFormatter getMsgFormtter() {
		return VoucherValidateMsgFormatter.get();
	}
	
	protected VoucherValidateMsgBuilder getMsgBuilder() {
		return msgBuilder;
	}

	public void init() {
		msgBuilder = new VoucherValidateMsgBuilder();
	}

	void validateHandle(ExtendedDataEntity dataEntity,Map<Long,String> map) {
		DynamicObject vo = dataEntity.getDataEntity();
		// For a reversal voucher being saved, editAction is called first so the edit flag is
		// already set when VoucherAgainst.saveValidator runs.
		if(vo.getBoolean("isreverse") && "save".equals(getOperateKey())) {
			editAction();
			msgBuilder.appendErrorMsg(VoucherAgainst.saveValidator(vo,true));
		}

		// Each stage is followed by this check, so a later stage never runs on a voucher that has
		// already failed, and all text gathered so far goes out as one Error message.
		if(msgBuilder.getErrorMsg().length()>0) {
			addMessage(dataEntity,msgBuilder.getErrorMsg().toString(),ErrorLevel.Error);
			return;
		}
		checkPeriodAndBizData(vo);

		if(msgBuilder.getErrorMsg().length()>0) {
			addMessage(dataEntity,msgBuilder.getErrorMsg().toString(),ErrorLevel.Error);
			return;
		}
		baseValidate(vo,map);
		
		if(msgBuilder.getErrorMsg().length()>0) {
			addMessage(dataEntity,msgBuilder.getErrorMsg().toString(),ErrorLevel.Error);
			return;
		}
		entryValidate(dataEntity);
		
		if(msgBuilder.getErrorMsg().length()>0) {
			addMessage(dataEntity,msgBuilder.getErrorMsg().toString(),ErrorLevel.Error);
		}
	}
	
	/**
	 * 分录校验
	 * @param dataEntity
	 */
	public abstract void entryValidate(ExtendedDataEntity dataEntity);
	
	/**
	 * 基本信息校验
	 * @param vchDyn
	 */
	protected abstract void baseValidate(DynamicObject vchDyn, Map<Long, String> map);
	
	
	/**
	 * Checks run in this order: book present, period present, book enabled, book has a current
	 * period, period not closed, booked date inside the period, and business date not after the
	 * booked date. The first failure appends a message and returns. Only a voucher that passes
	 * every check gets its normalised dates written back.
	 */
	protected void checkPeriodAndBizData(DynamicObject vchDyn) {
		String invoiceNum = getInvoiceNum(vchDyn);
		DynamicObject bookDynOnVch = vchDyn.getDynamicObject("book");
		if(bookDynOnVch==null) {
			msgBuilder.appendErrorMsg(String.format(ResManager.loadKDString("%s核算组织对应账簿不存在，请先在核算体系维护对应账簿。", 
					"BaseVoucherValidator_0",GLApp.instance.oppluginModule()), invoiceNum));
			return;
		}
		DynamicObject periodDynOnVch = vchDyn.getDynamicObject("period");
		if(periodDynOnVch==null) {
			msgBuilder.appendErrorMsg(String.format(ResManager.loadKDString("%s记账期间为空。", 
					"BaseVoucherValidator_3",GLApp.instance.oppluginModule()), invoiceNum));
			return;
		}
		long bookIdOnVch = bookDynOnVch.getLong("id");
		if (!bookDynOnVch.getBoolean("enable")) {
			msgBuilder.appendErrorMsg(ResManager.loadKDString("无法保存已禁用账簿的凭证。", 
					"BaseVoucherValidator_2",GLApp.instance.oppluginModule()));
			return ;
		}
		
		// A current period id of 0 means the book has no current period, so the period comparison
		// below could not be made.
		long curPeriodId = bookDynOnVch.getLong("curperiod_id");
		if(curPeriodId==0) {
			msgBuilder.appendErrorMsg(String.format(ResManager.loadKDString("%1$s[(%2$s)]账簿无法获取当前期间。",
					"BaseVoucherValidator_7",GLApp.instance.oppluginModule()),invoiceNum,bookIdOnVch));
			return ;
		}
		
		long periodIdOnVch = periodDynOnVch.getLong("id");
		
		boolean isIgnorePeriod = getOption().containsVariable("ignorePeriod");
		// The comparison uses the period ids as an ordering. For example, with current period id 5
		// and voucher period id 3, the voucher is rejected unless id 3 is in the open-period list
		// for its org and book type; a voucher in period 5 or later skips this check.
		if(!isIgnorePeriod && curPeriodId>periodIdOnVch) {
			long orgIdOnVch = vchDyn.getLong("org.id");
			long bookTypeId = vchDyn.getLong("booktype.id");
			List<Long> openedPeriodIdList = getOpenedPeriodCache().get(OrgBookTypeUtil.createGroupKey(orgIdOnVch,bookTypeId));
			if(!openedPeriodIdList.contains(periodIdOnVch)) {
				msgBuilder.appendErrorMsg(String.format(ResManager.loadKDString("%s凭证所属期间已结账，请先反结账后再操作凭证。",
						"BaseVoucherValidator_1",GLApp.instance.oppluginModule()),invoiceNum));
				return ;
			}
		}

		//从期间缓存中重新取凭证期间的完整信息
		periodDynOnVch = (DynamicObject) getPeriodDynCache().get(periodIdOnVch);
		
		Date bookedDate = vchDyn.getDate("bookeddate");
		// The booked date is cut to the start of the day, so only the calendar day is compared
		// with the period bounds. The book's period type must also match the period's type.
		bookedDate = DateUtil.makeDateOnDayStrart(bookedDate);
		if(bookedDate.compareTo(periodDynOnVch.getDate("begindate"))<0 
			|| bookedDate.compareTo(periodDynOnVch.getDate("enddate"))>0
			|| bookDynOnVch.getLong("periodtype.id")!=periodDynOnVch.getLong("periodtype.id")) {
			msgBuilder.appendErrorMsg(String.format(ResManager.loadKDString("%s记账日期与期间不符。",
					"BaseVoucherValidator_4",GLApp.instance.oppluginModule()),invoiceNum));
			return ;
		}
		
		Date bizDate = vchDyn.getDate("bizdate");
		bizDate = DateUtil.makeDateOnDayStrart(bizDate);
		//业务日期晚于记账日期
		if(bizDate.after(bookedDate)) {
			msgBuilder.appendErrorMsg(String.format(ResManager.loadKDString("%1$s业务日期%2$s晚于记账日期%3$s。",
					"BaseVoucherValidator_5",GLApp.instance.oppluginModule()),invoiceNum,format.format(bizDate),format.format(bookedDate)));
			return ;
		}

		// The day-truncated dates are stored back on the voucher, but only after every check above
		// has passed.
		vchDyn.set("bookeddate", bookedDate);
		vchDyn.set("bizdate", bizDate);

		if(vchDyn.getDate("createtime")==null) {
			vchDyn.set("createtime",new Date());
		}
	}

	private String getInvoiceNum(DynamicObject vchDyn) {
		// Only vouchers with source type "7" get a prefix, built from the first comma-separated
		// part of the description; every other voucher gets an empty prefix in its messages.
		if("7".equals(vchDyn.getString("sourcetype"))) {
			String[] parts = vchDyn.getString("description").split(",");
			if(parts.length>0) {
				return String.format(ResManager.loadKDString("%s生成的凭证","BaseVoucherValidator_8",GLApp.instance.oppluginModule()),parts[0]);
			}
		}
		return "";
	}
	
	protected void doLock(long orgId,long bookTypeId,long periodId,Map<String,IShareLock> locks) {
		// The lock is taken per org and current account table, not per period, so vouchers in
		// different periods that share a table share one lock key.
		long curAccountTableId = getAccTabIdCache().get(OrgBookTypeUtil.createGroupKey(orgId, bookTypeId,periodId));
		String key = getLockKey(orgId,curAccountTableId);
		// computeIfAbsent requests a lock only for a key not yet in the map, so a batch touching
		// the same org and table locks it only once, and the map holds the lock.
		locks.computeIfAbsent(key,k->{
			IShareLock lock = IShareLock.create();
			lock.requireLock(k,true,60);
			return lock;
		});
	}
	
	protected static String getLockKey(long orgId,long accountTableId) {
		// For example, org 100 and account table 7 give the key "AccountChange-100-7".
		return StringUtils.join(new Object[] {"AccountChange",orgId,accountTableId},"-");
	}
	
	protected void preReadAccount(Collection<Long> vchIds) {
		// An empty id list returns without running a query.
		if(vchIds.isEmpty()) return;
		try(DataSet accDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), 
				"gl_voucher", "entries.account", new QFilter("id", "in", vchIds).toArray(), null)) {
			// The account ids from every entry of every voucher are gathered into a set, so
			// duplicates collapse before the single bulk fill.
			Set<Long> accIds = new HashSet<>(vchIds.size()*2);
			for(Row row:accDataSet) {
				accIds.add(row.getLong("entries.account"));
			}
			buildAccountRepository(accIds);
		}	
	}

	protected void buildAccountRepository(Collection<Long> allAccIdSet) {
		// A cache created here is seeded with the ids. An existing cache, such as one made by
		// getAccCache, is batch-filled instead, so its earlier entries are kept.
		if (accCache == null) {
			accCache = new IdDynCacheWrapper<AccountWrapper>(allAccIdSet, "bd_accountview", AccountWrapper.SELECT_FIELDS, AccountWrapper::create);
		}
		else {
			accCache.getIdDynCache().batchFillCache(allAccIdSet);
		}
	}
	
	/**
	 * Follows the same create-or-fill rule as buildAccountRepository, applied to the cash-flow
	 * item cache.
	 */
	protected void buildCfMainItemRepository(Collection<Long> allCfMainItemIds) {
		if(cfMainItemCache==null) {
			cfMainItemCache = new IdDynCacheWrapper<>(allCfMainItemIds,"gl_cashflowitem",CfMainItemWrapper.SELECT_FIELDS,CfMainItemWrapper::create);
		}else {
			cfMainItemCache.getIdDynCache().batchFillCache(allCfMainItemIds);
		}
	}
}
