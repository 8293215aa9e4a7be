/*
 * Declares the miscellaneous server options (cache, timeouts, socket and thread pools, Hive
 * directory prefixes, external table and notification scheduling, query tuning) as static
 * ConfOption constants, each with a key, a default and a description. ConfOptions forces this
 * class to initialize before it reads ConfOptionStore, so every constant here is built by the time
 * the lookup maps are filled. Options given a setter route a new value through one of the static
 * methods at the bottom. Each of those methods records the value with setOverride, and most then
 * tell a running component (query cache, external or notification watcher, timeout checker,
 * heartbeat, monitor, dico factory) to pick it up.
 */
package io.lornelix.conf;

import io.lornelix.collection.DicoFactory;
import io.lornelix.jdbc.external.ExternalWatcher;
import io.lornelix.server.HeartBeat;
import io.lornelix.server.Master;
import io.lornelix.server.Monitor;
import io.lornelix.server.SelectCacheHelper;
import io.lornelix.server.events.NotificationWatcher;

@SuppressWarnings("UnusedReturnValue")
public class ConfOtherOptions {

    /**
     * The default is a string with an "m" suffix rather than a number; setCache strips that suffix
     * before parsing, so "256m" resizes the cache to 256 MB.
     */
    @Documentation(category = "Other", subCategory = "Cache", type = String.class)
    public static final ConfOption CACHE_MB = new ConfOption("cache.master.mb", "256m",
            "Size (in Mb) of the query cache on the master node.", v -> setCache(v), true);

    /**
     * A query must take at least this many milliseconds, 1000 by default, to be eligible for the
     * master cache.
     */
    @Documentation(category = "Other", subCategory = "Cache", type = Integer.class)
    public static final ConfOption CACHE_MIN_EXEC = new ConfOption("cache.master.min_exec.ms", 1000,
            "Minimum execution time (in ms) for a query to be eligible for caching.", true);
    /**
     * Builder form: hidden from show config, declared range 0 to 100000, with a default of 1000
     * stored USE entries per Hive session.
     */
    @Documentation(category = "Other", subCategory = "Cache", type = Integer.class)
    public static final ConfOption USE_CACHE_SIZE = new ConfOption.ConfOptionBuilder("use.cache.size", 1000,
            "Number of USE stored in server by hive session")
            .withVisibleInShowConfig(false)
            .withMin(0L)
            .withMax(100000L)
            .withDynamic(false)
            .build();
    /**
     * Changes go through updateTimeOut, which also refreshes the master's timeout checker. A plain
     * constant read alone would not reach that checker.
     */
    @Documentation(category = "Other", subCategory = "Query", type = long.class)
    public static final ConfOption SELECT_TIMEOUT = new ConfOption("select.timeout.ms", -1,
            "Timeout (in ms) for a SELECT query before being killed.", v -> updateTimeOut(v));

    /**
     * No setter is given, so nothing is restarted when this value changes.
     */
    @Documentation(category = "Other", subCategory = "Query", type = long.class)
    public static final ConfOption PENDING_TIMEOUT = new ConfOption("pending.timeout.ms", -1,
            "Timeout (in ms) for a pending query before being killed.", true);

    /**
     * The setter updateHeartBeat stores the value and then restarts the heartbeat, so a new
     * interval takes effect without a server restart.
     */
    @Documentation(category = "Other", type = Integer.class)
    public static final ConfOption HEARTBEAT = new ConfOption("heartbeat", 300_000,
            "Send a heartbeart to the slave nodes to ensure socket are still open",
            v -> updateHeartBeat(v));
    /**
     * The setter restarts the monitor after storing the override.
     */
    @Documentation(category = "Other", type = Integer.class)
    public static final ConfOption MONITOR = new ConfOption.ConfOptionBuilder("timer.monitor.ms", 120_000,
            "Monitor request state on a regular basis").withVisibleInShowConfig(false)
            .withMin(0L)
            .withMax(Integer.MAX_VALUE)
            .withSetter(v -> updateMonitor(v))
            .build();
    /**
     * Defaults to true, so inserted values are committed automatically unless this is turned off.
     */
    @Documentation(category = "Other", subCategory = "Load", type = boolean.class)
    public static final ConfOption AUTOCOMMIT_INSERT = new ConfOption.ConfOptionBuilder("auto.commit.insert", true,
            "Auto commit when inserting values")
            .withVisibleInShowConfig(false)
            .withDynamic(false)
            .build();

