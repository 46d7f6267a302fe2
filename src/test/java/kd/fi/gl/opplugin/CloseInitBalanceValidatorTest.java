/*
 * Runs endinit on account books from closeinit.json and checks the exact messages: disabled or
 * already ended books, imbalance per dimension combination, per extra local currency, between
 * budget and financial accounts, for off-balance accounts when checkbwaccount is on, and
 * reciprocal rows that disagree with initial balances. Tests add rows to DataStore before running
 * to set up each case.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.gl.Fixture;

class CloseInitBalanceValidatorTest {

	private static final String UNBALANCED = "借贷不平请检查并修改。";
	/**
	 * Book 2000 gives two messages for customer B: both the opening balance (50 debit, 40 credit)
	 * and the year-to-date total (30 debit, 20 credit) differ by 10.00.
	 */
	private static final String DIMENSION_MSGS =
		"客户 客户B: 期初余额本位币借：¥50.00，贷：¥40.00，差异金额：¥10.00，" + UNBALANCED
			+ "|客户 客户B: 本年累计本位币借：¥30.00，贷：¥20.00，差异金额：¥10.00，" + UNBALANCED;

	@BeforeEach
	void load() {
		Fixture.load("closeinit.json");
	}

	private static List<String> endInit(long... bookIds) {
		// Boxes the ids into the Object[] of primary keys that Fixture.run needs and keeps only
		// the messages.
		return Fixture.messages(Fixture.run("gl_accountbook", "endinit", Arrays.stream(bookIds).boxed().toArray()));
	}

	private static String sorted(List<String> messages) {
		// Sorting makes the comparison independent of message order; messages are joined with '|',
		// the same separator used in DIMENSION_MSGS.
		return String.join("|", messages.stream().sorted().toArray(String[]::new));
	}

	@Test
	void balancedBookWithAgreeingReciprocalRowsMayEndInit() {
		OperationResult result = Fixture.run("gl_accountbook", "endinit", new Object[] {3003L});
		assertTrue(result.isSuccess(), Fixture.messages(result).toString());
		assertEquals(Arrays.asList(3003L), result.getSuccessPkIds());
	}

	@Test
	void disabledAndEndedBooksGetOneMessageEach() {
		// The list assertion also fixes the order: one message for 3001, then one for 1000.
		assertEquals(Arrays.asList("账簿已禁用，无法结束初始化。", "已结束初始化，不能重复执行。"), endInit(3001, 1000));
	}

	@Test
	void eachBalancedDimensionCombinationMustBalance() {
		assertEquals(DIMENSION_MSGS, sorted(endInit(2000)));
	}

	@Test
	void extraLocalCurrencyIsBalancedWithItsPrecisionAndSign() {
		// Adds a second local currency for org 200 and book type 10; its imbalance of 20 debit
		// against 10 credit is reported as a separate message with its own symbol.
		DataStore.loadJson("{\"bd_localcurrency\":[{\"id\":1,\"org\":200,\"booktype\":10,\"number\":\"LC2\","
			+ "\"name\":\"报告币\",\"currency\":2,\"enable\":true}]}");
		assertEquals("客户 客户A、项目 项目A: 期初余额报告币借：$20.00，贷：$10.00，差异金额：$10.00，" + UNBALANCED + "|"
			+ DIMENSION_MSGS, sorted(endInit(2000)));
	}

	@Test
	void budgetAndFinancialAccountsAreCheckedApart() {
		// Each group gets its own message, and the difference is debit minus credit: 100 − 0 gives
		// ¥100.00, while 0 − 100 gives -¥100.00.
		assertEquals(Arrays.asList("财务会计科目期初余额本位币借：¥100.00，贷：¥0.00，差异金额：¥100.00，" + UNBALANCED,
			"预算会计科目期初余额本位币借：¥0.00，贷：¥100.00，差异金额：-¥100.00，" + UNBALANCED), endInit(3002));
	}

	@Test
	void offBalanceAccountsAreCheckedOnTheirOwnWhenTheParameterIsOn() {
		// The org-200 row is true and a row without an org is false; the expected off-balance
		// message shows that the org's value applies.
		DataStore.loadJson("{\"gl_param\":[{\"id\":1,\"key\":\"checkbwaccount\",\"org\":200,\"value\":\"true\"},"
			+ "{\"id\":2,\"key\":\"checkbwaccount\",\"value\":\"false\"}]}");
		assertEquals(DIMENSION_MSGS + "|表外科目期初余额本位币借：¥7.00，贷：¥0.00，差异金额：¥7.00，" + UNBALANCED,
			sorted(endInit(2000)));
	}

	@Test
	void reciprocalRowsMustAgreeWithInitialBalances() {
		// Adds a reciprocal row of 30 on 1122 with dimension group 9002; the mismatch message
		// names the account, the currency and the dimensions.
		DataStore.loadJson("{\"gl_initacccurrent\":[{\"id\":3,\"org\":100,\"booktype\":11,\"accounttable\":5,"
			+ "\"account\":1122,\"currency\":1,\"assgrp\":9002,\"amountfor\":30,\"amountlocal\":30}]}");
		assertEquals(Arrays.asList("与往来余额初始化数据不一致：1122 应收账款-人民币-{客户:客户B}\n"), endInit(3003));
	}

	@Test
	void mismatchOnAnAccountWhoseVersionIdDiffersFromItsMasterIdIsNamed() {
		// The reciprocal row is booked on version id 1126, whose master is 1125; the message shows
		// the number and name of that version row.
		DataStore.loadJson("{\"bd_accountview\":[{\"id\":1126,\"masterid\":1125,\"number\":\"1125\",\"name\":\"其他应收款\","
			+ "\"accheck\":true,\"accounttable\":5,\"startdate\":\"1900-01-01\",\"enddate\":\"2999-12-31\",\"checkitementry\":[{\"id\":11261,\"asstactitem\":51,\"enaccheck\":true}]}],"
			+ "\"gl_reci_init_state\":[{\"id\":2,\"org\":100,\"booktype\":11,\"accounttable\":5,\"account\":1126,\"isendinit\":true}],"
			+ "\"gl_initacccurrent\":[{\"id\":3,\"org\":100,\"booktype\":11,\"accounttable\":5,\"account\":1126,\"currency\":1,"
			+ "\"assgrp\":9001,\"amountfor\":20,\"amountlocal\":20}]}");
		assertEquals(Arrays.asList("与往来余额初始化数据不一致：1125 其他应收款-人民币-{客户:客户A}\n"), endInit(3003));
	}
}
