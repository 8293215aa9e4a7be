/*
 * Builds and holds the JCS composite cache manager behind spill maps, and hands out cache access
 * objects per region. The single instance is created lazily through the holder class. Its
 * constructor merges an optional cache.ccf from the classpath with fixed region settings.
 * configureManager then adds the memory size, purgatory size and disk path from the spill options,
 * and resets and configures the manager. The manager and properties are static and shared by all
 * callers, so optionChange affects every later region lookup.
 */
package io.lornelix.server.spill.jcscache;

import io.lornelix.conf.ConfSpillOptions;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.jcs.access.exception.CacheException;
import org.apache.commons.jcs.auxiliary.AuxiliaryCache;
import org.apache.commons.jcs.engine.CacheStatus;
import org.apache.commons.jcs.engine.ElementAttributes;
import org.apache.commons.jcs.engine.control.CompositeCacheManager;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JCSManager {

    private static final Logger LOGGER = LogManager.getLogger(JCSManager.class);

    private static CompositeCacheManager manager;
    private static Map<String, JCSCacheAccess> map;
    private static Properties configProps;

    /** Private constructor */
    private JCSManager() {

        configProps = new Properties();
        // A missing cache.ccf makes the stream null, so load throws and is caught below; the fixed
        // keys that follow then make up the whole configuration.
        try (InputStream in = JCSManager.class.getClassLoader().getResourceAsStream("cache.ccf")) {
            configProps.load(in);
        } catch (Exception e) {
            LOGGER.info("No additional JCS configuration file");
        }
        // Manually add what's made in resources 'cache.ccf' file)
        configProps.put("jcs.default", "DC");
        // Regions without their own settings get these composite attributes and the DC disk
        // auxiliary named here.
        configProps.put("jcs.default.cacheattributes", JCSCompositeCacheAttributes.class.getName());
        configProps.put("jcs.auxiliary.DC", JCSIndexedDiskCacheFactory.class.getName());
        configProps.put("jcs.auxiliary.DC.attributes", JCSIndexedDiskCacheAttributes.class.getName());
        configProps.put("jcs.default.elementattributes", ElementAttributes.class.getName());
        // Eternal elements are not expired for age or idle time.
        configProps.put("jcs.default.elementattributes.IsEternal", "true");

        configureManager();
    }

    public static JCSManager getInstance() {
        return JCSManagerHolder.INSTANCE;
    }

    /** The holder is loaded on the first execution of getInstance() */
    private static class JCSManagerHolder {
        private static final JCSManager INSTANCE = new JCSManager();
    }

    private static void configureManager() {
        // The option is in megabytes and MaximumSize is written in bytes: 1.5 becomes round(1.5 *
        // 1048576) = 1572864.
        long heapSize = Math.round(ConfSpillOptions.SPILL_MEMORY_SIZE.getDouble() * 1024 * 1024);

        configProps.put("jcs.default.cacheattributes.MaximumSize", String.valueOf(heapSize));

        int nbLinesPurgatory = ConfSpillOptions.SPILL_PURGATORY_SIZE.getInt();
        configProps.put("jcs.auxiliary.DC.attributes.MaxPurgatorySize", String.valueOf(nbLinesPurgatory));

        String path = ConfSpillOptions.SPILL_DISK_PATH.getString();
        configProps.put("jcs.auxiliary.DC.attributes.DiskPath", String.valueOf(path));

        manager = JCSCompositeCacheManager.resetInstance();
        manager.configure(configProps);
    }

    public static void optionChange() {
        if (JCSManagerHolder.INSTANCE == null) {
            getInstance();
        } else {
            configureManager();
        }
    }

    public String createCacheName(String cacheName) {
        // While no map is held, each call returns a fresh random 16-character alphanumeric name,
        // giving each caller its own region; otherwise the given name is kept.
        if (map == null)
            return RandomStringUtils.random(16, true, true);
        return cacheName;
    }

    /**
     * Helper method returning instance of a cache
     */
    public static <K, V> JCSCacheAccess<K, V> getCacheInstance(String region) throws CacheException {
        // The cast relies on the manager building JCSCompositeCache regions.
        JCSCompositeCache<K, V> cache = (JCSCompositeCache) manager.getCache(region);
        if (cache.getAuxCaches() != null) {
            for (AuxiliaryCache<K, V> subCache : cache.getAuxCaches()) {
                // Any auxiliary that is not ALIVE makes the lookup fail instead of returning a
                // cache that cannot spill as configured.
                if (subCache.getStatus() != CacheStatus.ALIVE) {
                    throw new CacheException(
                            "A cache isn't alive and won't be used as it's best. You should check properties on spill about disk.");
                }
            }
        }
        return new JCSCacheAccess<K, V>(cache);
    }

    public <K, V> JCSCacheAccess<K, V> createCache(String name) {
        if (map == null)
            return getCacheInstance(name);

        // When a map is held, the access object is reused per name, so repeated calls with one
        // name share one cache.
        JCSCacheAccess<K, V> c = (JCSCacheAccess<K, V>) map.get(name);
        if (c != null)
            return c;

        c = getCacheInstance(name);
        map.put(name, c);
        return c;
    }

    public void close() {
    }

    public void clear(String cacheName) {
        // The region is freed in the manager first, and any map entry is dropped after it, so a
        // later createCache builds a new region.
        manager.freeCache(cacheName);
        if (map == null)
            return;
        map.remove(cacheName);
    }
}