    /**
     * Unlike most hidden options in this class, this one is built with withDynamic(true).
     */
    @Documentation(category = "Other", type = boolean.class)
    public static final ConfOption NO_TIMEZONE_CORRECTION = new ConfOption.ConfOptionBuilder("skip.timezone.correction", false,
            "Do not apply timezone correction")
            .withVisibleInShowConfig(false)
            .withDynamic(true)
            .build();

    /**
     * The virtual-table pool default of 10_000_000 is ten times the plain table pool default
     * below. Both are capped at Integer.MAX_VALUE.
     */
    @Documentation(category = "Limits", subCategory = "Table", type = Integer.class)
    public static final ConfOption VTABLE_STR_AGGREGATE_POOL_MAX_SIZE = new ConfOption.ConfOptionBuilder("vtable.str.aggregate.pool", 10_000_000,
            "max size of string pool for string aggregates on vtable")
            .withVisibleInShowConfig(false)
            .withMin(0L)
            .withMax(Integer.MAX_VALUE)
            .withDynamic(false)
            .build();

    /**
     * Default 1_000_000, declared range 0 to Integer.MAX_VALUE.
     */
    @Documentation(category = "Limits", subCategory = "Index", type = Integer.class)
    public static final ConfOption TABLE_STR_AGGREGATE_POOL_MAX_SIZE = new ConfOption.ConfOptionBuilder("table.str.aggregate.pool", 1_000_000,
            "max size of string pool for string aggregates on table")
            .withVisibleInShowConfig(false)
            .withMin(0L)
            .withMax(Integer.MAX_VALUE)
            .withDynamic(false)
            .build();
    /**
     * The client and master pools both default to 32 sockets. The dedicated pool below defaults to
     * 8.
     */
    @Documentation(category = "Other", subCategory = "Server", type = Integer.class)
    public static final ConfOption CLIENT_SOCKET_POOL_SIZE = new ConfOption.ConfOptionBuilder("client.socket.pool.size", 32,
            "Size of socket client pool.")
            .withVisibleInShowConfig(false)
            .withMin(0L)
            .withMax(Integer.MAX_VALUE)
            .withDynamic(false)
            .build();
    /**
     * Same range and default as the client pool, but configured separately.
     */
    @Documentation(category = "Other", subCategory = "Server", type = Integer.class)
    public static final ConfOption MASTER_SOCKET_POOL_SIZE = new ConfOption.ConfOptionBuilder("master.socket.pool.size", 32,
            "Size of socket master pool.")
            .withVisibleInShowConfig(false)
            .withMin(0L)
            .withMax(Integer.MAX_VALUE)
            .withDynamic(false)
            .build();
    /**
     * Smaller default of 8 with the same 0 to Integer.MAX_VALUE range.
     */
    @Documentation(category = "Other", subCategory = "Server", type = Integer.class)
    public static final ConfOption DEDICATED_SOCKET_POOL_SIZE = new ConfOption.ConfOptionBuilder("dedicated.socket.pool.size", 8,
            "Size of dediacted socket pool.")
            .withVisibleInShowConfig(false)
            .withMin(0L)
            .withMax(Integer.MAX_VALUE)
            .withDynamic(false)
            .build();
    /**
     * Default 0.5, so half of the master sockets may be in error by default.
     */
    @Documentation(category = "Other", subCategory = "Server", type = float.class)
    public static final ConfOption MASTER_SOCKET_ERROR_RATIO = new ConfOption.ConfOptionBuilder("master.socket.error.ratio", 0.5d,
            "Ratio of socket in error supported.")
            .withVisibleInShowConfig(false)
            .withDynamic(false)
            .build();

