// Stand-in for the base-data module's join kinds of dimension queries.
package kd.fi.bd.enums;

public enum OrmJoinType {
	FORCE_INNER
}
