package io.lornelix.server.spill.jcscache;

import org.apache.commons.jcs.engine.CompositeCacheAttributes;

/**
 * Default Attributes for the JCS
 */
public class JCSCompositeCacheAttributes extends CompositeCacheAttributes {

    private static final long MAX_SIZE = 256;

    /**
     * The default cap is 256 MiB: 256 * 1024 * 1024 = 268,435,456 bytes, computed in long
     * arithmetic.
     */
    private long maximumSize = MAX_SIZE * 1024 * 1024 ; // Size in bytes.

    public JCSCompositeCacheAttributes() {
        super();
        // JCS loads the memory cache by this fully qualified class name, so renaming or moving
        // that class requires changing this string.
        super.setMemoryCacheName("io.lornelix.server.spill.jcscache.JCSMemoryCache");
        super.setUseMemoryShrinker(true);
        // Elements idle for an hour become eligible, and the shrinker runs hourly, moving at most
        // 500 per run.
        super.setMaxMemoryIdleTimeSeconds(3600L);
        super.setShrinkerIntervalSeconds(3600L);
        super.setMaxSpoolPerRun(500);
        // Memory is bounded by maximumSize (bytes) in JCSMemoryCache; the element count limit of
        // commons-jcs would spool on its own, behind the size accounting, so it is lifted.
        super.setMaxObjects(Integer.MAX_VALUE);
    }

    /**
     * The maximum size in bytes.
     */
    public long getMaximumSize() {
        return maximumSize;
    }

    public void setMaximumSize(long maximumSize) {
        this.maximumSize = maximumSize;
    }
}
