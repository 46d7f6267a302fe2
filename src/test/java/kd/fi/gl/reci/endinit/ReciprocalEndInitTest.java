/*
 * Runs reciprocal endinit on data from endinit.json and checks what it writes. It expects one open
 * gl_acccurrent record per init row and removal of the older record. It also checks the state
 * rows, the validator's refusals, a partial failure with its progress count, and a refusal while
 * the book lock is held. endInit returns only after the queued write-off recalculations.
 */
package kd.fi.gl.reci.endinit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.fi.gl.Fixture;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;

class ReciprocalEndInitTest {

	/**
	 * Each test instance gets a fresh key, so progress counts in the distributed cache don't mix
	 * between tests.
	 */
	private final String progressKey = UUID.randomUUID().toString();

	@BeforeEach
	void load() {
		Fixture.load("endinit.json");
	}

	// Waits for the queued recalculations: the worker runs tasks in order.
	private OperationResult endInit(String org, Object... pks) throws Exception {
		OperationResult result = Fixture.run("gl_reciinit", "endinit", pks, "org=" + org, "bookstype=10", "finishedCountKey=" + progressKey);
		// A no-op task of the same type; get() blocks until it has run.
		ThreadService.submit(() -> true, TaskType.GL_RECIPROCAL_WRITE_OFF).get();
		return result;
	}

	private static DynamicObject record(long initId) {
		// The record linked through the init row's reciprocalrecord reference, or null when no
		// record is linked.
		return DataStore.load("gl_initacccurrent", initId).getDynamicObject("reciprocalrecord");
	}

	private static int count(String entity) {
		// All rows of the entity, unfiltered.
		return DataStore.find(entity, null, null).size();
	}

	@Test
	void endInitOpensLinkedRecordsForTheInitRowsOfEveryGroupVersion() throws Exception {
		OperationResult result = endInit("100", 1L, 2L, 4L);
		assertTrue(result.isSuccess(), Fixture.messages(result).toString());
		// init row, account master, direction
		long[][] expected = { { 501, 1122, 1 }, { 502, 1122, 1 }, { 503, 2202, -1 }, { 505, 1140, 1 } };
		// Each record must copy the init row's date, currency, dimension group and both amounts,
		// with period 202603, no voucher and status "0"; direction is compared as text, so 2202
		// gives "-1".
		for (long[] e : expected) {
			DynamicObject row = DataStore.load("gl_initacccurrent", e[0]);
			DynamicObject rec = record(e[0]);
			assertEquals(e[1], rec.getLong("account"));
			assertEquals(String.valueOf(e[2]), rec.getString("entrydc"));
			assertEquals(202603L, rec.getLong("period_id"));
			assertEquals(0L, rec.getLong("voucherid"));
			assertEquals("0", rec.getString("status"));
			assertEquals(row.getDate("bizdate"), rec.getDate("bookeddate"));
			assertEquals(row.getLong("currency_id"), rec.getLong("currency_id"));
			assertEquals(row.getLong("assgrp_id"), rec.getLong("assgrp_id"));
			for (String amount : new String[] { "amountfor", "amountlocal" }) {
				// compareTo ignores scale, so 30 and 30.00 compare equal; the unverified amounts
				// must equal the full amounts.
				assertEquals(0, row.getBigDecimal(amount).compareTo(rec.getBigDecimal(amount)));
				assertEquals(0, row.getBigDecimal(amount).compareTo(rec.getBigDecimal("unverify" + amount)));
			}
		}
		// the older record of 2202 goes, the partly written-off voucher record of 1122 gets status "1"
		assertNull(DataStore.load("gl_acccurrent", 801L));
		assertEquals("1", DataStore.load("gl_acccurrent", 802L).getString("status"));
		assertEquals(5, count("gl_acccurrent"));
		List<DynamicObject> states = DataStore.find("gl_reci_init_state", null, null);
		// One state row for each distinct master among 1122, 2202 and 1140.
		assertEquals(3, states.size());
		states.forEach(s -> assertTrue(s.getBoolean("isendinit") && s.getLong("endinitperiod_id") == 202603L));
	}

