/*
 * Carries the settings of one write-off run as plain mutable fields. ReciprocalEngine reads them
 * to build its record query, choose the voucher filter, sort order and grouping, and pick the
 * pairing passes. Null or empty lists and null period bounds mean no restriction, except that
 * accountList falls back to the page list or the account table.
 */
package kd.fi.gl.reciprocal;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/** A write-off scheme prepared for one org and book type, run by {@link ReciprocalEngine}. */
public class ReciprocalScheme {
	/**
	 * Names the scheme in the engine's failure log.
	 */
	private String number;
	private long org;
	/**
	 * With 1, a non-empty accountList is intersected with accountListFromPage; any other value
	 * ignores the page list.
	 */
	private int writeOffType;
	private List<Long> accountListFromPage;
	/**
	 * Optional lower period bound; null adds no condition.
	 */
	private Long startPeriod;
	/**
	 * Optional upper period bound, applied together with queryEndPeriodId.
	 */
	private Long endPeriod;
	private boolean manualWriteoff;
	/**
	 * Upper period bound that applies on every run.
	 */
	private long queryEndPeriodId;
	private Long bookType;
	/**
	 * Used only when neither account list yields masters; then the masters of this table with
	 * accheck set are taken.
	 */
	private long accountTableId;
	private List<Long> accountList;
	/**
	 * Null or empty means every currency.
	 */
	private List<Long> currencyList;
	/**
	 * Compared case-insensitively with the BALANCE mode name. Balance mode pairs each group as a
	 * whole and ignores equalamountpriority and exculdeUnPostVoucher.
	 */
	private String writeOffMode;
	/**
	 * Sort field for pairing, appended to the engine's select; blank means bizdate.
	 */
	private String verifiOrder;
	/**
	 * Lets records with the same entry direction pair when their signed remainders are opposite.
	 */
	private boolean reverOrderSameDire;
	/**
	 * Pairs across business numbers inside each group instead of per number.
	 */
	private boolean verifiDiffBusiNo;
	/**
	 * Lets records with a blank business number pair with each other.
	 */
	private boolean noVerifiBusiNoEmpty;
	/**
	 * Adds a pass that matches exact opposite amounts across different non-blank business numbers.
	 */
	private boolean equaCanVerfi;
	/**
	 * Outside balance mode, keeps only records of posted vouchers; records without a voucher still
	 * pass.
	 */
	private boolean exculdeUnPostVoucher;
	/**
	 * Blank means no condition; otherwise records without a voucher are dropped.
	 */
	private String voucherFilterJson;
	/**
	 * Null or empty means every dimension group.
	 */
	private Set<Long> assgrpIdList;
	/**
	 * When set, records without a voucher are dropped.
	 */
	private QFilter vchQFilterFromPage;
	/**
	 * Null or empty means no restriction by record id.
	 */
	private Set<Long> reciprocalIdList;
	/**
	 * Outside balance mode, runs an exact-amount pass before partial pairing.
	 */
	private boolean equalamountpriority;
	private String timeService;
	private String userService;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public long getOrg() {
		return org;
	}

	public void setOrg(long org) {
		this.org = org;
	}

	/** 1 = run from the page, 0 = intelligent execution. */
	public void setWriteOffType(int writeOffType) {
		this.writeOffType = writeOffType;
	}

	public int getWriteOffType() {
		return writeOffType;
	}

	public List<Long> getAccountListFromPage() {
		return accountListFromPage;
	}

	public void setAccountListFromPage(List<Long> accountListFromPage) {
		this.accountListFromPage = accountListFromPage;
	}

	public Long getStartPeriod() {
		return startPeriod;
	}

	public void setStartPeriod(Long startPeriod) {
		this.startPeriod = startPeriod;
	}

	public Long getEndPeriod() {
		return endPeriod;
	}

	public void setEndPeriod(Long endPeriod) {
		this.endPeriod = endPeriod;
	}

	public void setManualWriteoff(boolean manualWriteoff) {
		this.manualWriteoff = manualWriteoff;
	}

