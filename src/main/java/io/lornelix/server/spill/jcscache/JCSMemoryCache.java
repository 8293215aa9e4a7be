package io.lornelix.server.spill.jcscache;

import io.lornelix.server.spill.metrics.CacheMetrics;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.jcs.engine.behavior.ICacheElement;
import org.apache.commons.jcs.engine.memory.lru.LRUMemoryCache;
import org.apache.commons.jcs.engine.memory.util.MemoryElementDescriptor;
import org.apache.commons.jcs.engine.stats.StatElement;
import org.apache.commons.jcs.engine.stats.behavior.IStatElement;
import org.apache.commons.jcs.engine.stats.behavior.IStats;

/**
 * LRU memory cache that sums element sizes and spools the least recently used elements to disk
 * once the sum exceeds the maximum size.
 */
public class JCSMemoryCache<K, V> extends LRUMemoryCache<K, V> {

	/** Counter for spilling values */
	protected AtomicLong evictedCnt = new AtomicLong(0);
	/** Size of the elements held in memory */
	private long cacheSize = 0;

	/**
	 * Set on the first spool and never cleared; until then, reads do not reorder the LRU list.
	 */
	private boolean needSpill = false;

	/**
	 * @return cacheSize Size of the elements held in memory
	 */
	public long getCacheSize() {
		return cacheSize;
	}

	public boolean exist(K key) {
		return map.containsKey(key);
	}

	/** Adds the element as a new node at the head of the list */
	@Override
	protected MemoryElementDescriptor<K, V> addFirst(ICacheElement<K, V> ce) {
		MemoryElementDescriptor<K, V> me = new MemoryElementDescriptor<>(ce);
		list.addFirst(me);
		return me;
	}

	/**
	 * Keeps track of the cache size and spools if needed. The update of commons-jcs 2.2.1 is final:
	 * it calls this under the lock, then puts the new node in the map and unlinks the node it
	 * replaces.
	 * 
	 * @param ce
	 * @throws IOException
	 */
	@Override
	protected MemoryElementDescriptor<K, V> adjustListForUpdate(ICacheElement<K, V> ce) throws IOException {
		// The new size is added before the replaced one is subtracted. Every element must be a
		// JCSCacheElement, or this cast throws.
		cacheSize += ((JCSCacheElement<K, V>) ce).getSize();
		// Spools before the new node is linked, so the new element itself is never spooled here.
		spoolIfNeeded();
		MemoryElementDescriptor<K, V> oldNode = map.get(ce.getKey());
		if (oldNode != null) {
			cacheSize -= ((JCSCacheElement<K, V>) oldNode.getCacheElement()).getSize();
		}
		return addFirst(ce);
	}

	/**
	 * This form of put will not erase an existing value in cache.
	 * 
	 * @param ce
	 * @return the element already in cache, or null if ce was stored
	 * @throws IOException
	 */
	public ICacheElement<K, V> updateCacheElementIfAbsent(ICacheElement<K, V> ce) throws IOException {
		putCnt.incrementAndGet();
		lock.lock();

		try {
			// Already got it, reject
			ICacheElement<K, V> elt = get(ce.getKey());
			if (elt != null) {
				return elt;
			}
			MemoryElementDescriptor<K, V> newNode = addFirst(ce);
			cacheSize += ((JCSCacheElement<K, V>) ce).getSize();

			K key = newNode.getCacheElement().getKey();
			MemoryElementDescriptor<K, V> oldNode = map.put(key, newNode);
			if (oldNode != null) {
				// Retrieve previous elem...
				JCSCacheElement<K, V> previous = (JCSCacheElement<K, V>) oldNode.getCacheElement();
				// corruption with async put
				if (key.equals(previous.getKey())) {
					list.remove(oldNode);
					cacheSize -= previous.getSize();
				}
			}
		} finally {
			lock.unlock();
		}
		spoolIfNeeded();
		return null;
	}

	/**
	 * This form of put will not erase an existing value in cache.
	 * 
	 * @param ce
	 * @return the value already in cache, or null if ce was stored
	 * @throws IOException
	 */
	public V updateIfAbsent(ICacheElement<K, V> ce) throws IOException {
		ICacheElement<K, V> elt = updateCacheElementIfAbsent(ce);
		if (elt != null)
			return elt.getVal();
		return null;
	}

	/**
	 * Spool last elements while cache size is too big
	 * 
	 * @throws IOException
	 */
	protected void spoolIfNeeded() throws IOException {
		JCSCompositeCacheAttributes attributes = ((JCSCompositeCacheAttributes) getCacheAttributes());
		// The check runs without the lock and triggers only above the maximum, but the loop below
		// continues while the size is at or above it. With a maximum of 100, a size of 120 and
		// tail elements of 15, it spools to 105, then to 90, and stops.
		if (cacheSize <= attributes.getMaximumSize())
			return;

		lock.lock();
		try {
			needSpill = true;
			while (cacheSize >= attributes.getMaximumSize()) {
				JCSCacheElement<K, V> lastElement = (JCSCacheElement<K, V>) spoolLastElement();
				// The list is empty; cacheSize is left as it is.
				if (lastElement == null)
					return;

				evictedCnt.incrementAndGet();
				cacheSize -= lastElement.getSize();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Spools the least recently used element to disk (through freeElements, as the spoolLastElement
	 * of commons-jcs 2.2.1 is private).
	 *
	 * @return the spooled element, or null if the list is empty
	 * @throws IOException
	 */
	private ICacheElement<K, V> spoolLastElement() throws IOException {
		MemoryElementDescriptor<K, V> last = list.getLast();
		return last != null && freeElements(1) == 1 ? last.getCacheElement() : null;
	}

	public Set<K> getKeySet() {
		// Returns the map's own key set, not a copy.
		return map.keySet();
	}

	@Override
	public IStats getStatistics() {
		IStats stats = super.getStatistics();
		stats.setTypeName(CacheMetrics.Type.MEMORY.name());

		List<IStatElement<?>> elems = stats.getStatElements();

		elems.add(new StatElement<Long>("Spool Count", Long.valueOf(evictedCnt.get())));
		// Display form rounds down to whole units; "Memory usage" below carries the exact count.
		elems.add(new StatElement<String>("Byte size", FileUtils.byteCountToDisplaySize(cacheSize)));
		elems.add(new StatElement<Long>("Memory usage", cacheSize));

		return stats;
	}

	/**
	 * Updates the position in the LRU linked list, only once spooling has
	 * started.
	 *
	 * @param me
	 */
	@Override
	protected void adjustListForGet(MemoryElementDescriptor<K, V> me) {
		if (needSpill)
			super.adjustListForGet(me);
	}

	/**
	 * Removes the element and subtracts its size from the cache size.
	 *
	 * @param key
	 * @throws IOException
	 */
	@Override
	public boolean remove(K key) throws IOException {
		lock.lock();
		try {
			MemoryElementDescriptor<K, V> me = map.get(key);
			boolean removed = super.remove(key);
			if (removed && me != null) {
				cacheSize -= ((JCSCacheElement<K, V>) me.getCacheElement()).getSize();
			}
			return removed;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Clears the list and resets the cache size.
	 *
	 * @throws IOException
	 */
	@Override
	public void removeAll() throws IOException {
		lock.lock();
		try {
			super.removeAll();
			cacheSize = 0;
		} finally {
			lock.unlock();
		}
	}

	public long numberOfEvictionOnDisk() {
		return this.evictedCnt.get();
	}
}
