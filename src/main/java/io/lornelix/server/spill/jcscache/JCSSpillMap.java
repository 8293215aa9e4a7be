/*
 * Adapts a JCS cache region to the SpillMap interface. The constructor asks JCSManager for a
 * region name and its access object. Each map operation then forwards to that access object, or to
 * its cache control for sizes and disk and memory figures. The region's default element attributes
 * are read once and passed with every put. clear empties, disposes and frees the region, in that
 * order.
 */
package io.lornelix.server.spill.jcscache;

import io.lornelix.server.spill.SpillMap;
import io.lornelix.server.spill.SpillMapFactory;
import io.lornelix.server.spill.metrics.CacheMetrics;

import java.util.Map;
import java.util.Set;

import org.apache.commons.jcs.engine.behavior.IElementAttributes;

/** A JCS cache behind the SpillMap interface. */
public class JCSSpillMap<K, V> implements SpillMap<K, V> {

	/**
	 * JCS doesn't have any way to get unique name per cache, so one is generated.
	 */
	private final JCSCacheAccess<K, V> cache;
	private final String cacheName;
	/**
	 * One shared attribute object is handed to every put and putIfAbsent, so all entries carry the
	 * region defaults.
	 */
	private final IElementAttributes element;

	/** Constructor. */
	public JCSSpillMap(String cacheName) {
		// Each new cache instance must be unique
		this.cacheName = JCSManager.getInstance().createCacheName(cacheName);

		// The cache is created under the name just chosen, so clear can later free the same region
		// by cacheName.
		this.cache = JCSManager.getInstance().createCache(this.cacheName);
		// only to invoke default parameters.
		this.element = cache.getDefaultElementAttributes();
	}

	@Override
	public boolean canSpillToDisk() {
		return cache.getCacheControl().hasDiskCache();
	}

	@Override
	public int size() {
		return this.cache.getCacheControl().size();
	}

	@Override
	public SpillMapFactory.Type getType() {
		return SpillMapFactory.Type.JCS_HEAP;
	}

	@Override
	public V get(K key) {
		return cache.get(key);
	}

	@Override
	public V getNoCopy(K key) {
		// NO COPY should be implemented in JCS
		return cache.getNoCopy(key);
	}

	@Override
	public void put(K key, V value) {
		cache.put(key, value, this.element);
	}

	@Override
	public V putIfAbsent(K key, V value) {
		return cache.putIfAbsent(key, value, this.element);
	}

	@Override
	public void remove(K key) {
		cache.remove(key);
	}

	@Override
	public Set<K> keySet() {
		return cache.getKeys();
	}

	@Override
	public void clear() {
		// Entries are cleared before dispose, and the manager is told last, once the region is
		// empty and disposed.
		cache.clear();
		cache.dispose();
		JCSManager.getInstance().clear(cacheName);
	}

	public long numberOfEvictionOnDisk() {
		return cache.getCacheControl().numberOfEvictionOnDisk();
	}

	public long diskUsage() {
		return cache.getCacheControl().diskUsage();
	}

	public long sizeOfElementOnDisk() {
		return cache.getCacheControl().sizeOfElementOnDisk();
	}

	public long memoryUsage() {
		return cache.getCacheControl().memoryUsage();
	}

	@Override
	public CacheMetrics getMetrics() {
		return new JCSCacheMetrics(cache);
	}

	@Override
	public void setSizeEvaluator(SizeEvaluator<K, V> sizer) {
		cache.setSizeEvaluator(sizer);
	}

	/**
	 * A plain mutable Map.Entry pair: the key is fixed, and setValue returns the value it
	 * replaces.
	 */
	public static class EntryImpl<K, V> implements Map.Entry<K, V> {
		private final K key;
		private V value;

		public EntryImpl(K key, V value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public K getKey() {
			return key;
		}

		@Override
		public V getValue() {
			return value;
		}

		@Override
		public V setValue(V value) {
			V previous = this.value;
			this.value = value;
			return previous;
		}
	}
}
