package io.lornelix.server.spill.jcscache;

import org.apache.commons.jcs.auxiliary.AuxiliaryCacheAttributes;
import org.apache.commons.jcs.auxiliary.disk.indexed.IndexedDiskCacheAttributes;
import org.apache.commons.jcs.auxiliary.disk.indexed.IndexedDiskCacheFactory;
import org.apache.commons.jcs.engine.behavior.ICompositeCacheManager;
import org.apache.commons.jcs.engine.behavior.IElementSerializer;
import org.apache.commons.jcs.engine.logging.behavior.ICacheEventLogger;

/**
 * Auxiliary factory named by the JCS configuration ("jcs.auxiliary.DC"): it makes the disk cache
 * of each region a JCSIndexedDiskCache.
 */
public class JCSIndexedDiskCacheFactory extends IndexedDiskCacheFactory {

    @Override
    public <K, V> JCSIndexedDiskCache<K, V> createCache(AuxiliaryCacheAttributes iaca, ICompositeCacheManager cacheMgr,
            ICacheEventLogger cacheEventLogger, IElementSerializer elementSerializer) {
        JCSIndexedDiskCache<K, V> cache = new JCSIndexedDiskCache<>((IndexedDiskCacheAttributes) iaca, elementSerializer);
        cache.setCacheEventLogger(cacheEventLogger);
        return cache;
    }
}