    /**
     * Off by default; when on, network information about clients is printed for debugging.
     */
    @Documentation(category = "Other", subCategory = "Debug", type = boolean.class)
    public static final ConfOption CLIENT_IO_MONITORING = new ConfOption.ConfOptionBuilder("client.io.monitoring", false,
            "Print info on the client network for debugging purpose")
            .withVisibleInShowConfig(false)
            .withDynamic(false)
            .build();

    /**
     * Number of threads used for inserting lines in indexes.
     */
    @Documentation(category = "Other", subCategory = "Server", type = Integer.class)
    public static final ConfOption INSERT_POOL = new ConfOption.ConfOptionBuilder("insert.poolsize", 64,
            "Number of threads used for inserting lines in indexes.")
            .withVisibleInShowConfig(false)
            .withMin(0L)
            .withMax(1L << 12)
            .withDynamic(false)
            .build();
    /**
     * Tempo for slave node to receive the query.
     */
    @Documentation(category = "Other", type = Integer.class)
    public static final ConfOption TEMPO_WAIT_REQUEST = new ConfOption.ConfOptionBuilder("tempo.request.wait.ms", 10000,
            "Tempo for slave node to receive the query before accepting rows (in ms).")
            .withVisibleInShowConfig(false)
            .withMin(0L)
            .withMax(Integer.MAX_VALUE)
            .withDynamic(false)
            .build();

    /**
     * Default prefix "base" names the partition directory of a transactional Hive table. The next
     * option uses "delta" for delta directories.
     */
    @Documentation(category = "Hive", type = String.class)
    public static final ConfOption HIVE_TX_PREFIX = new ConfOption.ConfOptionBuilder("hive.transaction.directory.prefix", "base",
            "Prefix of partition directory if Hive transactional.")
            .withVisibleInShowConfig(false)
            .withDynamic(false)
            .build();

    /**
     * Paired with HIVE_TX_PREFIX: "delta" against "base".
     */
    @Documentation(category = "Hive", type = String.class)
    public static final ConfOption HIVE_TX_DELTA_PREFIX = new ConfOption.ConfOptionBuilder("hive.transaction.delta.prefix", "delta",
            "Prefix of delta directory if Hive transactional.")
            .withVisibleInShowConfig(false)
            .withDynamic(false)
            .build();

    /**
     * Rate and cron share the same watcher refresh: both setters call ExternalWatcher.updateRate
     * after storing their override.
     */
    @Documentation(category = "External Tables", subCategory = "Synchronization", type = Integer.class)
    public static final ConfOption EXTERNAL_SYNC_RATE = new ConfOption(
            "external.synchronize.check.rate", 0,
            "Number of seconds between external table synchronization check.",
            v -> setSyncRate(v));

    /**
     * Default is the empty string. A change triggers the same watcher update as the rate option.
     */
    @Documentation(category = "External Tables", subCategory = "Synchronization", type = String.class)
    public static final ConfOption EXTERNAL_SYNC_CRON = new ConfOption(
            "external.synchronize.check.cron", "",
            "Cron expression for table synchronization check.",
            v -> setSyncCron(v));

    /**
     * No setter is given, so changing the user does not itself notify the watcher.
     */
    @Documentation(category = "External Tables", subCategory = "Synchronization", type = String.class)
    public static final ConfOption EXTERNAL_SYNC_USER = new ConfOption(
            "external.synchronize.check.user", "admin",
            "User who will run the table synchronization check.");

