/*
 * A check over a voucher's entries as a whole: it receives the wrapper and the context and returns
 * a ValidateResult.
 */
package kd.fi.gl.voucher.validate.entry;

import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

public interface IVchEntriesSummaryValidator {
	ValidateResult validate(VchExtDataEntityWrapper wrapper, VoucherContext context);
}
