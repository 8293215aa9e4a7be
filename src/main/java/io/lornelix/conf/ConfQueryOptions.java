/*
 * Declares query concurrency and high-cost thresholds. QUERIES_HIGH_WEIGHT is given in megabytes
 * but kept in bytes: the static block converts the default once at class init, and overrideMem
 * converts every later value.
 */
package io.lornelix.conf;

public class ConfQueryOptions {

    /**
     * Number of queries threads.
     */
    @Documentation(category = "General", subCategory = "Query", type = Integer.class, required = true)
    public static final ConfOption QUERIES = new ConfOption("queries", 32,
            "Number of threads used for querying.");
    /**
     * Ratio of hybrid queries allowed to run concurrently.
     */
    @Documentation(category = "General", subCategory = "Query", type = double.class)
    public static final ConfOption HYBRID_RATIO = new ConfOption("queries.hybrid.ratio", 0.25,
            "Ratio of hybrid queries allowed to run concurrently.");

    /**
     * Default 5 concurrent high-cost queries.
     */
    @Documentation(category = "General", subCategory = "Query", type = Integer.class)
    public static final ConfOption QUERIES_HIGH = new ConfOption("queries.high-cost", 5,
            "Number of high cost queries that may run at the same time.");

    @Documentation(category = "General", subCategory = "Query", type = Integer.class)
    public static final ConfOption QUERIES_HIGH_FROZEN = new ConfOption("queries.high-cost.frozen", 5,
            "Maximum number of frozen high cost queries.", true);

    /**
     * displayBytesAsMB is the display function, turning the stored bytes back into megabytes. For
     * example, the default 128 is stored as 134217728 after the static block.
     */
    @Documentation(category = "General", subCategory = "Query", type = long.class)
    public static final ConfOption QUERIES_HIGH_WEIGHT =
            new ConfOption("query.high-cost.memory.mb", 128L,
                    "Memory size threshold for a query to become high cost.",
                    v -> overrideMem(v), false, ConfOption::displayBytesAsMB);

    @Documentation(category = "General", subCategory = "Query", type = Integer.class)
    public static final ConfOption QUERIES_HIGH_SPEED =
            new ConfOption.ConfOptionBuilder("query.high-cost.time.ms", 10_000,
                    "Speed threshold for a query to become high cost.")
                    .withVisibleInShowConfig(false)
                    .withMin(0L)
                    .withMax(Integer.MAX_VALUE)
                    .build();

    static {
        // the option is configured in MB but kept in bytes
        QUERIES_HIGH_WEIGHT.setOverride(QUERIES_HIGH_WEIGHT.getLong() * 1024 * 1024);
    }

    /**
     * Parses an integer megabyte count and multiplies by long factors, so "256" gives 268435456
     * without int overflow. A suffixed value such as "256m" throws NumberFormatException before
     * any override is set.
     */
    private static void overrideMem(String s) {
        QUERIES_HIGH_WEIGHT.setOverride(String.valueOf(Integer.parseInt(s) * 1024L * 1024L));
    }
}
