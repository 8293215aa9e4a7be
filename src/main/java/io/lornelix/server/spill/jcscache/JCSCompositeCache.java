package io.lornelix.server.spill.jcscache;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.jcs.auxiliary.AuxiliaryCache;
import org.apache.commons.jcs.engine.behavior.ICacheElement;
import org.apache.commons.jcs.engine.behavior.ICacheType;
import org.apache.commons.jcs.engine.behavior.ICompositeCacheAttributes;
import org.apache.commons.jcs.engine.behavior.IElementAttributes;
import org.apache.commons.jcs.engine.control.CompositeCache;
import org.apache.commons.jcs.engine.memory.behavior.IMemoryCache;
import org.apache.commons.jcs.engine.stats.behavior.IStatElement;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Decorated JCS Composite Cache
 *
 * @param <K>
 * @param <V>
 */
public class JCSCompositeCache<K,V> extends CompositeCache<K,V> {

    /** The logger. */
    private static final Logger LOGGER = LogManager.getLogger(JCSManager.class);

    /**
     * These names must match the stat element names reported by the memory and disk caches; a name
     * with no match makes the lookup return 0.
     */
    static final String USAGE_MEMORY_KEY = "Memory usage";
    private static final String MEMORY_NB_ELEMENTS_KEY = "Map Size";
    private static final String DISK_NB_ELEMENTS_KEY = "Key Map Size";
    private static final String USAGE_DISK_KEY = "Data File Length";

    /** The counters of CompositeCache (private in commons-jcs 2.2.1), so its getters see our counts. */
    private final AtomicInteger hitCountRam = JCSReflection.get(this, CompositeCache.class, "hitCountRam");
    private final AtomicInteger hitCountAux = JCSReflection.get(this, CompositeCache.class, "hitCountAux");
    private final AtomicInteger missCountNotFound = JCSReflection.get(this, CompositeCache.class, "missCountNotFound");
    private final AtomicInteger updateCount = JCSReflection.get(this, CompositeCache.class, "updateCount");


    /**
     * Constructs a new spillable cache. Default Memory Cache is overridden to implement the swapping algorithm in memory.
     *
     * @param cattr
     * @param attr
     */
    public JCSCompositeCache(ICompositeCacheAttributes cattr, IElementAttributes attr) {
        super(cattr, attr);
    }

    /**
     * Indicate if it has a disk cache.
     *
     * @return a bool
     */
    public boolean hasDiskCache() {
        return getDiskCache().isPresent();
    }

    public int getAllCacheSize() {
        return super.getKeySet().size();
    }

    public int size() {
        final Optional<JCSIndexedDiskCache<K, V>> diskCache = getDiskCache();
        // With no disk cache, or an empty one, every key is in memory, so the memory count is
        // enough.
        if (!diskCache.isPresent() || diskCache.get().size() == 0) {
            return getMemoryCache().getSize();
        }
        return getAllCacheSize();
    }

    @Override
    public Set<K> getKeySet(boolean localOnly) {
        final Optional<JCSIndexedDiskCache<K, V>> diskCache = getDiskCache();
        if (!diskCache.isPresent() || diskCache.get().size() == 0) {
            // Same rule as size: an absent or empty disk cache means the memory keys are the whole
            // key set.
            return getMemoryCache().getKeySet();
        } else {
            return super.getKeySet(localOnly);
        }
    }

    /**
     * Get the element without copying it to memory.
     *
     * @param key
     * @return the element, or null if not found
     */
    protected ICacheElement<K, V> getNoCopy(K key) {
        // Disk hits are returned without being promoted into memory.
        return get(key, false, false);
    }

    /**
     * Get the element, copying it to memory when found in an auxiliary cache.
     *
     * @param key
     *            the cache key
     * @param localOnly
     *            whether to only check the local memory cache
     * @return the element, or null if not found
     */
    protected ICacheElement<K, V> get(K key, boolean localOnly) {
        return get(key, localOnly, true);
    }

