package io.lornelix.server.spill.jcscache;

import io.lornelix.server.spill.metrics.CacheMetrics;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.jcs.auxiliary.disk.AbstractDiskCache;
import org.apache.commons.jcs.auxiliary.disk.PurgatoryElement;
import org.apache.commons.jcs.auxiliary.disk.indexed.IndexedDiskCache;
import org.apache.commons.jcs.auxiliary.disk.indexed.IndexedDiskCacheAttributes;
import org.apache.commons.jcs.engine.CacheInfo;
import org.apache.commons.jcs.engine.behavior.ICacheElement;
import org.apache.commons.jcs.engine.behavior.ICacheListener;
import org.apache.commons.jcs.engine.behavior.IElementSerializer;
import org.apache.commons.jcs.engine.stats.behavior.IStats;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Indexed disk cache with its own event queue, a bounded purgatory and a count
 * of pending writes per key.
 */
public class JCSIndexedDiskCache<K, V> extends IndexedDiskCache<K, V> {

	/** The logger */
	private static final Logger LOGGER = LogManager.getLogger(JCSIndexedDiskCache.class);

	// after the number of items allowed in purgatory is reached,
	// threads will block until there is room.
	private Semaphore sem;

	/**
	 * Just to monitor for debug. Because we scan on fix moment, some time we have
	 * no element to store. Logs is often "Add...x" followed by "Remove...x", so in
	 * log we can often have "Remove...x" alone.
	 */
	private final AtomicInteger addPurgatory = new AtomicInteger(0);

	/**
	 * Counts purgatory removals; like addPurgatory it only moves when debug logging is on, and
	 * every 100th removal is logged.
	 */
	private final AtomicInteger remPurgatory = new AtomicInteger(0);

	/** Number of pending writes per key in purgatory */
	protected Map<K, AtomicInteger> purgatoryCount;

	/** The lock of AbstractDiskCache (private in commons-jcs 2.2.1) that removeAll takes. */
	private final ReentrantReadWriteLock removeAllLock = JCSReflection.get(this, AbstractDiskCache.class, "removeAllLock");

	/**
	 * Constructor without element serializer.
	 *
	 * @param cacheAttributes
	 */
	public JCSIndexedDiskCache(IndexedDiskCacheAttributes cacheAttributes) {
		this(cacheAttributes, null);
	}

	/**
	 * Constructor for the DiskCache object.
	 *
	 * @param cattr
	 * @param elementSerializer
	 */
	public JCSIndexedDiskCache(IndexedDiskCacheAttributes cattr, IElementSerializer elementSerializer) {
		super(cattr, elementSerializer);
		// Replaces the event queue the superclass built, so that queued events reach
		// JCSCacheListener; create() starts the new queue.
		JCSCacheEventQueue<K, V> cacheEventQueue = new JCSCacheEventQueue<K, V>(new JCSCacheListener(), CacheInfo.listenerId, getCacheName()) {
			/** The final update of commons-jcs 2.2.1 queues each element it put in purgatory: count it there. */
			@Override
			public void addPutEvent(ICacheElement<K, V> ce) throws IOException {
				addToPurgatory((PurgatoryElement<K, V>) ce);
				super.addPutEvent(ce);
			}
		};
		JCSReflection.set(this, AbstractDiskCache.class, "cacheEventQueue", cacheEventQueue);
		cacheEventQueue.create();
		initPurgatory();
	}

	/** The purgatory of AbstractDiskCache, private in commons-jcs 2.2.1 (its removeAll replaces it). */
	private Map<K, PurgatoryElement<K, V>> purgatory() {
		return JCSReflection.get(this, AbstractDiskCache.class, "purgatory");
	}

	/** The key map of IndexedDiskCache, private in commons-jcs 2.2.1 (its reset replaces it). */
	private Map<K, ?> keyHash() {
		return JCSReflection.get(this, IndexedDiskCache.class, "keyHash");
	}

