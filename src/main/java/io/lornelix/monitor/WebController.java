/*
 * Binds each monitor HTTP endpoint to a service call through Spark's static routing API. register
 * takes every path pattern from the WebRoute enum. Each handler lambda reads path or query
 * parameters from the Spark request and adds the values of currentUserOrOverride and currentIP
 * where the service takes them. Whatever the service returns becomes the response body. The
 * services are held in static fields, so one instance of each serves every request. The index
 * write routes and the diagnostic download also receive the result of authIsOn from the Web object
 * given to register.
 */
package io.lornelix.monitor;

import io.lornelix.monitor.services.AdminService;
import io.lornelix.monitor.services.AnalyzeService;
import io.lornelix.monitor.services.AuthService;
import io.lornelix.monitor.services.BulkIndexesService;
import io.lornelix.monitor.services.DiagnosticService;
import io.lornelix.monitor.services.DictionariesService;
import io.lornelix.monitor.services.EventsService;
import io.lornelix.monitor.services.ExternalTableService;
import io.lornelix.monitor.services.IndexesService;
import io.lornelix.monitor.services.LoadAssistantService;
import io.lornelix.monitor.services.LogsService;
import io.lornelix.monitor.services.MemoryService;
import io.lornelix.monitor.services.MetadataService;
import io.lornelix.monitor.services.NodesService;
import io.lornelix.monitor.services.NotificationService;
import io.lornelix.monitor.services.OverviewService;
import io.lornelix.monitor.services.QueriesService;
import io.lornelix.monitor.services.data.DataService;
import io.lornelix.monitor.services.memory.AggregatedMemoryService;

import spark.Spark;

import static io.lornelix.monitor.WebRoute.*;
import static io.lornelix.monitor.WebUtils.currentIP;
import static io.lornelix.monitor.WebUtils.currentUserOrOverride;

public class WebController {

    /**
     * Each service is built once, when WebController is initialized. Spark handles requests on a
     * pool of threads, so these shared instances can be called concurrently by several requests.
     */
    private static final AdminService admin = new AdminService();
    private static final AnalyzeService analyzes = new AnalyzeService();
    private static final AuthService auth = new AuthService();
    private static final DiagnosticService diag = new DiagnosticService();
    private static final DictionariesService dico = new DictionariesService();
    private static final EventsService events = new EventsService();
    private static final IndexesService indexes = new IndexesService();
    private static final BulkIndexesService bulk = new BulkIndexesService();
    private static final LogsService logs = new LogsService();
    private static final MemoryService memory = new MemoryService();
    private static final MetadataService metadata = new MetadataService();
    private static final OverviewService overview = new OverviewService();
    private static final QueriesService queries = new QueriesService();
    private static final NotificationService notifications = new NotificationService();
    private static final ExternalTableService externalTable = new ExternalTableService();
    private static final LoadAssistantService LOAD_ASSISTANT = new LoadAssistantService();
    private static final NodesService NODES_SERVICE = new NodesService();
    private static final AggregatedMemoryService AGGREGATED_MEMORY_SERVICE = new AggregatedMemoryService();
    private static final DataService DATA_SERVICE = new DataService();

