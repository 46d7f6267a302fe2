package kd.fi.gl.cache;

import java.util.Collection;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An IdDynCache whose rows are turned into T on each get, so ids added later are seen too.
 */
public class IdDynCacheWrapper<T> {
	private final IdDynCache idDynCache;
	private final Function<DynamicObject, T> factory;

	public IdDynCacheWrapper(Collection<Long> ids, String entityName, String selectFields,
			Function<DynamicObject, T> factory) {
		this.idDynCache = new IdDynCache(Math.max(ids.size(), 8), entityName, selectFields);
		this.idDynCache.batchFillCache(ids);
		this.factory = factory;
	}

	public IdDynCache getIdDynCache() {
		return idDynCache;
	}

	public T get(Long id) {
		DynamicObject row = (DynamicObject) idDynCache.get(id);
		return row == null ? null : factory.apply(row);
	}
}
