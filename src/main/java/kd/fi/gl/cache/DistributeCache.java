package kd.fi.gl.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * String cache of one module, shared by all requests of this JVM.
 */
public class DistributeCache {

	private final Map<String, String> values = new ConcurrentHashMap<>();

	DistributeCache() {
	}

	/** The value, or null when the key is absent. */
	public String get(String key) {
		return values.get(key);
	}

	public void put(String key, String value) {
		values.put(key, value);
	}
}