	@Test
	void validatorRefusesRowsOnlyWhenTheBookHasEndedGlInit() throws Exception {
		// A begin balance of -400 on 2202, which the expected message reports as disagreeing with
		// that account's init data.
		DataStore.loadJson("{\"gl_balance\": [{\"id\": 603, \"org\": 100, \"booktype\": 10, \"period\": 202603, \"account\": 2202,"
				+ " \"currency\": 1, \"assgrp\": 9001, \"beginfor\": -400, \"beginlocal\": -400}]}");
		OperationResult refused = endInit("100", 2L, 5L, 6L, 7L, 9L);
		String messages = String.join("\n", Fixture.messages(refused));
		// Five primary keys give exactly five refusals, one containing each expected text.
		assertEquals(5, Fixture.messages(refused).size(), messages);
		for (String expected : new String[] { "科目2202的往来初始化数据与科目余额不一致", "初始化期间不是账簿当前期间", "科目1230已做过版本化",
				"1240科目的当期余额结转清单凭证：JZ-001，未过账", "没有设置初始化期间" }) {
			assertTrue(messages.contains(expected), messages);
		}
		// The refused rows write no state.
		assertEquals(0, count("gl_reci_init_state"));
		// book 2000 of org 200 has not ended GL init: a period other than its current one passes
		OperationResult passed = endInit("200", 8L);
		assertTrue(passed.isSuccess(), Fixture.messages(passed).toString());
	}

	@Test
	void secondEndInitRefreshesOpenRecordsWithoutDuplicatesAndKeepsWrittenOffOnes() throws Exception {
		endInit("100", 1L, 2L);
		DynamicObject row = DataStore.load("gl_initacccurrent", 501L);
		// Moves the init row's date and marks 502's record written off with nothing left
		// unverified, to see what a second run refreshes and what it keeps.
		row.set("bizdate", DataStore.toDate("2026-02-10"));
		DynamicObject writtenOff = record(502);
		writtenOff.set("status", "2");
		writtenOff.set("unverifyamountfor", BigDecimal.ZERO);
		writtenOff.set("unverifyamountlocal", BigDecimal.ZERO);
		DataStore.save(new DynamicObject[] { row, writtenOff });
		int records = count("gl_acccurrent");

		OperationResult result = endInit("100", 1L, 2L);
		assertTrue(result.isSuccess(), Fixture.messages(result).toString());
		// The count is unchanged, so the open records were updated rather than duplicated.
		assertEquals(records, count("gl_acccurrent"));
		assertEquals(DataStore.toDate("2026-02-10"), record(501).getDate("bookeddate"));
		// The written-off record keeps status "2" and its zero unverified amount.
		assertEquals("2", record(502).getString("status"));
		assertEquals(0, record(502).getBigDecimal("unverifyamountlocal").signum());
	}

	@Test
	void failingAccountIsReportedAndTheOthersAreDone() throws Exception {
		// Row 3 fails while row 1 passes; the failure is reported per account.
		OperationResult result = endInit("100", 3L, 1L);
		assertEquals(Collections.singletonList("1135：科目初始化失败。"), Fixture.messages(result));
		assertEquals(Collections.singletonList(1L), result.getSuccessPkIds());
		assertTrue(record(501) != null && record(502) != null);
		assertEquals(1, count("gl_reci_init_state"));
		// The finished count stored under the key is "2" for the two primary keys, the failing row
		// included.
		assertEquals("2", CacheHelper.getDistributeCache(CacheModule.reciEndInit).get(progressKey));
	}

	@Test
	void endInitWhileTheBookIsLockedFailsAndChangesNothing() {
		OperationResult[] result = new OperationResult[1];
		// The operation runs while the CurrentAcctEndInit lock for 100 and 10 is held, so it must
		// fail.
		Lock.tryLock(100L, 10L, LockKey.CurrentAcctEndInit,
				() -> result[0] = Fixture.run("gl_reciinit", "endinit", new Object[] { 1L }, "org=100", "bookstype=10"));
		assertFalse(result[0].isSuccess());
		// The failed run writes no state.
		assertEquals(0, count("gl_reci_init_state"));
	}
}
