/*
 * Runs the gl_reciprocal_scheme writeoff operation on data from writeoff.json and checks the
 * status and open amounts of gl_acccurrent rows afterwards. run calls Fixture.load before every
 * operation. businessNumbersMustMatchUnlessRelaxed expects row 4 closed after scheme 2 yet open
 * again after scheme 3, so each call starts from the file's data. Every run is limited to query
 * end period 202603, and intelligent adds the intelligent-execution option.
 */
package kd.fi.gl.reciprocal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.Fixture;

class ReciprocalWriteOffTest {

	private static List<String> run(long scheme, String... options) {
		Fixture.load("writeoff.json");
		// The options are copied into an array one longer to append the end period, so
		// {"gl_intellexecschema=1"} becomes {"gl_intellexecschema=1", "queryEndPeriodId=202603"}.
		String[] all = Arrays.copyOf(options, options.length + 1);
		all[options.length] = "queryEndPeriodId=202603";
		return Fixture.messages(Fixture.run("gl_reciprocal_scheme", "writeoff", new Object[] { scheme }, all));
	}

	private static List<String> intelligent(long scheme) {
		return run(scheme, "gl_intellexecschema=1");
	}

	// "id=status/open amount/open local amount"
	private static void check(String... expected) {
		for (String e : expected) {
			// "1=1/40/280" splits into id 1 and the expected "1/40/280": status 1, open amount 40
			// and open local amount 280, with amounts as plain text without trailing zeros.
			String[] p = e.split("=");
			DynamicObject r = BusinessDataServiceHelper.load("gl_acccurrent", "status,unverifyamountfor,unverifyamountlocal",
					new QFilter[] { new QFilter("id", "=", Long.valueOf(p[0])) })[0];
			assertEquals(p[1], r.getString("status") + "/" + plain(r, "unverifyamountfor") + "/" + plain(r, "unverifyamountlocal"), e);
		}
	}

	private static String plain(DynamicObject r, String field) {
		return r.getBigDecimal(field).stripTrailingZeros().toPlainString();
	}

	@Test
	void pageWayWritesOffTheChosenAccountsUpToThePeriod() {
		// The chosen account masters travel as one option string, a Base64-serialised ArrayList of
		// ids.
		String masters = SerializationUtils.serializeToBase64(new ArrayList<>(Arrays.asList(1122L)));
		List<String> messages = run(1, "autoByPage=true", "org=100", "booktype=10", "accounttable=5", "accountmater=" + masters);
		assertEquals(0, messages.size(), messages.toString());
		// partial write-off of the same business number; 7 lies after the query period, 31 is not a chosen account
		check("1=1/40/280", "3=2/0/0", "7=0/40/280", "31=0/100/100");
	}

	@Test
	void pageWayDefaultSchemeKeepsItsBalanceMode() {
		Fixture.load("writeoff.json");
		// S7 (balance mode) is left as the only scheme without accounts
		DataStore.loadJson("{\"gl_reciprocal_scheme\":[{\"id\":2},{\"id\":3},{\"id\":4},{\"id\":5},{\"id\":6}]}");
		String masters = SerializationUtils.serializeToBase64(new ArrayList<>(Arrays.asList(1122L, 2202L)));
		// The operation is called directly instead of through run, because run calls Fixture.load
		// again and would drop the schemes loaded above.
		Fixture.run("gl_reciprocal_scheme", "writeoff", new Object[] { 1L }, "autoByPage=true", "org=100", "booktype=10",
				"accounttable=5", "accountmater=" + masters, "queryEndPeriodId=202603");
		check("31=2/0/0", "32=2/0/0", "33=1/70/70");
	}

	@Test
	void intelligentExecutionRunsPerOrgAndReportsOrgsWithoutBookType() {
		List<String> messages = intelligent(1);
		assertEquals(1, messages.size());
		assertTrue(messages.get(0).contains("S1") && messages.get(0).contains("无可用的账簿类型"), messages.get(0));
		check("1=1/40/280", "3=2/0/0");
	}

	@Test
	void businessNumbersMustMatchUnlessRelaxed() {
		intelligent(1);
		check("2=0/100/700", "4=0/30/210", "5=0/30/210", "6=0/100/700");
		intelligent(2);
		check("4=2/0/0", "5=2/0/0", "2=0/100/700");
		intelligent(3);
		check("2=2/0/0", "6=2/0/0", "1=1/40/280", "4=0/30/210");
		intelligent(4);
		check("1=2/0/0", "2=2/0/0", "3=2/0/0", "4=2/0/0", "5=2/0/0", "6=1/40/280");
	}

	@Test
	void sameDirectionReversalNeedsTheFlag() {
		intelligent(1);
		check("11=0/100/100", "12=0/-100/-100");
		intelligent(5);
		check("11=2/0/0", "12=2/0/0");
	}

	@Test
	void equalAmountsFirstWithPriority() {
		intelligent(1);
		check("21=2/0/0", "22=2/0/0", "23=1/50/50");
		intelligent(6);
		// Unlike scheme 1, scheme 6 closes 23 instead of 21, leaving 50 open on 21.
		check("21=0/50/50", "22=2/0/0", "23=2/0/0");
	}

	@Test
	void balanceModeWritesOffAcrossBusinessNumbersInOrder() {
		intelligent(7);
		check("31=2/0/0", "32=2/0/0", "33=1/70/70");
	}
}
