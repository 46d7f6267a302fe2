// Stand-in for the platform's join kinds.
package kd.bos.algo;

public enum JoinType {
	INNER
}
