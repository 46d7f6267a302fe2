/*
 * Exercises gl_reciinit endinit and antiendinit for org 100 and book type 10 on data from
 * antiinit.json. Afterwards it checks the init state rows, the gl_acccurrent records, and each
 * init row's reciprocalrecord link.
 */
package kd.fi.gl.reci.anti;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.Fixture;

class ReciprocalAntiInitTest {

	@BeforeEach
	void load() {
		Fixture.load("antiinit.json");
	}

	private static void run(String opKey, long pk) {
		OperationResult result = Fixture.run("gl_reciinit", opKey, new Object[] { pk }, "org=100", "bookstype=10");
		// Every call must succeed; on failure, the assertion message shows the operation's
		// messages.
		assertTrue(result.isSuccess(), Fixture.messages(result).toString());
	}

	private static DynamicObject[] rows(String entity, String prop, long value) {
		// Loads only the id field of matching rows.
		return BusinessDataServiceHelper.load(entity, "id", new QFilter(prop, "=", value).toArray());
	}

	private static long[] ids(String entity, String prop, long value) {
		// Ids are sorted so that array comparisons don't depend on load order.
		return Arrays.stream(rows(entity, prop, value)).mapToLong(r -> r.getLong("id")).sorted().toArray();
	}

	private static long link(long initRowId) {
		// Returns the id of the linked record, which is 0 once the link is cleared; the init row
		// must exist, or indexing with [0] throws.
		return rows("gl_initacccurrent", "id", initRowId)[0].getLong("reciprocalrecord_id");
	}

	@Test
	void undoesEndInit() {
		// endinit runs first, so the state row and link that antiendinit undoes exist.
		run("endinit", 81);
		assertNotEquals(0, link(61));
		assertEquals(1, rows("gl_reci_init_state", "account", 1122).length);

		run("antiendinit", 81);
		assertEquals(0, rows("gl_reci_init_state", "account", 1122).length);
		// Only the record from a voucher stays.
		assertArrayEquals(new long[] { 94 }, ids("gl_acccurrent", "account", 1122));
		assertEquals(0, link(61));
	}

	@Test
	void keepsAccountWithWrittenOffRecords() {
		// Account 2202 has written-off records, so its state row stays with isendinit false,
		// records 92 and 93 remain, and init row 62 keeps its link to 92.
		run("antiendinit", 82);
		DynamicObject[] states = rows("gl_reci_init_state", "account", 2202);
		assertEquals(1, states.length);
		assertFalse(states[0].getBoolean("isendinit"));
		assertArrayEquals(new long[] { 92, 93 }, ids("gl_acccurrent", "account", 2202));
		assertEquals(92, link(62));
	}

	@Test
	void deletesOnlyWithinTheCurrentVersionSegment() {
		run("antiendinit", 84);
		// The account's state row 73 is deleted.
		assertEquals(0, rows("gl_reci_init_state", "id", 73).length);
		// Record 96 lies in period 202604, which belongs to the next version of the account.
		assertArrayEquals(new long[] { 96 }, ids("gl_acccurrent", "account", 3301));
	}

	@Test
	void refusesAccountThatNeverEndedInit() {
		// Account 1001 never ended init, so there is exactly one refusal, and it names the
		// account.
		OperationResult result = Fixture.run("gl_reciinit", "antiendinit", new Object[] { 83L }, "org=100", "bookstype=10");
		assertFalse(result.isSuccess());
		List<String> messages = Fixture.messages(result);
		assertEquals(1, messages.size());
		assertTrue(messages.get(0).contains("1001"), messages.toString());
	}
}
