/*
 * Caches per-row results of expression fields in chunks of 1,000 rows, keyed by the field's
 * calculation source plus the chunk index. A put copies its chunk into a private staging map, and
 * commit copies every staged chunk into a JCS region whose default configuration adds an indexed
 * disk auxiliary. A get looks in the JCS region first and then in staging. All instances take
 * their regions from one shared cache manager, but each instance gets its own randomly named
 * region. close empties and disposes that region.
 */
package io.lornelix.admin;

import io.lornelix.Field;
import io.lornelix.collection.Str;
import io.lornelix.conf.ConfAnalyserOptions;
import io.lornelix.server.spill.SpillMap;
import io.lornelix.server.spill.jcscache.JCSCacheAccess;
import io.lornelix.server.spill.jcscache.JCSCompositeCache;
import io.lornelix.server.spill.jcscache.JCSCompositeCacheConfigurator;
import io.lornelix.server.spill.jcscache.JCSManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.jcs.engine.control.CompositeCacheConfigurator;
import org.apache.commons.jcs.engine.control.CompositeCacheManager;
import org.apache.commons.lang.RandomStringUtils;

public class FunctionEvaluationCache {

    /**
     * Becomes the MaximumSize of the default region in the manager's configuration below.
     */
    private static final int DEFAULT_SIZE = ConfAnalyserOptions.ANALYZER_CACHE_SIZE.getInt();

    private static final int CHUNK_SIZE = 1_000;

    /**
     * Becomes the DiskPath of the DC disk auxiliary.
     */
    private static final String DEFAULT_CACHE_DIR = ConfAnalyserOptions.ANALYZER_CACHE_DISK_PATH.getString();

    /**
     * Holds committed chunks, each a 1,000-slot array for one field and one chunk index.
     */
    private JCSCacheAccess<String, Str[]> map;

    /**
     * Holds chunks put since the last commit; only this instance sees them.
     */
    private Map<String, Str[]> writeMap = new HashMap<>();

    @SuppressWarnings("unchecked")
    public FunctionEvaluationCache() {
        // The region name is "ANALYSIS-" plus 16 random letters or digits, so two caches open at
        // once do not read each other's chunks.
        JCSCompositeCache<String, Str[]> cache = (JCSCompositeCache<String, Str[]>) FunctionJCSCompositeCacheManager
                .getInstance().<String, Str[]>getCache("ANALYSIS-" + RandomStringUtils.random(16, true, true));
        map = new JCSCacheAccess<>(cache);
        // Sizes are counted in characters: key length plus the summed lengths of non-null Str
        // entries. For example, a chunk holding "ab" and "cde" with 998 nulls counts as 5.
        map.setSizeEvaluator(new SpillMap.SizeEvaluator<String, Str[]>() {
            @Override
            public long getValueSize(String key, Str[] objects) {
                long total = 0;
                for (Str str : objects)
                    total += str != null ? str.length() : 0;
                return total;
            }

            @Override
            public long getKeySize(String key) {
                return key != null ? key.length() : 0;
            }

        });
    }

    public Str get(Field field, int row) {
        // Non-expression fields are never cached, so they read as null, the same as a miss.
        if (!field.isExpression())
            return null;
        // Integer division picks the chunk: row 2,345 gives chunk 2, and the slot read below is
        // 2,345 - 2,000 = 345.
        int chunkIndex = (int) Math.floor(row / CHUNK_SIZE);
        String calculationSource = field.getCalculationSource() + "-" + chunkIndex;
        // The committed chunk wins when both maps hold one. Puts made since the last commit into
        // an already committed chunk stay invisible here until commit.
        Str[] values = map.get(calculationSource);
        if (values == null)
            values = writeMap.get(calculationSource);
        // Null when neither map holds the chunk; a slot in a held chunk that was never put also
        // returns null.
        if (values == null)
            return null;
        return values[row - chunkIndex * CHUNK_SIZE];
    }

    public void put(Field field, int row, Str result) {
        if (!field.isExpression())
            return;
        int chunkIndex = (int) Math.floor(row / CHUNK_SIZE);
        String calculationSource = field.getCalculationSource() + "-" + chunkIndex;
        Str[] values = writeMap.get(calculationSource);
        if (values == null) {
            // The committed array is cloned so that staged edits do not change the array held by
            // the JCS region before commit.
            Str[] committed = map.get(calculationSource);
            // A new chunk starts from its committed rows if any, else as 1,000 null slots, so rows
            // not yet put read back as null.
            values = committed != null ? committed.clone() : new Str[CHUNK_SIZE];
            writeMap.put(calculationSource, values);
        }
        values[row - chunkIndex * CHUNK_SIZE] = result;
    }

    /**
     * Each staged chunk replaces its committed version. Staging is then emptied, so the next put
     * to that chunk clones the new committed array.
     */
    public void commit() {
        if (writeMap.isEmpty())
            return;
        for (Map.Entry<String, Str[]> entry : writeMap.entrySet())
            map.put(entry.getKey(), entry.getValue());
        writeMap.clear();
    }

    /**
     * Clears the region's entries and then disposes it; the instance is not usable afterwards.
     */
    public void close() {
        map.clear();
        map.dispose();
    }

    /**
     * Singleton manager shared by every FunctionEvaluationCache, built once when the class loads.
     */
    private static class FunctionJCSCompositeCacheManager extends CompositeCacheManager {
        static FunctionJCSCompositeCacheManager INSTANCE = new FunctionJCSCompositeCacheManager();

        private FunctionJCSCompositeCacheManager() {
            Properties configProps = new Properties();
            // Loads cache.ccf from the class path. Any exception, including the one from a missing
            // resource, is ignored, so the fixed settings below still apply.
            try (InputStream in = JCSManager.class.getClassLoader().getResourceAsStream("cache.ccf")) {
                configProps.load(in);
            } catch (Exception e) {
            }
            // These keys override any same-named values from the file. The default region uses
            // auxiliary DC, non-eternal elements, the configured maximum size, project attribute
            // classes and the configured disk path.
            configProps.put("jcs.default", "DC");
            configProps.put("jcs.default.elementattributes.IsEternal", "false");
            configProps.put("jcs.default.cacheattributes.MaximumSize", String.valueOf(DEFAULT_SIZE));
            configProps.put("jcs.default.cacheattributes",
                    "io.lornelix.server.spill.jcscache.JCSCompositeCacheAttributes");
            configProps.put("jcs.auxiliary.DC",
                    "io.lornelix.server.spill.jcscache.JCSIndexedDiskCacheFactory");
            configProps.put("jcs.auxiliary.DC.attributes",
                    "io.lornelix.server.spill.jcscache.JCSIndexedDiskCacheAttributes");
            configProps.put("jcs.default.elementattributes",
                    "org.apache.commons.jcs.engine.ElementAttributes");
            configProps.put("jcs.auxiliary.DC.attributes.DiskPath", DEFAULT_CACHE_DIR);
            // The properties must be applied before initialization, or the region settings would
            // not take effect.
            configure(configProps);
            createInstance();
            if (!isInitialized())
                initialize();
        }

        @Override
        protected CompositeCacheConfigurator newConfigurator() {
            return new JCSCompositeCacheConfigurator();
        }

        public static FunctionJCSCompositeCacheManager getInstance() {
            return INSTANCE;
        }

    }

}
