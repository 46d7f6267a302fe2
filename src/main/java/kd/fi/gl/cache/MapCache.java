package kd.fi.gl.cache;

import java.util.Map;
import java.util.function.Function;

/**
 * Values loaded once per key and kept for the life of the cache.
 */
public class MapCache<K, V> {
	private final Map<K, V> store;
	private final Function<K, V> loader;

	public MapCache(Map<K, V> store, Function<K, V> loader) {
		this.store = store;
		this.loader = loader;
	}

	public V get(K key) {
		return store.computeIfAbsent(key, loader);
	}
}