    /**
     * Exists in mem or, if not localOnly, on disk.
     * @param mem the memory cache
     * @param key key to check
     * @param localOnly don't try disk
     * @return true if the key exists
     */
    public boolean exist(JCSMemoryCache<K,V> mem, K key, boolean localOnly) {
        // Memory is checked first. The disk cache is consulted only when localOnly is false and
        // that cache is alive.
        boolean exists = mem.exist(key);
        if (exists) {
            return true;
        } else if (localOnly) {
            return false;
        }

        // Could not find an entry in memory
        // Try disk if not localOnly.
        Optional<JCSIndexedDiskCache<K, V>> optionalDiskCache = getDiskCache();
        if (optionalDiskCache.isPresent()) {
            JCSIndexedDiskCache<K,V> cache = optionalDiskCache.get();
            if (cache.isAlive()) {
                return cache.exists(key);
            }
        }
        return false;
    }

    /**
     * Get an item from the cache.<br/>
     * - Gets the item from in memory cache.<br/>
     * - If it doesn't find it, it tries the auxiliaries caches.<br/>
     * - Updates the hit and miss counters.
     *
     * @param key
     *            Identifies item to find
     * @param localOnly
     *            Flag to indicate if only in-memory items should be returned.
     * @param copyToMemory
     *            Flag to indicate if an item found in an auxiliary cache should be copied to memory.
     * @return ICacheElement&lt;K, V&gt; if found, else null the found element.
     */
    private ICacheElement<K, V> get(K key, boolean localOnly, boolean copyToMemory) {
        ICacheElement<K, V> element = null;
        boolean found = false;

        try {
            element = getMemoryCache().get(key);

            if (element != null) {
                hitCountRam.incrementAndGet();
                found = true;
            } else { // Item not found in memory. If local invocation look in aux
                // caches, even if not local look in disk auxiliaries
                for (AuxiliaryCache<K, V> aux : getAuxCaches()) {
                    if (aux != null) {
                        ICacheType.CacheType cacheType = aux.getCacheType();
                        // With localOnly set, only disk auxiliaries are queried and all others are
                        // skipped.
                        if (!localOnly || (cacheType == ICacheType.CacheType.DISK_CACHE)) {
                            try {
                                element = aux.get(key);
                            } catch (IOException e) {
                                LOGGER.error("Error getting from aux", e);
                            }
                        }

                        // The first auxiliary that returns an element wins, and the loop stops
                        // there.
                        if (element != null) {
                            hitCountAux.incrementAndGet();
                            if (copyToMemory) {
                                final ICacheElement<K, V> tmp = copyAuxiliaryRetrievedItemToMemory(element);
                                // If copying to memory yields null, the element read from the
                                // auxiliary is still returned.
                                element = tmp != null ? tmp : element;
                            }
                            found = true;
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // The error is only logged. The miss counter is then bumped and the caller gets
            // whatever element was found, possibly null.
            LOGGER.error("Problem encountered getting element.", e);
        }

        if (!found) {
            missCountNotFound.incrementAndGet();
        }

        return element;
    }

    /**
     * Copies an element found in an auxiliary cache to memory, when memory may hold elements (the
     * copy of commons-jcs 2.2.1 is private and returns nothing).
     *
     * @return the element now held in memory, or null if it is not there (e.g. spooled at once)
     */
    private ICacheElement<K, V> copyAuxiliaryRetrievedItemToMemory(ICacheElement<K, V> element) throws IOException {
        if (getMemoryCache().getCacheAttributes().getMaxObjects() > 0) {
            getMemoryCache().update(element);
        }
        return getMemoryCache().getQuiet(element.getKey());
    }

    /**
     * Puts the element in the memory cache and increments the update counter.
     *
     * @param cacheElement
     * @param localOnly
     *            not used, the element always goes to the memory cache.
     * @throws IOException
     */
    protected void update(ICacheElement<K, V> cacheElement, boolean localOnly) throws IOException {
        // localOnly is ignored and the element always goes to the memory cache. Moving it to disk
        // is left to the memory cache.
        updateCount.incrementAndGet();

        getMemoryCache().update(cacheElement);
    }

    /**
     * update data in mem if key is absent
     *
     * @param cacheElement
     * @param localOnly
     * @return null if the data was added, the existing value if the key exists in the cache
     * @throws IOException
     */
    public V updateIfAbsent(ICacheElement<K, V> cacheElement, boolean localOnly) throws IOException {
        updateCount.incrementAndGet();

        if (getMemoryCache() instanceof JCSMemoryCache) {
            return updateIfAbsent((JCSMemoryCache<K, V>) getMemoryCache(), cacheElement, localOnly);
        }
        // For other memory caches only memory is checked, so a key held only on disk is inserted
        // again.
        ICacheElement<K, V> elt = getMemoryCache().get(cacheElement.getKey());
        if (elt != null)
            return elt.getVal();

        getMemoryCache().update(cacheElement);
        return null;
    }

    /**
     * update data in mem if key is absent
     *
     * @param mem
     * @param cacheElement
     * @param localOnly ensure that only local items count
     * @return the result of the memory cache update, or the existing value if the key exists in the cache
     * @throws IOException
     */
    private V updateIfAbsent(JCSMemoryCache<K, V> mem, ICacheElement<K, V> cacheElement, boolean localOnly) throws IOException {
        // If the key exists but the read returns null, control falls through to the memory cache's
        // own updateIfAbsent.
        if (exist(mem, cacheElement.getKey(), localOnly)) {
            ICacheElement<K, V> tmp = get(cacheElement.getKey());
            if (tmp != null) {
                return tmp.getVal();
            }
        }
        return mem.updateIfAbsent(cacheElement);
    }

    public long numberOfEvictionOnDisk() {
        if (getMemoryCache() instanceof JCSMemoryCache) {
            return ((JCSMemoryCache) getMemoryCache()).numberOfEvictionOnDisk();
        }
        return 0;
    }

    /**
     * Approximate used memory
     */
    public long memoryUsage() {
        IMemoryCache<K, V> memoryCache = getMemoryCache();

        if (memoryCache instanceof JCSMemoryCache) {
            return ((JCSMemoryCache) memoryCache).getCacheSize();
        } else {
            return getMemoryProperty(JCSCompositeCache.USAGE_MEMORY_KEY);
        }
    }


    /**
     * Approximate used disk space
     */
    public long diskUsage() {
        return getDiskProperty(JCSCompositeCache.USAGE_DISK_KEY);
    }

    /**
     * Approximate memory the elements on disk would use, based on the average in-memory element size.
     */
    public long sizeOfElementOnDisk() {
        Optional<JCSIndexedDiskCache<K,V>> diskCache = getDiskCache();
        if (!diskCache.isPresent()) {
            return 0;
        }

        long nbElementsInMemory = getMemoryProperty(JCSCompositeCache.MEMORY_NB_ELEMENTS_KEY);
        // This guard prevents a division by zero below.
        if (nbElementsInMemory == 0) {
            return 0;
        }
        long nbElementsInDisk = getDiskProperty(JCSCompositeCache.DISK_NB_ELEMENTS_KEY);
        // Memory usage is scaled by the ratio of disk count to memory count, multiplying first to
        // keep integer precision. For example, 1,000 on disk, 200 in memory and 10,000,000 bytes
        // give 50,000,000.
        return ((nbElementsInDisk * memoryUsage()) / nbElementsInMemory);
    }

    /**
     * @param property
     * @return the value of the given property
     */
    private long getMemoryProperty(String property) {
        IMemoryCache<K, V> memoryCache = getMemoryCache();

        for (IStatElement<?> elem : memoryCache.getStatistics().getStatElements()) {
            if (property.equals(elem.getName())) {
                long value = ((Number) elem.getData()).longValue();
                // Negative stat values are clamped to 0, and a stat that is not found also yields
                // 0.
                return value > 0 ? value : 0;
            }
        }

        return 0;
    }

    private long getDiskProperty(String property) {
        Optional<JCSIndexedDiskCache<K, V>> diskCache = getDiskCache();
        if (!diskCache.isPresent()) {
            return 0;
        }
        for (IStatElement<?> elem : diskCache.get().getStatistics().getStatElements()) {
            if (property.equals(elem.getName())) {
                long value = ((Number) elem.getData()).longValue();
                return value > 0 ? value : 0;
            }
        }

        return 0;
    }

    private Optional<JCSIndexedDiskCache<K, V>> getDiskCache() {
        // The first JCSIndexedDiskCache among the auxiliaries is the one used.
        for (AuxiliaryCache<K, V> aux : getAuxCaches()) {
            if (aux instanceof JCSIndexedDiskCache) {
                return Optional.of((JCSIndexedDiskCache<K, V>) aux);
            }
        }
        return Optional.empty();
    }
}