    /**
     * Uses a method reference where the other options use lambdas. The setter only stores the
     * override.
     */
    @Documentation(category = "External Tables", subCategory = "Synchronization", type = boolean.class)
    public static final ConfOption EXTERNAL_SYNC_INDEX_CONSISTENCY_ENABLE = new ConfOption(
            "external.synchronize.consistency.enable", false,
            "Before each index creation, all indexes are synchronized for data consistency.",
            ConfOtherOptions::setExternalSyncIndexConsistency);

    /**
     * The possibleValues list feeds the Documentation annotation only; the ConfOption itself
     * receives just the default "DAY".
     */
    @Documentation(category = "Other", type = String.class, possibleValues = {
            "YEAR",
            "MONTH",
            "DAY",
            "HOUR",
            "MINUTE",
            "SECOND",
            "MILLISECOND"
    })
    public static final ConfOption TIMESTAMP_PRECISION = new ConfOption(
            "timestamp.precision", "DAY",
            "Default precision of timestamp fields.", true);

    /**
     * A change goes through setNotificationCron, which refreshes the notification watcher after
     * storing the value.
     */
    @Documentation(category = "Other", type = String.class)
    public static final ConfOption NOTIFICATION_CRON = new ConfOption("notification.check.cron", "",
            "Cron expression for notification check.",
            v -> setNotificationCron(v));

    /**
     * The setter records the override and does nothing else.
     */
    @Documentation(category = "Other", type = boolean.class)
    public static final ConfOption ENABLE_SQL_REWRITE = new ConfOption.ConfOptionBuilder("enable.sql.rewrite", false,
            "Enable sql rewrite")
            .withVisibleInShowConfig(false)
            .withSetter(v -> enableSQLRewrite(v))
            .build();

    /**
     * Group-by switches to on-the-fly conversion once a result reaches 10000 lines by default. The
     * option is built with withDynamic(true).
     */
    @Documentation(category = "Other", subCategory = "Query", type = Integer.class)
    public static final ConfOption CONVERT_ON_THE_FLY = new ConfOption.ConfOptionBuilder("select.groupby.onfly.limit", 10000,
            "Start to use the on-fly conversion for group-by when the number of lines reaches this limit.")
            .withVisibleInShowConfig(false)
            .withMin(0L)
            .withMax(Integer.MAX_VALUE)
            .withDynamic(true)
            .build();

    /**
     * Buffer size for CountD calculation, 5_000 by default, declared range 0 to Integer.MAX_VALUE.
     */
    @Documentation(category = "Other", subCategory = "Query", type = Integer.class)
    public static final ConfOption COUNTD_BUFFER_SIZE = new ConfOption.ConfOptionBuilder("count.buffer.size", 5_000,
            "Size of buffer for CountD calculation.")
            .withVisibleInShowConfig(false)
            .withMin(0L)
            .withMax(Integer.MAX_VALUE)
            .withDynamic(true)
            .build();

    /**
     * Loading and indexing report progress every 10_000 lines by default.
     */
    @Documentation(category = "Other", subCategory = "Load", type = Integer.class)
    public static final ConfOption LOAD_FEEDBACK_RATE = new ConfOption.ConfOptionBuilder("load.feedback.rate", 10_000,
            "Feedback rate (number of lines) when loading or indexing")
            .withVisibleInShowConfig(false)
            .withMin(0L)
            .withMax(Integer.MAX_VALUE)
            .withDynamic(true)
            .build();

