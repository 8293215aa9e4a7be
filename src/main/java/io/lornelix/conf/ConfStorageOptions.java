/*
 * Declares the storage and Big Index options. Several defaults are derived during class
 * initialization: the partition count from cores times requested nodes, and the commit bucket pool
 * from the core count. The three options given in MB (export partition size, bucket size, Big
 * Index limit) are converted to bytes once by the static block and again by their setters on each
 * update, and their display functions show them back as MB. The swap-path and Big Index enable
 * setters pass the new value to Swap and BigIndexQueries before storing it.
 */
package io.lornelix.conf;

import io.lornelix.Swap;
import io.lornelix.server.query.BigIndexQueries;

public class ConfStorageOptions {
    @Documentation(category = "Storage", type = Integer.class)
    public static final ConfOption PAGES = new ConfOption.ConfOptionBuilder("bucket.pages.size",
            16 * 1024,
            "Size of bucket pages (number of lines)")
            .withDynamic(true)
            .withVisibleInShowConfig(false)
            .build();

    @Documentation(category = "Storage", type = boolean.class)
    public static final ConfOption ONE_FILE_PER_COLUMN = new ConfOption(
            "pages.oneFilePerColumn",
            true,
            "Warehouse on HDFS with limited threads",
            false,
            true);

    /**
     * The default is computed once at class load; for example, 8 cores and 4 requested nodes give
     * 32 partitions, and later changes to CORES or NODES_REQUESTED leave this default as it is.
     */
    @Documentation(category = "Storage", type = Integer.class, required = true)
    public static final ConfOption PARTITIONS = new ConfOption(
            "partitions",
            ConfBaseOptions.CORES.getInt() * ConfBaseOptions.NODES_REQUESTED.getInt(),
            "Number of partitions",
            false,
            true);

    @Documentation(category = "Storage", type = Integer.class)
    public static final ConfOption DIMENSION_PARTITIONS = new ConfOption(
            "dimension.partitions",
            8,
            "Number of partitions to use for dimension tables.");

    /**
     * The default 64 is in MB; the static block turns it into 67108864 bytes, and
     * overrideBucketSize applies the same conversion to new values.
     */
    @Documentation(category = "Storage", type = long.class)
    public static final ConfOption BUCKET_SIZE = new ConfOption.ConfOptionBuilder(
            "size.bucket.mb",
            64,
            "Size of the buckets in K-Store before split into more buckets.")
            .withVisibleInShowConfig(false)
            .withSetter(ConfStorageOptions::overrideBucketSize)
            .withDisplayFunction(ConfOption::displayBytesAsMB)
            .build();

    @Documentation(category = "Storage", type = Integer.class)
    public static final ConfOption BUCKET_SPLITS = new ConfOption.ConfOptionBuilder("split.bucket",
            50,
            "Maximum number of buckets in K-Store after a split.")
            .withVisibleInShowConfig(false)
            .build();

    @Documentation(category = "Storage", type = Integer.class)
    public static final ConfOption BUCKET_POOL = new ConfOption.ConfOptionBuilder("bucket.poolsize",
            128,
            "Number of threads to use for read / write when filesystem is slow.")
            .withVisibleInShowConfig(false)
            .build();

    /**
     * The default of 10 MB becomes 10485760 bytes after the static block runs.
     */
    @Documentation(category = "Storage", type = long.class)
    public static final ConfOption EXPORT_PARTITION_SIZE = new ConfOption(
            "export.partition.size.mb",
            10L,
            "Max size in mb for each partition file on export.",
            ConfStorageOptions::overrideExportPartitionSize,
            false,
            ConfOption::displayBytesAsMB);

    @Documentation(category = "Other", type = Integer.class)
    public static final ConfOption COMMIT_INDEX_POOL = new ConfOption.ConfOptionBuilder("commit.index.poolsize",
            ConfBaseOptions.CORES.getInt(),
            "Number of threads for committing in-memory index.")
            .withVisibleInShowConfig(false)
            .build();

    /**
     * defaultBucketPoolSize reads ConfBaseOptions.CORES at the moment this field is initialized,
     * so the default follows the core count known at class load.
     */
    @Documentation(category = "Storage",type = Integer.class)
    public static final ConfOption COMMIT_BUCKET_POOL = new ConfOption.ConfOptionBuilder("commit.bucket.poolsize",
            defaultBucketPoolSize(),
            "Number of threads for committing bucket index.")
            .withVisibleInShowConfig(false)
            .build();

    @Documentation(category = "Big Index", type = boolean.class)
    public static final ConfOption BIG_INDEX_ENABLE = new ConfOption(
            "big.index.enable",
            "false",
            "Enable Big Index feature",
            v -> overrideBigIndexEnable(v)
    );

