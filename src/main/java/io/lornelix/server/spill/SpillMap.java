/*
 * Key-value store for results that an implementation may keep on heap or partly on disk, with
 * memory and disk accounting. Disk counts default to 0 for maps that never spill.
 */
package io.lornelix.server.spill;

import io.lornelix.server.spill.metrics.CacheMetrics;

import java.util.Set;

public interface SpillMap<K, V>{

	public boolean canSpillToDisk();

	public int size();

	public SpillMapFactory.Type getType();

	public V get(K key);

	public V getNoCopy(K key);

	public void put(K key, V value);

	public V putIfAbsent(K key, V value);

	public void remove(K key);

	public Set<K> keySet();

	public void clear();
	
	default public long numberOfEvictionOnDisk() {
		return 0L;
	}

	default public long sizeOfElementOnDisk(){
		return 0L;
	}

	default public long diskUsage() {
		return 0L;
	}

	public long memoryUsage();

	public CacheMetrics getMetrics();

	/**
	 * Ignored unless an implementation overrides it, so a map that weighs entries must keep the
	 * evaluator itself.
	 */
	default public void setSizeEvaluator(SizeEvaluator<K, V> sizeEvaluator) {/*do nothing*/}

	/**
	 * Callback giving estimated byte sizes of keys and values for the map's memory accounting.
	 */
	interface SizeEvaluator<K, V>{
		public long getValueSize(K key, V value);
		public long getKeySize(K key);
	}
	
}
