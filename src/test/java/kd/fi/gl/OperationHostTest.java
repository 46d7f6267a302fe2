/*
 * Checks that antipost on two vouchers lets posted 5001 through and refuses 5002 with one message,
 * so one refused record does not stop the other.
 */
package kd.fi.gl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class OperationHostTest {

	@Test
	void antipostPassesPostedVoucherAndRefusesUnposted() {
		Fixture.load("vouchers.json");
		OperationResult result = Fixture.run("gl_voucher", "antipost", new Object[] {5001L, 5002L});
		assertEquals(Collections.singletonList("已过账凭证才允许反过账。"), Fixture.messages(result));
		// The error carries the primary key of the refused voucher.
		assertEquals(5002L, result.getAllErrorInfo().get(0).getPkValue());
		assertEquals(Arrays.asList(5001L), result.getSuccessPkIds());
	}
}
