// Stand-in for the base-data module's debug switch: extra tracing is off.
package kd.fi.bd.util;

public class DebugTrace {
	public static boolean enable() {
		return false;
	}
}
