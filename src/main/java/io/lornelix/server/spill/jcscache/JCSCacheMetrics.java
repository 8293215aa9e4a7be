/*
 * Exposes JCS cache metrics in two forms. A top-level instance wraps a JCSCacheAccess and rebuilds
 * per-type child instances from the auxiliary cache statistics on every getMetrics call. Child
 * instances hold a Type and an IStats snapshot and write those stats as JSON.
 */
package io.lornelix.server.spill.jcscache;

import com.google.common.annotations.VisibleForTesting;

import io.lornelix.server.spill.metrics.CacheMetrics;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.json.stream.JsonGenerator;

import org.apache.commons.jcs.engine.stats.behavior.IStatElement;
import org.apache.commons.jcs.engine.stats.behavior.IStats;

/**
 * Collect Cache Metrics.
 */
public class JCSCacheMetrics implements CacheMetrics{

    private IStats stats;
    private Type type;

    private long gets;
    private long puts;
    
    private JCSCacheAccess cache;

    private Map<Type,CacheMetrics> caches = new HashMap<>();

    JCSCacheMetrics(JCSCacheAccess cache) {
        this.cache = cache;
    }

    JCSCacheMetrics(Type t, IStats stats) {
        this.type = t;
        this.stats = stats;
    }

    private void fetch() {
        for (IStats stats : cache.getStatistics().getAuxiliaryCacheStats()) {
            String type = stats.getTypeName();
            // Enum valueOf throws IllegalArgumentException when an auxiliary type name matches no
            // Type constant.
            Type t = Type.valueOf(type);
            // Replaces any earlier child of the same type, so repeated fetches do not grow the
            // map.
            caches.put(t , new JCSCacheMetrics(t, stats));
        }
    }

    @VisibleForTesting
    public IStats getStats() {
        return stats;
    }

    @Override
    public Collection<CacheMetrics> getMetrics() {
        fetch();
        return caches.values();
    }

    @Override
    public CacheMetrics getMetrics(Type t) {
        fetch();
        return caches.get(t);
    }

    @Override
    public Type getType() {
        return type;
    }
   

    @Override
    public long getCacheGetTime() {
        return gets;
    }
    
    @Override
    public long getCachePutTime() {
        return puts;
    }


    @Override
    public void incrementHits(long time) {
        gets += time;
    }

    @Override
    public void incrementMisses(long time) {
        // Misses add to the same total as hits, so getCacheGetTime covers both.
        gets += time;
    }
    
    @Override
    public void incrementPut(long time) {
        puts += time;
    }

    @Override
    public void generateJson(JsonGenerator builder) {
        // Needs type and stats, which only the (Type, IStats) constructor sets.
        builder.writeStartObject(getType().name());
            for (IStatElement<?> elt : stats.getStatElements()) {
                // Each statistic is written as its string form, under its own name.
                builder.write(elt.getName() , elt.getData().toString());
            }
        builder.writeEnd();
    }

}
