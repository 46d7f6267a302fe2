package kd.fi.gl.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the cache of a module; every caller of one module shares the same instance.
 */
public final class CacheHelper {

	private static final Map<CacheModule, DistributeCache> CACHES = new ConcurrentHashMap<>();

	private CacheHelper() {
	}

	public static DistributeCache getDistributeCache(CacheModule module) {
		return CACHES.computeIfAbsent(module, m -> new DistributeCache());
	}
}
