/*
 * Runs the gl_initacccurrent save and gl_reciinit importbal operations through Fixture.run, then
 * checks both the OperationResult and the gl_initacccurrent rows left behind.
 * Fixture.load("reciinit.json") runs before each test, and some tests add rows with
 * DataStore.loadJson before running an operation again. rows turns the init rows of one account
 * master into comparable strings, and created narrows them to the rows dated 2026-02-28.
 */
package kd.fi.gl.reci.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.Fixture;

class ReciprocalInitTest {

	@BeforeEach
	void load() {
		Fixture.load("reciinit.json");
	}

	private static OperationResult save(long pk) {
		return Fixture.run("gl_initacccurrent", "save", new Object[]{pk});
	}

	private static OperationResult importBal(long pk) {
		// The option strings follow the pk array, so every import runs for org 100 and book type
		// 10.
		return Fixture.run("gl_reciinit", "importbal", new Object[]{pk}, "org=100", "bookstype=10");
	}

	/** "id:currency/assgrp/amountfor/amountlocal/bizdate" of the init rows of an account master. */
	private static List<String> rows(long masterId) {
		// Amounts go through stripTrailingZeros and then toPlainString, so 100.00 reads "100"
		// instead of "1E+2". %tF prints the date as yyyy-MM-dd, giving strings like
		// "5100:1/9001/100/100/2026-02-15".
		return QueryServiceHelper.query("gl_initacccurrent", "id,currency,assgrp,amountfor,amountlocal,bizdate",
				new QFilter("account.masterid", "=", masterId).toArray()).stream()
				.map(r -> r.getLong("id") + ":" + r.getLong("currency") + "/" + r.getLong("assgrp") + "/" + r.getBigDecimal("amountfor").stripTrailingZeros().toPlainString()
						+ "/" + r.getBigDecimal("amountlocal").stripTrailingZeros().toPlainString() + "/" + String.format("%tF", r.getDate("bizdate")))
				.collect(Collectors.toList());
	}

	/** The rows the import created (business date the day before 2026-03), without id and date. */
	private static List<String> created(List<String> rows) {
		// The substring runs from after the first ':' to the last '/', so
		// "7:1/9001/150/150/2026-02-28" becomes "1/9001/150/150".
		return rows.stream().filter(r -> r.endsWith("2026-02-28")).map(r -> r.substring(r.indexOf(':') + 1, r.lastIndexOf('/'))).collect(Collectors.toList());
	}

	@Test
	void saveFillsBaseAmountAndDropsNonReciprocalDimension() {
		assertTrue(save(5100L).isSuccess());
		// The row list is also the failure message, so a mismatch shows every row of master 1122.
		assertTrue(rows(1122L).contains("5100:1/9001/100/100/2026-02-15"), rows(1122L).toString());
	}

	@ParameterizedTest
	@CsvSource({"5101,非往来科目", "5102,非明细科目", "5103,无法获得对应账簿", "5104,无法获得对应币种", "5105,只能核算其指定币种", "5106,仅限于核算本位币",
			"5107,已结束初始化", "5108,业务日期不得晚于", "5109,到期日需要大于或等于业务日期", "5110,原币金额和本位币金额必须相等", "5111,不允许同时为零",
			"5112,已发生核销", "5113,请填写核算维度", "5114,核算维度“客户”为必录项", "5115,填写往来核算维度"})
	void saveRefusesEachBrokenRule(long pk, String message) {
		OperationResult result = save(pk);
		assertFalse(result.isSuccess());
		// Requiring exactly one message makes a row that also breaks a second rule fail its case.
		assertEquals(1, Fixture.messages(result).size());
		assertTrue(Fixture.messages(result).get(0).contains(message), Fixture.messages(result).toString());
	}

	@Test
	void saveChecksTheEndedInitOfEachAccount() {
		OperationResult result = Fixture.run("gl_initacccurrent", "save", new Object[]{5100L, 5107L});
		// When 5100 and 5107 are saved together, only 5100 is among the success ids, so the
		// refusal of 5107 does not block 5100.
		assertEquals(Collections.singletonList(5100L), result.getSuccessPkIds());
		assertTrue(Fixture.messages(result).get(0).contains("已结束初始化"), Fixture.messages(result).toString());
	}

	@Test
	void bizDateOnTheFirstDayOfTheInitPeriodIsAccepted() {
		assertTrue(save(5116L).isSuccess());
	}

	@Test
	void earlyDueDateIsAcceptedWhenTheParameterIsOn() {
		// With this gl_param row present, 5109 saves successfully, although
		// saveRefusesEachBrokenRule expects it to be refused over its due date.
		DataStore.loadJson("{\"gl_param\":[{\"id\":1,\"key\":\"fi.gl.voucher.expiredatebeforebizdate\",\"org\":0,\"value\":\"true\"}]}");
		assertTrue(save(5109L).isSuccess());
	}

	@Test
	void importRebuildsInitRowsOfTheRowsCurrencyAndDimension() {
		OperationResult result = importBal(4001L);
		assertTrue(result.isSuccess(), Fixture.messages(result).toString());
		List<String> rows = rows(1122L);
		// Row 5002 keeps its values while row 5001 is gone, and created shows exactly one new row.
		assertTrue(rows.contains("5002:1/9002/40/40/2026-02-15") && rows.stream().noneMatch(r -> r.startsWith("5001:")), rows.toString());
		assertEquals(Collections.singletonList("1/9001/150/150"), created(rows));
	}

	@Test
	void importWithoutDimensionRebuildsAllAndReportsSaveErrors() {
		List<String> messages = Fixture.messages(importBal(4002L));
		assertEquals(1, messages.size());
		// The import's single message is the home-currency-only refusal that save gives pk 5106,
		// yet account 2202 still ends with its one created row.
		assertTrue(messages.get(0).contains("仅限于核算本位币"), messages.toString());
		assertEquals(Collections.singletonList("1/9002/300/300"), created(rows(2202L)));
		assertEquals(1, rows(2202L).size());
	}

	@Test
	void importRefusesVersionedAccountUntilCarryOverVoucherExists() {
		List<String> messages = Fixture.messages(importBal(4003L));
		// The first import is refused, naming account 1132 and period 2026-03. Fixture.load runs
		// only before each test, so the second import sees the posted voucher of source type "c"
		// in period 202603 with an entry on 1132, and then succeeds.
		assertTrue(messages.get(0).contains("科目1132已做过版本化，请先在结束初始化期间2026-03"), messages.toString());
		DataStore.loadJson("{\"gl_voucher\":[{\"id\":3001,\"org\":100,\"booktype\":10,\"period\":202603,\"sourcetype\":\"c\",\"billno\":\"C1\",\"ispost\":true,"
				+ "\"entries\":[{\"id\":30011,\"account\":1132}]}]}");
		assertTrue(importBal(4003L).isSuccess());
	}
}
