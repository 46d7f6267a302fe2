package kd.fi.gl.cache;

/**
 * Namespaces of the distributed cache.
 */
public enum CacheModule {
	/** 往来科目结束初始化 */
	reciEndInit
}
