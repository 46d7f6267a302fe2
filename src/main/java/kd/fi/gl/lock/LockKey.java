package kd.fi.gl.lock;

/**
 * Lock names; the key of a held lock is the name plus org and book type.
 */
public enum LockKey {
	/** 往来科目结束初始化 */
	CurrentAcctEndInit
}