    /**
     * Spark starts its embedded server when the first route is mapped, so server settings such as
     * the port must be applied before this method runs. The web argument is captured by the
     * lambdas below, and authIsOn is called on each request rather than once here.
     */
    public static void register(Web web) {

        // Index analyzer
        Spark.get(ANALYZE.route(), (req, res) ->
                analyzes.getAnalyse(req, currentUserOrOverride(req), currentIP(req)));
        // Unlike the analysis route above, the default-parameters route uses nothing from the
        // request, so it is not tied to a user or an address.
        Spark.get(ANALYZE_DEFAULT.route(), (req, res) ->
                analyzes.getAnalyzerDefaultParameters());

        // Events monitoring
        Spark.get(EVENTS.route(), (req, res) ->
                events.getEvents(currentUserOrOverride(req), res, null));
        // Path parameters are read under the same ':name' spelling used in the WebRoute pattern; a
        // name that differs from the pattern yields no value.
        Spark.get(EVENTS_LAST_SINCE.route(), (req, res) ->
                events.getLastEvents(currentUserOrOverride(req), res, req.params(":time")));
        // getEvents serves both /get/events, where it receives null, and this route, where it
        // receives the single :date segment instead.
        Spark.get(EVENTS_DATE.route(), (req, res) ->
                events.getEvents(currentUserOrOverride(req), res, req.params(":date")));
        // This pattern has two segments after /get/events and EVENTS_DATE has one, so Spark sends
        // each request to exactly one of them whatever the registration order.
        Spark.get(EVENTS_BETWEEN.route(), (req, res) ->
                events.getEventsBetween(currentUserOrOverride(req), res, req.params(":start"), req.params(":end")));

        // Tables
        Spark.get(TABLES_OVERVIEW.route(), (req, res) ->
                overview.getTableOverview(req.params(":table"), currentUserOrOverride(req), currentIP(req)));
        Spark.get(CARDINALITIES_OVERVIEW.route(), (req, res) ->
                overview.getTableCardinalities(req.params(":table"), currentUserOrOverride(req)));
        // Truncation is mapped to PUT and dropping to DELETE. Spark matches the HTTP method as
        // well as the path, so a GET on these paths reaches neither handler.
        Spark.put(TRUNCATE_TABLE_OVERVIEW.route(), (req, res) ->
                overview.truncateTable(req.params(":table"), currentUserOrOverride(req), currentIP(req)));
        Spark.delete(DROP_TABLE_OVERVIEW.route(), (req, res) ->
                overview.dropTable(req.params(":table"), currentUserOrOverride(req), currentIP(req)));

        // Metadata
        Spark.get(VERSION.route(), (req, res) -> metadata.getVersion());
        // STATUS here and NODES_STATUS further down both call NODES_SERVICE.getStatus, so /status
        // and /get/nodes/status return the same result. Only NODES_STATUS is listed in
        // WebRoutePrivilege, under MONITOR_LOG and MONITOR_ADMIN.
        Spark.get(STATUS.route(), (req, res) -> NODES_SERVICE.getStatus());
        Spark.get(NODES.route(), (req, res) -> NODES_SERVICE.getNodes());
        Spark.get(COLUMNS.route(), (req, res) ->
                metadata.getColumns(req.params(":table")));
        Spark.get(TABLES_PRIVILEGES.route(), (req, res) ->
                metadata.getTablePrivileges(req.params(":table"), currentUserOrOverride(req)));
        Spark.get(DATES.route(), (req, res) -> metadata.getDates());
        Spark.get(SCHEMAS.route(), (req, res) -> metadata.getSchemas(currentUserOrOverride(req)));
        Spark.get(MONITOR_PRIVILEGES.route(), (req, res) -> metadata.getMonitorPrivileges(currentUserOrOverride(req)));
        Spark.get(PRIMARY.route(), (req, res) -> metadata.isPrimaryMaster());
        // Reloading configuration is bound to POST and appears in the MONITOR_ADMIN route list of
        // WebRoutePrivilege.
        Spark.post(CONFIGURATION_RELOAD.route(), (req, res) -> metadata.reloadConfiguration());

        // Dictionaries
        Spark.get(DICTIONARIES.route(), (req, res) ->
                dico.getDictionaries(currentUserOrOverride(req), currentIP(req)));

        // Memory
        Spark.get(MEMORY.route(), (req, res) ->
                memory.getMemory(currentUserOrOverride(req), currentIP(req)));

        // Aggregated Memory
        Spark.get(CLUSTER_MEMORY.route(), (req, res) ->
                AGGREGATED_MEMORY_SERVICE.getClusterMemory(currentIP(req)));
        // computeMemoryUsage and biggestTables also receive the Spark response, so they can act on
        // it beyond the returned body; biggestIndexes gets no response object.
        Spark.get(AGGREGATED_MEMORY.route(), (req, res) ->
                AGGREGATED_MEMORY_SERVICE.computeMemoryUsage(res, currentUserOrOverride(req), currentIP(req)));
        // The count query parameter is handed on as a raw string. When the URL has no count
        // parameter, queryParams returns null and the service receives null.
        Spark.get(MEMORY_BIGGEST_TABLES.route(), (req, res) ->
                AGGREGATED_MEMORY_SERVICE.biggestTables(res, currentUserOrOverride(req), currentIP(req), req.queryParams("count")));
        Spark.get(MEMORY_BIGGEST_INDEXES.route(), (req, res) ->
                AGGREGATED_MEMORY_SERVICE.biggestIndexes(currentUserOrOverride(req), currentIP(req), req.queryParams("count")));

        // Nodes
        Spark.get(NODES_STATUS.route(), (req, res) ->
                NODES_SERVICE.getStatus());

        // Administration
        Spark.post(LICENSE_ACTIVATE.route(), (req, res) ->
                admin.activateLicense(currentUserOrOverride(req), req));
        // The activation, expiration and initialization routes are the ones grouped under
        // MONITOR_ADMIN. activateLicense and initializeCluster receive the whole request and read
        // what they need from it.
        Spark.get(LICENSE_EXPIRATION.route(), (req, res) ->
                admin.getLicenseExpiration(currentUserOrOverride(req)));
        Spark.get(INITIALIZE.route(), (req, res) ->
                admin.initializeCluster(req, currentUserOrOverride(req)));

        // Indexes
        Spark.get(INDEXES.route(), (req, res) ->
                indexes.getIndexes(currentUserOrOverride(req)));
        // Each index write route passes web.authIsOn() to its service. Because the call sits
        // inside the lambda, it is evaluated per request.
        Spark.post(INDEX_CREATE.route(), (req, res) ->
                indexes.createIndex(req, currentUserOrOverride(req), currentIP(req), web.authIsOn()));
        Spark.post(INDEX_DROP.route(), (req, res) ->
                indexes.dropIndex(req, currentUserOrOverride(req), currentIP(req), web.authIsOn()));
        // The bulk and download variants go to BulkIndexesService instead of IndexesService and
        // receive the response as well.
        Spark.post(INDEX_BULK.route(), (req, res) ->
                bulk.bulkIndexes(req, res, currentUserOrOverride(req), currentIP(req), web.authIsOn()));
        Spark.post(INDEX_DOWNLOAD.route(), (req, res) ->
                bulk.downloadIndexes(req, res, currentUserOrOverride(req), currentIP(req), web.authIsOn()));
        Spark.post(INDEX_OPTIMIZE.route(), (req, res) ->
                indexes.optimize(req, currentUserOrOverride(req), currentIP(req), web.authIsOn()));
        // getOptimizeList receives null for the table on /get/optimize/index and the :table
        // segment on the variant below.
        Spark.get(INDEX_OPTIMIZE_LIST.route(), (req, res) ->
                indexes.getOptimizeList(currentUserOrOverride(req), null));
        Spark.get(INDEX_OPTIMIZE_LIST_TABLE.route(), (req, res) ->
                indexes.getOptimizeList(currentUserOrOverride(req), req.params(":table")));
        // defineOptimizer receives only the request and the table name; no user or address is
        // passed.
        Spark.post(INDEX_OPTIMIZE_DEFINE.route(), (req, res) ->
                indexes.defineOptimizer(req, req.params(":table")));


        // Queries
        Spark.get(QUERIES.route(), (req, res) ->
                queries.getQueries(currentUserOrOverride(req), res, null));
        Spark.get(QUERIES_PURGE.route(), (req, res) ->
                queries.purgeToday(currentUserOrOverride(req)));
        Spark.get(QUERIES_DATE.route(), (req, res) ->
                queries.getQueries(currentUserOrOverride(req), res, req.params(":date")));
        // /get/lastqueries/:time and /get/lastqueries/:start/:end both call overloads of
        // getLastQueries and differ by segment count. The bare /get/lastqueries goes to
        // getLastQueriesCount instead.
        Spark.get(QUERIES_LAST_SINCE.route(), (req, res) ->
                queries.getLastQueries(currentUserOrOverride(req), res, req.params(":time")));
        Spark.get(QUERIES_LAST_RANGE.route(), (req, res) ->
                queries.getLastQueries(currentUserOrOverride(req), res, req.params(":start"), req.params(":end")));
        Spark.get(QUERIES_LAST_COUNT.route(), (req, res) ->
                queries.getLastQueriesCount(currentUserOrOverride(req)));
        Spark.post(QUERIES_KILL.route(), (req, res) ->
                queries.killQuery(req.params("idx"), currentUserOrOverride(req)));
        // As with the events routes, :start/:end has two segments while QUERIES_DATE has one, so
        // the two never overlap.
        Spark.get(QUERIES_BETWEEN.route(), (req, res) ->
                queries.getQueriesBetween(currentUserOrOverride(req), res, req.params(":start"), req.params(":end")));

        // Notifications
        Spark.get(NOTIFICATIONS_ALL.route(), (req, res) ->
                notifications.getNotifications(currentUserOrOverride(req), res, null));
        // getNotifications receives null on /get/notifications and the :time segment here.
        // /get/notifications/since/:time has one more segment than /parameters and /refresh, so
        // those literal paths are never taken as a time.
        Spark.get(NOTIFICATIONS_SINCE.route(), (req, res) ->
                notifications.getNotifications(currentUserOrOverride(req), res, req.params(":time")));
        Spark.get(NOTIFICATIONS_PARAMETERS.route(), (req, res) ->
                notifications.getGlobalParameters(res));
        Spark.get(NOTIFICATIONS_REFRESH.route(), (req, res) ->
                notifications.refresh(currentUserOrOverride(req), res));

        // External tables
        Spark.post(SHOW_EXTERNAL_TABLES.route(), (req, res) ->
                externalTable.showTables(req, currentUserOrOverride(req)));
        Spark.post(GENERATE_JDBC_URL.route(), (req, res) ->
                externalTable.generateCreateTable(req));
        Spark.get(SUPPORTED_DBS.route(), (req, res) ->
                externalTable.supportedDatabases());

        // Download
        Spark.get(DOWNLOAD_HISTORY.route(), (req, res) ->
                queries.getDownload(currentUserOrOverride(req), req.params(":start"), req.params(":end"), res));
        // Both download handlers take the response along with the :start and :end segments; only
        // the diagnostic one also receives the auth flag.
        Spark.get(DOWNLOAD_DIAG.route(), (req, res) ->
                diag.getDownload(req.params(":start"), req.params(":end"), currentUserOrOverride(req), res, web.authIsOn()));

        // Logs
        Spark.get(LOGS_FILES.route(), (req, res) ->
                logs.getLogFiles(currentUserOrOverride(req)));
        // The :file segment is passed as matched, together with the response object the download
        // is written to.
        Spark.get(DOWNLOAD_LOGS.route(), (req, res) ->
                logs.getDownload(currentUserOrOverride(req), req.params(":file"), res));
        // Parameter order to getRemoteLogs follows the pattern /get/remote/:log/:node: log name
        // first, then node.
        Spark.get(LOGS_REMOTE.route(), (req, res) ->
                logs.getRemoteLogs(currentUserOrOverride(req), req.params(":log"), req.params(":node"), res));
        Spark.get(LOGS_PURGE.route(), (req, res) ->
                logs.purgeLogs(currentUserOrOverride(req)));

        // Auth
        Spark.get(LOGIN.route(), (req, res) ->
                auth.login());
        // login takes nothing from the request, while logout receives the request itself.
        Spark.get(LOGOUT.route(), (req, res) ->
                auth.logout(req));

        // Load assistant
        Spark.get(WebRoute.LOAD_SOURCES.route(), (req, res) ->
                LOAD_ASSISTANT.listSources(req));
        // Every load-assistant handler passes only the request, with no user or address.
        Spark.post(WebRoute.LOAD_LIST.route(), (req, res) ->
                LOAD_ASSISTANT.listPath(req));
        Spark.post(WebRoute.LOAD_COMMAND.route(), (req, res) ->
                LOAD_ASSISTANT.createCommand(req));
        // The table-data route further down is the only handler in this group that passes the user
        // and address, together with the :table segment and the response.
        Spark.post(WebRoute.LOAD_JDBC.route(), (req, res) ->
                LOAD_ASSISTANT.createLoadFromJDBC(req));

        // Data
        Spark.get(WebRoute.DATA_TABLE.route(), (req, res) ->
                DATA_SERVICE.selectTop100(res, currentUserOrOverride(req), currentIP(req), req.params(":table")));
    }

}
