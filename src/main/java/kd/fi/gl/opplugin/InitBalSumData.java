/*
 * Accumulates the begin and year debits and credits of balance rows into running totals per local
 * currency. The base currency is kept under the empty key and each extra currency under its
 * number. Rows are split by the account's bw flag into the first or second SumData of the tuple.
 * Rows must carry the alias columns that InitBalSaveUtil.getMulLocalAmtSelector selects for every
 * config, since sum reads them by alias.
 */
package kd.fi.gl.opplugin;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;

/** Sums of the initial balance amounts per local currency type: item1 normal accounts, item2 off-balance ones. */
public class InitBalSumData {

	/** Key of the base local currency; a local currency number is never empty. */
	static final String BASE_CURRENCY = "";

	private final Collection<LocalCurrencyConfigVO> configs;
	private final Map<String, Tuple<SumData, SumData>> curType2sumData = new LinkedHashMap<>();

	public InitBalSumData(Collection<LocalCurrencyConfigVO> configs) {
		this.configs = configs;
	}

	public void sum(Row row) {
		// A null bw flag counts as false, so such rows go to item1.
		boolean bw = Boolean.TRUE.equals(row.getBoolean("account.bw"));
		add(BASE_CURRENCY, bw, row.getBigDecimal(MCT.BEGIN_DEBIT + "local"), row.getBigDecimal(MCT.BEGIN_CREDIT + "local"),
			row.getBigDecimal(MCT.YEAR_DEBIT + "local"), row.getBigDecimal(MCT.YEAR_CREDIT + "local"));
		for (LocalCurrencyConfigVO config : configs) {
			add(config.getNumber(), bw, row.getBigDecimal(InitBalSaveUtil.alias(MCT.BEGIN_DEBIT, config)),
				row.getBigDecimal(InitBalSaveUtil.alias(MCT.BEGIN_CREDIT, config)),
				row.getBigDecimal(InitBalSaveUtil.alias(MCT.YEAR_DEBIT, config)),
				row.getBigDecimal(InitBalSaveUtil.alias(MCT.YEAR_CREDIT, config)));
		}
	}

	private void add(String curType, boolean bw, BigDecimal beginDebit, BigDecimal beginCredit, BigDecimal yearDebit,
			BigDecimal yearCredit) {
		// Totals are created on first use, and the LinkedHashMap keeps the base key first because
		// sum adds it before the configs.
		Tuple<SumData, SumData> sums = curType2sumData.computeIfAbsent(curType,
			k -> new Tuple<>(new SumData(), new SumData()));
		SumData sum = bw ? sums.item2 : sums.item1;
		// BigDecimal.add throws NullPointerException on a null amount, so every read column must
		// hold a value.
		sum.beginDebit = sum.beginDebit.add(beginDebit);
		sum.beginCredit = sum.beginCredit.add(beginCredit);
		sum.yearDebit = sum.yearDebit.add(yearDebit);
		sum.yearCredit = sum.yearCredit.add(yearCredit);
	}

	public Map<String, Tuple<SumData, SumData>> getCurType2sumData() {
		return curType2sumData;
	}

	public static class SumData {
		private BigDecimal beginDebit = BigDecimal.ZERO;
		private BigDecimal beginCredit = BigDecimal.ZERO;
		private BigDecimal yearDebit = BigDecimal.ZERO;
		private BigDecimal yearCredit = BigDecimal.ZERO;

		public BigDecimal getBeginDebit() {
			return beginDebit;
		}

		public BigDecimal getBeginCredit() {
			return beginCredit;
		}

		public BigDecimal getYearDebit() {
			return yearDebit;
		}

		public BigDecimal getYearCredit() {
			return yearCredit;
		}
	}
}
