package kd.fi.gl.enums;

/** Write-off modes of a reciprocal scheme (gl_reciprocal_scheme.writeoffmode holds the name). */
public enum WriteOffMode {
	/** 余额核销: the debits and credits of a group are written off against each other down to the net balance. */
	BALANCE
}
