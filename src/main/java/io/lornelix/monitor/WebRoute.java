/*
 * Enumerates the URL path pattern of each monitor endpoint. WebController passes route() to Spark
 * when mapping handlers, and WebRoutePrivilege groups some constants into privilege lists.
 * Segments starting with ':' are Spark named parameters: each matches exactly one path segment and
 * is read back under the same name.
 */
package io.lornelix.monitor;

/** Paths of the monitor's web routes */
public enum WebRoute {
    // Auth
    LOGIN ("/login"),
    LOGOUT ("/logout"),
    AUTH ("/auth"),

    // Metadata
    VERSION ("/get/version"),
    STATUS  ("/status"),
    DICTIONARIES ("/get/dictionaries"),
    NODES ("/get/nodes"),
    NODES_STATUS ("/get/nodes/status"),
    /**
     * The :table segment is read with req.params(":table") by the handler bound to this pattern.
     */
    COLUMNS ("/get/columns/:table"),
    TABLES_PRIVILEGES ("/tables/:table/privileges"),
    DESCRIPTORS ("/descriptors"),
    DATES ("/get/dates"),
    SCHEMAS ("/get/schemas"),

    // Memory
    MEMORY        ("/get/memory"),
    CLUSTER_MEMORY ("/get/cluster/memory"),
    AGGREGATED_MEMORY ("/get/aggregatedmemory"),
    MEMORY_BIGGEST_TABLES ("/get/memory/biggesttables"),
    MEMORY_BIGGEST_INDEXES  ("/get/memory/biggestindexes"),

    //Administration
    MONITOR_PRIVILEGES ("/monitor/privileges"),
    PRIMARY  ("/get/master"),
    CONFIGURATION_RELOAD ("/configuration/reload"),

    // Tables
    TABLES_OVERVIEW ("/tables/:table/overview"),
    CARDINALITIES_OVERVIEW ("/cardinalities/:table/overview"),
    TRUNCATE_TABLE_OVERVIEW ("/truncate/:table/overview"),
    DROP_TABLE_OVERVIEW ("/drop/:table/overview"),

    // Log files
    LOGS_REMOTE ("/get/remote/:log/:node"),
    LOGS_PURGE ("/purge/logs"),
    LOGS_FILES ("/get/logFiles"),

    // Analyzer
    ANALYZE ("/get/analyse"),
    ANALYZE_DEFAULT ("/get/analyze/default"),
    ANALYZE_SCHEDULES ("/get/analyze/schedules"),
    ANALYZE_SCHEDULE ("/get/analyze/schedule/:table"),
    ANALYZE_SCHEDULE_CREATE ("/create/analyze/schedule/:table"),
    ANALYZE_SCHEDULE_DROP ("/drop/analyze/schedule/:table"),
    // Events
    EVENTS ("/get/events"),
    EVENTS_DATE ("/get/events/:date"),
    EVENTS_LAST_SINCE ("/get/lastevents/:time"),
    /**
     * EVENTS_DATE has one segment after /get/events and this pattern has two, so a request with a
     * single segment there is taken as a date and one with two segments as a range.
     */
    EVENTS_BETWEEN ("/get/events/:start/:end"),

    // Queries
    QUERIES ("/get/queries"),
    QUERIES_DATE ("/get/queries/:date"),
    QUERIES_LAST_SINCE ("/get/lastqueries/:time"),
    QUERIES_LAST_RANGE ("/get/lastqueries/:start/:end"),
    /**
     * Has no segment after /get/lastqueries, so it is distinct from the :time and :start/:end
     * patterns above.
     */
    QUERIES_LAST_COUNT ("/get/lastqueries"),
    QUERIES_PURGE ("/purge/queries"),
    QUERIES_KILL ("/kill/query/:idx"),
    QUERIES_BETWEEN ("/get/queries/:start/:end"),

    // Notifications
    NOTIFICATIONS_ALL ("/get/notifications"),
    NOTIFICATIONS_PARAMETERS ("/get/notifications/parameters"),
    NOTIFICATIONS_REFRESH ("/get/notifications/refresh"),
    /**
     * The literal "since" segment keeps this pattern from overlapping /parameters and /refresh,
     * which also sit under /get/notifications.
     */
    NOTIFICATIONS_SINCE ("/get/notifications/since/:time"),

    // Exports
    DOWNLOAD_DIAG ("/download/xray/:start/:end"),
    DOWNLOAD_LOGS ("/download/logs/:file"),
    DOWNLOAD_HISTORY ("/download/history/:start/:end"),

    // Administration
    LICENSE_ACTIVATE ("/activate/license"),
    LICENSE_EXPIRATION ("/license/expiration"),
    INITIALIZE ("/admin/initialize"),

    // External tables
    SHOW_EXTERNAL_TABLES ("/external/show"),
    GENERATE_JDBC_URL ("/external/url"),
    SUPPORTED_DBS ("/external/dbs"),

    // Indexes
    INDEXES ("/get/indexes"),
    INDEX_CREATE ("/create/index"),
    INDEX_DROP ("/drop/index"),
    INDEX_BULK ("/indexes/bulk"),
    INDEX_DOWNLOAD("/indexes/download"),
    INDEX_OPTIMIZE ("/optimize/index"),
    INDEX_OPTIMIZE_DEFINE("/define/optimize/:table"),
    INDEX_OPTIMIZE_LIST ("/get/optimize/index"),
    INDEX_OPTIMIZE_LIST_TABLE ("/get/optimize/index/:table"),
    INDEX_OPTIMIZE_STATUS ("/get/optimize/status/:table"),

    // Load commands
    LOAD_SOURCES ("/load/sources"),
    LOAD_LIST ("/load/list"),
    LOAD_COMMAND ("/load/command"),
    LOAD_JDBC ("/load/jdbc"),

    // Data
    DATA_TABLE ("/get/data/table/:table");


    /**
     * Set once by the constructor from the string given with each constant.
     */
    private final String route;
    WebRoute (String route) { this.route = route; }
    public String route() { return route; }
    /**
     * toString returns the pattern instead of the constant name, so concatenating or logging
     * VERSION yields "/get/version".
     */
    @Override public String toString() { return route(); }
}