	public long getQueryEndPeriodId() {
		return queryEndPeriodId;
	}

	public void setQueryEndPeriodId(long queryEndPeriodId) {
		this.queryEndPeriodId = queryEndPeriodId;
	}

	public Long getBookType() {
		return bookType;
	}

	public void setBookType(Long bookType) {
		this.bookType = bookType;
	}

	public long getAccountTableId() {
		return accountTableId;
	}

	public void setAccountTableId(long accountTableId) {
		this.accountTableId = accountTableId;
	}

	/** Account master ids of the scheme. */
	public List<Long> getAccountList() {
		return accountList;
	}

	public void setAccountList(List<Long> accountList) {
		this.accountList = accountList;
	}

	public List<Long> getCurrencyList() {
		return currencyList;
	}

	public void setCurrencyList(List<Long> currencyList) {
		this.currencyList = currencyList;
	}

	public String getWriteOffMode() {
		return writeOffMode;
	}

	public void setWriteOffMode(String writeOffMode) {
		this.writeOffMode = writeOffMode;
	}

	public String getVerifiOrder() {
		return verifiOrder;
	}

	public void setVerifiOrder(String verifiOrder) {
		this.verifiOrder = verifiOrder;
	}

	public boolean isReverOrderSameDire() {
		return reverOrderSameDire;
	}

	public void setReverOrderSameDire(boolean reverOrderSameDire) {
		this.reverOrderSameDire = reverOrderSameDire;
	}

	public boolean isVerifiDiffBusiNo() {
		return verifiDiffBusiNo;
	}

	public void setVerifiDiffBusiNo(boolean verifiDiffBusiNo) {
		this.verifiDiffBusiNo = verifiDiffBusiNo;
	}

	public boolean isNoVerifiBusiNoEmpty() {
		return noVerifiBusiNoEmpty;
	}

	public void setNoVerifiBusiNoEmpty(boolean noVerifiBusiNoEmpty) {
		this.noVerifiBusiNoEmpty = noVerifiBusiNoEmpty;
	}

	public boolean isEquaCanVerfi() {
		return equaCanVerfi;
	}

	public void setEquaCanVerfi(boolean equaCanVerfi) {
		this.equaCanVerfi = equaCanVerfi;
	}

	public boolean isExculdeUnPostVoucher() {
		return exculdeUnPostVoucher;
	}

	public void setExculdeUnPostVoucher(boolean exculdeUnPostVoucher) {
		this.exculdeUnPostVoucher = exculdeUnPostVoucher;
	}

	/** A JSON object of gl_voucher field -> value. */
	public String getVoucherFilterJson() {
		return voucherFilterJson;
	}

	public void setVoucherFilterJson(String voucherFilterJson) {
		this.voucherFilterJson = voucherFilterJson;
	}

	public Set<Long> getAssgrpIdList() {
		return assgrpIdList;
	}

	public void setAssgrpIdList(Set<Long> assgrpIdList) {
		this.assgrpIdList = assgrpIdList;
	}

	/** A filter on gl_voucher. */
	public QFilter getVchQFilterFromPage() {
		return vchQFilterFromPage;
	}

	public void setVchQFilterFromPage(QFilter vchQFilterFromPage) {
		this.vchQFilterFromPage = vchQFilterFromPage;
	}

	/** Ids of gl_acccurrent records. */
	public Set<Long> getReciprocalIdList() {
		return reciprocalIdList;
	}

	public void setReciprocalIdList(Set<Long> reciprocalIdList) {
		this.reciprocalIdList = reciprocalIdList;
	}

	public boolean isEqualamountpriority() {
		return equalamountpriority;
	}

	public void setEqualamountpriority(boolean equalamountpriority) {
		this.equalamountpriority = equalamountpriority;
	}

	public void setTimeService(String timeService) {
		this.timeService = timeService;
	}

	public void setUserService(String userService) {
		this.userService = userService;
	}
}
