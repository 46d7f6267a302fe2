/*
 * Tests voucher validation in two ways. The anticancel and antipost operations run on gl_voucher,
 * and errors sorts and joins their results as "pk:message" lines. BaseVoucherValidator and
 * ReciValidator are also called directly on vouchers taken from DataStore and changed with v.
 * Probe leaves entryValidate and baseValidate empty, so probe reports only what the rest of
 * BaseVoucherValidator finds.
 */
package kd.fi.gl.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.Fixture;
import kd.fi.gl.voucher.validate.BaseVoucherValidator;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.entry.ReciValidator;

class VoucherValidatorsTest {
	private static final String CLOSED = "凭证所属期间已结账，请先反结账后再操作凭证。";

	static class Probe extends BaseVoucherValidator {
		@Override
		public void entryValidate(ExtendedDataEntity dataEntity) {
		}

		@Override
		protected void baseValidate(DynamicObject vchDyn, Map<Long, String> map) {
		}
	}

	@BeforeEach
	void load() {
		Fixture.load("voucher.json");
	}

	private static DynamicObject v(long id, Object... props) {
		DynamicObject voucher = DataStore.load("gl_voucher", id);
		// props holds name/value pairs, so v(1, "book", null) loads voucher 1 and sets book to
		// null; an odd count would index past the end of the array.
		for (int i = 0; i < props.length; i += 2) {
			voucher.set((String) props[i], props[i + 1]);
		}
		return voucher;
	}

	private static String errors(OperationResult result) {
		// Sorting makes the text independent of the order in which errors were raised.
		return result.getAllErrorInfo().stream().map(e -> e.getPkValue() + ":" + e.getMessage()).sorted()
				.collect(Collectors.joining("\n"));
	}

	private static String probe(String opKey, DynamicObject... vouchers) {
		AbstractValidator validator = new Probe();
		validator.setDataEntities(Arrays.stream(vouchers).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new));
		validator.setOption(OperateOption.create());
		validator.setOperateKey(opKey);
		// Unlike errors, this result is not sorted, so the expected text follows the order of the
		// vouchers passed in.
		validator.validate();
		return validator.getErrors().stream().map(e -> e.getPkValue() + ":" + e.getMessage()).collect(Collectors.joining("\n"));
	}

	private static String reci(DynamicObject voucher) {
		return new ReciValidator().validate(new VchExtDataEntityWrapper(voucher), new VoucherContext()).getErrorMsg();
	}

	private static Date date(int day, int hour) {
		// GregorianCalendar months start at 0, so 2 is March and date(10, 15) is 2026-03-10 15:00.
		// The calendar is lenient, so date(32, 0) rolls over to 2026-04-01.
		return new GregorianCalendar(2026, 2, day, hour, 0).getTime();
	}

	@Test
	void anticancelPassesCancelledVoucher() {
		assertEquals("", errors(Fixture.run("gl_voucher", "anticancel", new Object[] { 1L })));
	}

	@Test
	void anticancelRefusals() {
		assertEquals("2:" + CLOSED + "\n3:科目已结束往来初始化，不允许提交凭证。\n4:无法操作已禁用账簿的凭证。\n5:作废凭证才允许生效。",
				errors(Fixture.run("gl_voucher", "anticancel", new Object[] { 2L, 3L, 4L, 5L })));
		DynamicObject deleted = v(1);
		// The voucher is loaded before the delete so that the stale object can still be handed to
		// executeOperate, which then reports it missing.
		DeleteServiceHelper.delete("gl_voucher", new QFilter("id", "=", 1L).toArray());
		assertEquals("1:该条数据不存在，可能已被删除。", errors(OperationServiceHelper.executeOperate("anticancel", "gl_voucher",
				new DynamicObject[] { deleted }, OperateOption.create())));
	}

	@Test
	void anticancelKeepsEachPeriodsEndInitState() {
		assertEquals("", errors(Fixture.run("gl_voucher", "anticancel", new Object[] { 8L, 9L })));
	}

	@Test
	void antipostRefusals() {
		assertEquals("1:凭证已冲销，无法反过账。\n2:" + CLOSED + "\n4:无法操作已禁用账簿的凭证。\n5:已经归档的凭证不允许反过账。\n"
				+ "6:请先反结束组织：O100，账簿：主账簿，科目：1122的往来余额初始化，再反过账凭证。",
				errors(Fixture.run("gl_voucher", "antipost", new Object[] { 1L, 2L, 4L, 5L, 6L })));
	}

	@Test
	void baseValidatorPassesAndTruncatesDates() {
		DynamicObject voucher = v(1, "bookeddate", date(10, 15), "bizdate", date(5, 9));
		assertEquals("", probe("submit", voucher));
		// The validator changes the passed voucher itself, cutting 15:00 and 09:00 to midnight.
		assertEquals(date(10, 0), voucher.getDate("bookeddate"));
		assertEquals(date(5, 0), voucher.getDate("bizdate"));
	}

	@Test
	void baseValidatorPeriodAndDateStage() {
		assertEquals("1:核算组织对应账簿不存在，请先在核算体系维护对应账簿。\n1:记账期间为空。\n4:无法保存已禁用账簿的凭证。\n"
				+ "1:[(4000)]账簿无法获取当前期间。\n2:" + CLOSED + "\n1:记账日期与期间不符。\n1:业务日期2026-03-20晚于记账日期2026-03-10。",
				probe("submit", v(1, "book", null), v(1, "period", null), v(4), v(1, "book", 4000L), v(2),
						v(1, "bookeddate", date(32, 0)), v(1, "bizdate", date(20, 0))));
		assertEquals("", probe("submit", v(3)));
	}

	@Test
	void baseValidatorReversalStage() {
		DynamicObject changed = v(7);
		changed.getDynamicObjectCollection("entries").get(0).set("debitlocal", -90L);
		// Both vouchers with pk 7 are checked, but only one line for 7 is expected.
		assertEquals("7:冲销凭证的分录与原凭证不符，应为原凭证分录的金额取反。\n1:冲销凭证的原凭证不存在，可能已被删除。",
				probe("save", v(7), changed, v(1, "isreverse", true)));
	}

	@Test
	void reciValidator() {
		assertNull(reci(v(1)));
		DynamicObject voucher = v(1);
		voucher.getDynamicObjectCollection("entries").remove(1);
		assertNull(reci(voucher));
		// After remove(1), the original first entry is still at index 0, so this removal leaves
		// neither of the original first two entries.
		voucher.getDynamicObjectCollection("entries").remove(0);
		assertEquals("存在已核销分录被删除，不允许提交凭证。", reci(voucher));
		assertEquals("科目结束往来初始化期间大于凭证当前期间，不允许提交凭证。", reci(v(3)));
	}
}