    @Documentation(category = "Big Index", type = String.class)
    public static final ConfOption BIG_INDEX_SWAP_PATH = new ConfOption(
            "big.index.swap.path",
            ConfBaseOptions.buildTemporaryPath("swap"),
            "Default location for index data swap",
            ConfStorageOptions::overrideSwapPath
    );

    /**
     * The default of 5000 MB becomes 5242880000 bytes, which exceeds Integer.MAX_VALUE, so the
     * stored value must be read as a long.
     */
    @Documentation(category = "Big Index", type = long.class)
    public static final ConfOption BIG_INDEX_LIMIT = new ConfOption(
            "big.index.limit.mb",
            5000,
            "Memory limit for an index to behave as Big Index",
            ConfStorageOptions::overrideBigIndexLimit,
            false,
            ConfOption::displayBytesAsMB
    );


    @Documentation(category = "Big Index", type = Integer.class)
    public static final ConfOption BIG_INDEX_MAX_ACTIVE_PARTITIONS = new ConfOption(
            "big.index.max.active.partitions",
            2,
            "Maximum number of active partitions allowed on a Big Index"
    );

    @Documentation(category = "Big Index", type = Integer.class)
    public static final ConfOption BIG_INDEX_MAX_LINES_PER_BLOCK = new ConfOption.ConfOptionBuilder(
            "big.index.max.lines.per.block",
            5000,
            "Maximum number of lines per block.")
            .withVisibleInShowConfig(false)
            .withMin(0L)
            .withMax((long) Integer.MAX_VALUE)
            .withDynamic(true)
            .build();

    @Documentation(category = "Big Index", type = Integer.class)
    public static final ConfOption BIG_INDEX_MAX_LINES_BETWEEN_INSERT = new ConfOption.ConfOptionBuilder(
            "big.index.max.lines.between.insert",
            100000,
            "Maximum number of lines between insert.")
            .withVisibleInShowConfig(false)
            .withMin(0L)
            .withMax((long) Integer.MAX_VALUE)
            .withDynamic(true)
            .build();


    static {
        // Static initializers run in textual order, so this block runs after every field above is
        // built; each default is read in MB and overwritten in bytes, which means the conversion
        // must happen exactly once per class load.
        EXPORT_PARTITION_SIZE.setOverride(EXPORT_PARTITION_SIZE.getLong() * 1024L * 1024L);
        BUCKET_SIZE.setOverride(BUCKET_SIZE.getLong() * 1024L * 1024L);
        BIG_INDEX_LIMIT.setOverride(BIG_INDEX_LIMIT.getLong() * 1024L * 1024L);
    }

    /**
     * Halves the core count when there is more than one core and otherwise returns 1: 8 cores give
     * 4, 3 cores give 1 by integer division, and 1 or 0 cores give 1.
     */
    private static int defaultBucketPoolSize() {
        return ConfBaseOptions.CORES.getInt() > 1 ? ConfBaseOptions.CORES.getInt() / 2 : 1;
    }

    /**
     * Swap.updatePath runs before the option is stored, so if it throws, BIG_INDEX_SWAP_PATH keeps
     * its old value.
     */
    private static void overrideSwapPath(String v){
        Swap.updatePath(v);
        ConfStorageOptions.BIG_INDEX_SWAP_PATH.setOverride(v);
    }
    /**
     * Same order as the swap path: BigIndexQueries is updated first, and the option is stored only
     * if that call returns normally.
     */
    private static void overrideBigIndexEnable(String v){
        BigIndexQueries.overrideBigIndexEnable(v);
        ConfStorageOptions.BIG_INDEX_ENABLE.setOverride(v);
    }
    /**
     * Converts the MB input to bytes, so "20" becomes 20971520; a non-numeric value makes
     * Long.parseLong throw NumberFormatException before anything is stored.
     */
    private static void overrideExportPartitionSize(String newSize) {
        EXPORT_PARTITION_SIZE.setOverride(Long.parseLong(newSize) * 1024L * 1024L);
    }

    private static void overrideBucketSize(String newSize) {
        BUCKET_SIZE.setOverride(Long.parseLong(newSize) * 1024L * 1024L);
    }

    /**
     * Unlike the two setters above, stores the byte count as a string, so "100" becomes
     * "104857600".
     */
    private static void overrideBigIndexLimit(String newValue) {
        long newSize = Long.parseLong(newValue) * 1024L * 1024L;
        BIG_INDEX_LIMIT.setOverride(Long.toString(newSize));
    }

    /**
     * Stores the given number as it is, without the MB-to-bytes conversion the regular setter
     * applies, so callers pass a byte count directly.
     */
    public static void testSetBucketSize(int newSize) {
        BUCKET_SIZE.setOverride(String.valueOf(newSize));
    }

}