    /**
     * When true, SpillList replaces the disk-backed request result output. The option is built
     * with withDynamic(true).
     */
    @Documentation(category = "Other", subCategory = "Query", type = boolean.class)
    public static final ConfOption DISK_BACKED_REQUEST_RESULT_OUTPUT_DISABLED =
            new ConfOption.ConfOptionBuilder("disk.backed.request.result.output.disabled", false,
                    "If true SpillList will be used instead of disk backed request-result-output.")
                    .withVisibleInShowConfig(false)
                    .withDynamic(true)
                    .build();
    /**
     * The default path comes from ConfBaseOptions.buildTemporaryPath, called while this constant
     * is built. That call makes ConfBaseOptions initialize first if it has not already.
     */
    @Documentation(category = "Other", subCategory = "Query", type = String.class)
    public static final ConfOption DISK_BACKED_REQUEST_RESULT_OUTPUT_PATH =
            new ConfOption.ConfOptionBuilder("disk.backed.request.result.output.path", ConfBaseOptions.buildTemporaryPath("disk-backed-results"),
                    "Directory where disk backed request results are temporally stored.")
                    .withVisibleInShowConfig(false)
                    .build();
    /**
     * Default is null. setDicoFactory hands any new value straight to DicoFactory.
     */
    @Documentation(category = "Other", subCategory = "Technical/Dev", type = String.class)
    public static final ConfOption DICO_IMPLEMENTATION = new ConfOption("dico.implementation", null,
            "Choose different dico implementation", v -> setDicoFactory(v));

    /**
     * Parsed as an int number of megabytes, with an optional "m" suffix as in the default, so "512"
     * and "512m" give a 512 MB cache. Any other value throws NumberFormatException before anything
     * changes. The cache is resized before the override is recorded, so if resizing throws, the
     * option keeps its old value.
     */
    static void setCache(String value) {
        // The value is trimmed, then a trailing "m" or "M" is removed. For example, " 512M "
        // becomes "512", while "1g" or "5mm" still fail in parseInt.
        SelectCacheHelper.instance().setMaximumWeightInMb(Integer.parseInt(value.trim().replaceFirst("(?i)m$", "")));
        // The raw string, suffix included, is what gets stored, so a later read returns "512m"
        // rather than 512.
        CACHE_MB.setOverride(value);
        ConfOption.LOGGER.info("The master cache has been resized to " + value + " MB");
    }

    /**
     * The override is stored first, then DicoFactory receives the same raw string.
     */
    static void setDicoFactory(String value) {
        DICO_IMPLEMENTATION.setOverride(value);
        DicoFactory.setFactory(value);
    }

    /**
     * Records the override before asking the watcher to update its rate. updateRate takes no
     * value, so the order lets any read of this option from then on see the new setting.
     */
    static void setSyncRate(String value) {
        EXTERNAL_SYNC_RATE.setOverride(value);
        ExternalWatcher.getInstance().updateRate();
    }

    /**
     * Same order as setSyncRate: the cron string is stored, then the shared watcher refresh runs.
     */
    static void setSyncCron(String value) {
        EXTERNAL_SYNC_CRON.setOverride(value);
        ExternalWatcher.getInstance().updateRate();
    }

    /**
     * Stores the value only; no component is notified.
     */
    static void setExternalSyncIndexConsistency(String value) {
        EXTERNAL_SYNC_INDEX_CONSISTENCY_ENABLE.setOverride(value);
    }

    /**
     * Stores the cron expression, then calls NotificationWatcher.updateRate, which takes no
     * argument.
     */
    static void setNotificationCron(String value) {
        NOTIFICATION_CRON.setOverride(value);
        NotificationWatcher.getInstance().updateRate();
    }

    /**
     * Stores the value only. Code that checks ENABLE_SQL_REWRITE sees the change on its next read.
     */
    static void enableSQLRewrite(String value) {
        ENABLE_SQL_REWRITE.setOverride(value);
    }

    /**
     * Stores the new timeout before Master.updateTimeOutChecker runs, so the checker is refreshed
     * after the value is replaced.
     */
    static void updateTimeOut(String value) {
        SELECT_TIMEOUT.setOverride(value);
        Master.updateTimeOutChecker();
    }

    /**
     * Stores the interval, then restarts the heartbeat.
     */
    static void updateHeartBeat(String v) {
        HEARTBEAT.setOverride(v);
        HeartBeat.getInstance().restart();
    }

    static void updateMonitor(String v) {
        MONITOR.setOverride(v);
        Monitor.getInstance().restart();
    }
}
