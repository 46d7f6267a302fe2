/*
 * An empty context type, passed to entry-summary validators with each wrapper.
 */
package kd.fi.gl.voucher.validate;

public class VoucherContext {
}