	/**
	 * Runs under the write lock of removeAllLock, so a handlePut holding the read lock never sees
	 * the semaphore and maps while they are being swapped. Permits equal the maximum purgatory
	 * size; the semaphore is not fair.
	 */
	protected void initPurgatory() {
		removeAllLock.writeLock().lock();

		try {
			int size = ((IndexedDiskCacheAttributes) getAuxiliaryCacheAttributes()).getMaxPurgatorySize();
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Initialize purgatory with " + size + " for " + getCacheName());
			}
			sem = new Semaphore(size, false);
			JCSReflection.set(this, AbstractDiskCache.class, "purgatory", new ConcurrentHashMap<K, PurgatoryElement<K, V>>());
			purgatoryCount = new ConcurrentHashMap<>();
		} finally {
			removeAllLock.writeLock().unlock();
		}

	}

	/**
	 * Returns the keys on disk and the keys still in purgatory.
	 * 
	 * @return Set
	 */
	@Override
	public Set<K> getKeySet() throws IOException {
		// A key both pending in purgatory and already on disk appears once, since both sources go
		// into one set.
		HashSet<K> keys = new HashSet<>();
		storageLock.readLock().lock();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Getting keys, still " + purgatory().size() + " element in purgatory");
		}
		// change lock for puragtory too much ?
		purgatory().values().stream().map(pe -> pe.getKey()).forEach(k -> keys.add(k));

		try {
			keys.addAll(keyHash().keySet());
		} finally {
			storageLock.readLock().unlock();
		}

		return keys;
	}

	/**
	 * Sum of pending and on-disk entries; a key present in both is counted in each.
	 */
	public int size() {
		int size = 0;
		if (purgatory() != null)
			size += purgatory().size();
		if (keyHash() != null)
			size += keyHash().size();
		return size;
	}

	@Override
	@Deprecated
	public int getSize() {
		return super.getSize();
	}

	/**
	 * Returns true if there is a key file entry for this key or it is in
	 * purgatory.
	 *
	 * @param key
	 * @return true if the key is on disk or in purgatory.
	 */
	public boolean exists(K key) {
		boolean exist = keyHash().containsKey(key);
		if (exist)
			return true;
		return purgatory().containsKey(key);
	}

	/**
	 * Methods for Purgatory
	 */
	protected void addToPurgatory(PurgatoryElement<K, V> pe) {
		if (LOGGER.isDebugEnabled()) {
			int count = addPurgatory.incrementAndGet();
			if (count % 100 == 0 && count > 0) {
				LOGGER.info("Add to purgatory " + sem.availablePermits() + " for " + getCacheName() + " (" + count
						+ ")");
			}
		}
		// Blocks, ignoring interrupts, while all permits are taken, until removeFromPurgatory or
		// stuckInPurgatory releases one.
		sem.acquireUninterruptibly();
		purgatory().put(pe.getKey(), pe);
		// Counts pending writes per key: a key put twice before its first write has a count of 2,
		// so the first removal keeps the entry.
		AtomicInteger i = purgatoryCount.computeIfAbsent(pe.getKey(), k -> new AtomicInteger(0));
		i.incrementAndGet();
	}

	protected PurgatoryElement<K, V> getFromPurgatory(K key) {
		return purgatory().get(key);
	}

	protected boolean existsInPurgatory(K key) {
		return purgatory().containsKey(key);
	}

	/**
	 * Releases a purgatory slot and removes the element once no write for its key
	 * is pending.
	 *
	 * @param key
	 */
	protected void removeFromPurgatory(K key) {
		if (LOGGER.isDebugEnabled()) {
			int count = remPurgatory.incrementAndGet();
			if (count % 100 == 0 && count > 0) {
				LOGGER.info("Remove from purgatory " + sem.availablePermits() + " for " + getCacheName() + " ("
						+ count + ")");
			}
		}
		// One permit is released per removal, whether or not the entry itself is dropped.
		sem.release();
		// For a key with no counter, a fresh counter goes to -1, so nothing is removed from
		// purgatory.
		AtomicInteger i = purgatoryCount.getOrDefault(key, new AtomicInteger(0));
		int v = i.decrementAndGet();
		if (v == 0)
			purgatory().remove(key);
	}

	/**
	 * Releases the purgatory slot of an element that could not be written to
	 * disk.
	 *
	 * @param key
	 */
	protected void stuckInPurgatory(K key) {
		// Only the permit is released; the count and the purgatory entry stay as they are.
		sem.release();
	}

	/**
	 * Closes and deletes the files and nulls out references.
	 */
	@Override
	public void processDispose() {
		if (!isAlive()) {
			return;
		}

		// Marked dead before the files close, so the listener methods, which check isAlive, stop
		// touching them.
		setAlive(false);

		try {
			// IndexedDisk is package-private in commons-jcs 2.2.1, and so are these files
			Object dataFile = JCSReflection.get(this, IndexedDiskCache.class, "dataFile");
			Object keyFile = JCSReflection.get(this, IndexedDiskCache.class, "keyFile");
			JCSReflection.invoke(dataFile, "close");
			JCSReflection.invoke(keyFile, "close");

			// need to delete the files themselves
			new File((String) JCSReflection.invoke(dataFile, "getFilePath")).delete();
			new File((String) JCSReflection.invoke(keyFile, "getFilePath")).delete();

			JCSReflection.set(this, IndexedDiskCache.class, "dataFile", null);
			JCSReflection.set(this, IndexedDiskCache.class, "keyFile", null);
		} catch (IOException e) {
			LOGGER.error(logCacheName + "Failure closing files in dispose", e);
		}
	}

	/**
	 * @return super.getStatistics() typed as disk statistics
	 */
	@Override
	public IStats getStatistics() {

		IStats stats = super.getStatistics();
		stats.setTypeName(CacheMetrics.Type.DISK.name());
		return stats;
	}

	/**
	 * Internal class to bring event cycle we need
	 */
	protected class JCSCacheListener implements ICacheListener<K, V> {

		private long listenerId = 0;

		/**
		 * @return listenerId
		 * @throws IOException
		 */
		@Override
		public long getListenerId() throws IOException {
			return listenerId;
		}

		/**
		 * @param id
		 * @throws IOException
		 */
		@Override
		public void setListenerId(long id) throws IOException {
			listenerId = id;
		}

		/**
		 * Handle an update event.
		 * 
		 * @param element
		 * @throws IOException
		 */
		@Override
		public void handlePut(ICacheElement<K, V> element) throws IOException {
			if (isAlive()) {
				if (element instanceof PurgatoryElement) {
					PurgatoryElement<K, V> pe = (PurgatoryElement<K, V>) element;

					// The element lock and the read lock keep initPurgatory from replacing the
					// purgatory while this write runs.
					synchronized (pe.getCacheElement()) {
						removeAllLock.readLock().lock();
						try {
							// An entry already gone from purgatory is not written.
							if (!existsInPurgatory(pe.getKey())) {
								removeFromPurgatory(pe.getKey());
								return;
							}

							element = pe.getCacheElement();

							// Spool if necessary, then remove from purgatory
							if (pe.isSpoolable()) {
								doUpdate(element);
							}
						} catch (Exception exc) {
							LOGGER.error("Fail to put on disk element '" + element.getVal().getClass().getName()
									+ "' ", exc);
							stuckInPurgatory(element.getKey());
							return;
						} finally {
							removeAllLock.readLock().unlock();
						}

						// Runs after the read lock is released; decrements the key's count and
						// frees a slot, whether or not the element was spooled.
						removeFromPurgatory(element.getKey());
					}
				} else {
					// Elements that never went through purgatory are written directly.
					doUpdate(element);
				}
			} else {
				// A dead cache writes nothing but still frees the purgatory slot, so blocked
				// writers are not stuck.
				removeFromPurgatory(element.getKey());
			}
		}

		/**
		 * Removes the key from disk.
		 *
		 * @param cacheName
		 * @param key
		 * @throws IOException
		 */
		@Override
		public void handleRemove(String cacheName, K key) throws IOException {
			if (isAlive()) {
				doRemove(key);
			}
		}

		/**
		 * If remove is called late, we may remove elements that where already updated
		 * 
		 * @param cacheName
		 * @throws IOException
		 */
		@Override
		public void handleRemoveAll(String cacheName) throws IOException {
			if (isAlive()) {
				doRemoveAll();
			}
		}

		/**
		 * Handles Dispose.
		 * 
		 * @param cacheName
		 * @throws IOException
		 */
		@Override
		public void handleDispose(String cacheName) throws IOException {
			if (isAlive()) {
				doDispose();
			}
		}
	}
}
