/*
 * Serves query-monitoring data to a web UI: per-day query lists, the current "last" list and its
 * history, streamed as JSON, plus kill, purge, count and zipped download actions. getQueryList and
 * getHistoryList merge the entries of several QueryList objects into one new list and drop other
 * users' entries when the caller lacks the monitor-queries privilege or is a limited user. The
 * public endpoints filter, merge or slice those lists and pass them to sendQueries, which writes
 * one object through sendQuery and its index and external-information helpers. Most endpoints
 * return an error string while the cluster restarts; otherwise they write JSON straight to the
 * response and return an empty string.
 */
package io.lornelix.monitor.services;

import com.google.common.annotations.VisibleForTesting;

import io.lornelix.Field;
import io.lornelix.KillQueryManager;
import io.lornelix.Table;
import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.admin.privilege.PrivilegeNames;
import io.lornelix.collection.Constants;
import io.lornelix.conf.ConfWebOptions;
import io.lornelix.file.IO;
import io.lornelix.monitor.Web;
import io.lornelix.monitor.WebRoutePrivilege;
import io.lornelix.monitor.WebUtils;
import io.lornelix.server.Cluster;
import io.lornelix.server.events.QueryExternalInformation;
import io.lornelix.server.events.QueryIndexInformation;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.events.QueryList;
import io.lornelix.tree.SQL;
import io.lornelix.util.TimestampParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import javax.json.Json;
import javax.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.roaringbitmap.RoaringBitmap;

import spark.Response;

public class QueriesService {

    private static final Logger LOGGER = LogManager.getLogger(QueriesService.class);

    private static final String[] HEADERS = {"operation", "statement", "submit", "finish", "duration",
            "time", "error", "table", "id", "kill", "reloaded", "result", "user", "ip", "running", "index",
            "hit_in", "hit_out", "hit_none", "cached", "delegated", "external_table_name", "external_error",
            "external_nb_rows_fetched", "load_current_size", "load_total_size", "load_inserts", "load_errors",
            "query_evictions", "request_evictions", "max_worker_memory", "request_master_memory", "read_lines_from_buckets",
            "disk_usage"};


    /**
     * Flattens every QueryList returned for the date key, either a formatted day or "last", into a
     * fresh ArrayList, so callers can remove from it or take a subList without changing the stored
     * lists.
     */
    @VisibleForTesting
    public List<QueryInfo> getQueryList(String user, String date) {
        List<QueryInfo> all = new ArrayList<>();
        Collection<QueryList> queries = QueryList.getQueries(date);
        queries.stream().forEach(list -> all.addAll(list.getList()));
        // A limited user is always narrowed to their own queries, even if granted the privilege;
        // when auth is off, canShowAllQueries is true and only the limited-user test can filter.
        if (!canShowAllQueries(user) || WebUtils.isLimitedUser(user)) {
            // The user match ignores case, so an entry recorded for "Alice" is kept for the caller
            // "alice".
            all.removeIf(info -> !info.getUser().equalsIgnoreCase(user));
        }
        return all;
    }

    /**
     * Same merge and user filter as getQueryList, but over the history of the current lists rather
     * than a dated list.
     */
    public List<QueryInfo> getHistoryList(String user) {
        List<QueryInfo> all = new ArrayList<>();
        Collection<QueryList> queries = QueryList.getCurrents();
        queries.stream().forEach(list -> all.addAll(list.getHistory()));
        if (!canShowAllQueries(user) || WebUtils.isLimitedUser(user)) {
            all.removeIf(info -> !info.getUser().equalsIgnoreCase(user));
        }
        return all;
    }

    public String getQueriesBetween(String user, Response res, String startTime, String endTime) {
        if (Cluster.getInstance().getStatus().isRestarting()) {
            return WebUtils.generateError("Cluster is initializing, please wait a moment...");
        }
        if (!NumberUtils.isParsable(startTime)) {
            return WebUtils.generateError("Parameter start_time isn't a number");
        }
        if (!NumberUtils.isParsable(endTime)) {
            return WebUtils.generateError("Parameter end_time isn't a number");
        }
        // Both bounds are epoch milliseconds; they are turned into local date-times in
        // DEFAULT_ZONE only to find which calendar days to read.
        LocalDateTime start = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(startTime)), Constants.DEFAULT_ZONE);
        long startTimestamp = Long.parseLong(startTime);
        long endTimestamp = Long.parseLong(endTime);
        LocalDateTime end = LocalDateTime.ofInstant(Instant.ofEpochMilli(endTimestamp), Constants.DEFAULT_ZONE);
        long nbDays = ChronoUnit.DAYS.between(start.toLocalDate(), end.toLocalDate());
        // Equal start and end times pass this check; nbDays is then 0 and a single day is read.
        if (start.isAfter(end) || nbDays < 0) {
            // nbDays counts calendar days, e.g. 22:00 on day 1 to 10:00 on day 3 gives 2, so the
            // dated lists of days 1 to 3 are read in the loop below, except today's: its queries
            // come from the "last" list, which today's dated list repeats.
            return WebUtils.generateError("Start time should be before the end time.");
        }
        try (OutputStream os = WebUtils.getOutputStream(res);
             JsonGenerator json = WebUtils.buildJsonGenerator(os)) {
            List<QueryInfo> infos = new ArrayList<>();
            // The bound is inclusive, so both the start day and the end day are read.
            for (int i = 0; i <= nbDays; i++) {
                String day = TimestampParser.DATE_FMT.format(start.plusDays(i));
                if (day.equals(QueryList.computeFileName())) {
                    continue;
                }
                List<QueryInfo> list = getQueryList(user, day);
                infos.addAll(list);
            }
            // The "last" list is added even when the range lies wholly in the past; the time
            // filter below drops whatever falls outside.
            infos.addAll(getQueryList(user, "last"));
            // Whole days were loaded, so this removes entries outside the exact start and end
            // times.
            infos.removeIf(info -> !info.isBetween(startTimestamp, endTimestamp));
            sendQueries(infos, json, user);
        } catch (NumberFormatException | IOException ex) {
            return WebUtils.generateError(ex);
        }
        return "";
    }

    /**
     * Limited users get the same "{}" reply as a real purge, but nothing is deleted.
     */
    public Object purgeToday(String user) {
        if (WebUtils.isLimitedUser(user)) {
            return "{}";
        }
        // Removes today's history file first, then empties the in-memory current list.
        QueryList.getCurrent().deleteHistoryFile(LocalDateTime.now());
        QueryList.getCurrent().clear();
        return "{}";
    }

    /**
     * A non-numeric id returns an error; otherwise the kill is handed to KillQueryManager with the
     * caller and a fixed reason, and "{}" is returned whatever that call does.
     */
    public Object killQuery(String sId, String user) {
        int id;
        try {
            id = Integer.parseInt(sId);
        } catch (NumberFormatException nfe) {
            return WebUtils.generateError(nfe);
        }
        KillQueryManager.kill(id, user, "User action");
        return "{}";
    }

    public String getLastQueries(String user, Response res, String time) {
        if (Cluster.getInstance().getStatus().isRestarting()) {
            return WebUtils.generateError("Cluster is initializing, please wait a moment...");
        }
        try (OutputStream os = WebUtils.getOutputStream(res); JsonGenerator json = WebUtils.buildJsonGenerator(os)) {
            // Parsed inside the try so that a bad time value reaches the NumberFormatException
            // handler and becomes an error reply.
            long t = Long.parseLong(time);
            // Running queries are kept whatever their end time; finished ones only if they ended
            // after t. For t = 1000, a query that ended at 900 is dropped and one that ended at
            // 1200 is kept.
            Stream<QueryInfo> queryStream = getQueryList(user, "last")
                    .stream()
                    .filter(info -> info.isRunning() || info.getEndTime() > t);
            Stream<QueryInfo> historyStream = getHistoryList(user).stream().filter(info -> info.getEndTime() > t);
            // distinct removes entries present in both the "last" list and the history, using
            // QueryInfo equality, and the result is ordered by start time.
            List<QueryInfo> queries = Stream.concat(queryStream, historyStream).distinct()
                    .sorted(Comparator.comparingLong(QueryInfo::getStartTime))
                    .collect(Collectors.toList());
            sendQueries(queries, json, user);
        } catch (NumberFormatException | IOException ex) {
            return WebUtils.generateError(ex);
        }
        return "";
    }

    /**
     * Returns the slice of the "last" list from index start up to, but not including, end.
     */
    public String getLastQueries(String user, Response res, String paramStart, String paramEnd) {
        if (Cluster.getInstance().getStatus().isRestarting()) {
            return WebUtils.generateError("Cluster is initializing, please wait a moment...");
        }
        int start;
        int end;
        try {
            start = Integer.parseInt(paramStart);
            end = Integer.parseInt(paramEnd);
        } catch (NumberFormatException nfe) {
            return WebUtils.generateError(nfe);
        }
        List<QueryInfo> allQueries = getQueryList(user, "last");
        // For a list of 10 entries, start 0 and end 10 send all of them, start 4 and end 4 send
        // empty arrays, and end 11 or start 5 with end 3 is rejected.
        if (start < 0 || start > allQueries.size() || end < 0 || end > allQueries.size() || start > end) {
            return WebUtils.generateError("Parameters are out of range");
        }

        try (OutputStream os = WebUtils.getOutputStream(res); JsonGenerator json = WebUtils.buildJsonGenerator(os)) {
            List<QueryInfo> list = allQueries.subList(start, end);
            sendQueries(list, json, user);
        } catch (NumberFormatException | IOException ex) {
            return WebUtils.generateError(ex);
        }
        return "";
    }

    /**
     * The date is passed unchanged to QueryList.getQueries; any exception while reading or writing
     * becomes an error reply.
     */
    public String getQueries(String user, Response res, String date) {
        if (Cluster.getInstance().getStatus().isRestarting()) {
            return WebUtils.generateError("Cluster is initializing, please wait a moment...");
        }
        try (OutputStream os = WebUtils.getOutputStream(res);
             JsonGenerator json = WebUtils.buildJsonGenerator(os);) {
            List<QueryInfo> list = getQueryList(user, date);
            sendQueries(list, json, user);
        } catch (Exception ex) {
            return WebUtils.generateError(ex);
        }
        return "";
    }

    public Object getDownload(String user, String fromDate, String toDate, Response resp) throws IOException {
        if (Cluster.getInstance().getStatus().isRestarting()) {
            return WebUtils.generateError("Cluster is initializing, please wait a moment...");
        }
        // Created before the dates are parsed, so the finally block deletes it even when parsing
        // or zipping fails.
        File historyFile = File.createTempFile("history", ".zip");
        try {
            LocalDate dStart = LocalDate.parse(fromDate, DiagnosticService.DFMT);
            LocalDate dEnd = LocalDate.parse(toDate);
            LOGGER.info("Downloading queries from " + fromDate + " to " + toDate);
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(historyFile))) {
                // One addHistory call per day, from the start day through the end day inclusive.
                while (!dStart.isAfter(dEnd)) {
                    addHistory(dStart, out);
                    dStart = dStart.plusDays(1L);
                }
            } catch (Exception ex) {
                // Returning here happens before any header is set, so the client receives error
                // text rather than a partial attachment.
                return WebUtils.generateError(ex);
            }
            // Headers are set only after the whole archive has been written to the temporary file.
            resp.raw().setContentType("application/octet-stream");
            resp.raw().setHeader("Content-Disposition", "attachment; filename=history_" + fromDate + "_" + toDate + ".zip");
            try (OutputStream outputStream = new BufferedOutputStream(resp.raw().getOutputStream())) {
                try (BufferedInputStream bufferedInputStream = new BufferedInputStream((new FileInputStream(historyFile)))) {
                    byte[] buffer = new byte[1024];
                    int len;
                    // Copies the archive in chunks of up to 1024 bytes until read signals end of
                    // stream.
                    while ((len = bufferedInputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, len);
                    }
                }
            }
        } finally {
            // The temporary archive is removed when the method ends, whether or not the copy completed.
            historyFile.delete();
        }
        return "";
    }

    /**
     * A null date selects the "last" list instead of a dated one.
     */
    private static void addHistory(LocalDate date, ZipOutputStream out) throws IOException {
        String d = (date != null) ? DiagnosticService.DFMT.format(date) : "last";
        QueryList ql = new QueryList(d);
        // The history is flushed before the export path is tested, and days without an export file
        // are only logged, so the archive can hold fewer entries than days, or none.
        ql.flushHistory(false);
        if (IO.fileExists(ql.getExportPath())) {
            LOGGER.info("Adding queries at " + ql.getExportPath());
            DiagnosticService.addToZip(ql.getExportFileName(), ql.getExportPath(), out);
        } else {
            LOGGER.info("No queries at " + ql.getExportPath());
        }
    }

    /**
     * Makes two passes over the same list: finished queries go to "reqs" and running ones to
     * "runnings", each keeping the input order.
     */
    private void sendQueries(List<QueryInfo> qlist, JsonGenerator js, String user) throws IOException {
        js.writeStartObject();
        js.writeStartArray("reqs");
        long last = 0;
        for (QueryInfo req : qlist) {
            if (req.isRunning()) {
                continue;
            }
            // last ends as the largest end time across both arrays, or 0 for an empty list;
            // finished end times 5 and 9 with a running end time of 0 give 9.
            last = (req.getEndTime() > last) ? req.getEndTime() : last;

            sendQuery(req, js, user);
        }
        js.writeEnd();

        // running
        js.writeStartArray("runnings");
        for (QueryInfo req : qlist) {
            if (!req.isRunning()) {
                continue;
            }
            last = (req.getEndTime() > last) ? req.getEndTime() : last;
            sendQuery(req, js, user);
        }
        js.writeEnd();

        js.write("last", last);

        js.writeEnd();
    }

    /**
     * Writes one query object; free-text values go through complexString, and the operation name
     * is omitted when the operation is null.
     */
    private void sendQuery(QueryInfo req, JsonGenerator js, String user) throws IOException {
        js.writeStartObject();
        js.write("sql", complexString(req.getStatement()));
        if (req.getOperation() != null) {
            js.write("operation", req.getOperation().name());
        }
        js.write("submit", req.getSubmittedTask());
        js.write("finished", req.getFinishedTask());
        js.write("perf", req.getDuration());
        js.write("date", req.getStartTime());
        js.write("error", complexString(req.getError()));
        js.write("warning", complexString(req.getWarning()));
        js.write("id", req.getUniqueId());
        js.write("killable", req.isKillable(user));
        js.write("killed", req.isKilled());
        js.write("load", req.isReloaded());
        js.write("nb", req.getNbResult());
        js.write("user", req.getUser());
        js.write("ip", req.getIp());
        js.write("run", req.isRunning());
        js.write("pending", req.isPending());
        js.write("pending_duration", req.getPendingDuration());
        js.write("initialization_duration", req.getRequestInitializationDuration());
        js.write("freezing", req.isFreezing());
        js.write("freeze_duration", req.getQueryFreeze());
        js.write("bigindex", req.isBigIndex());
        js.write("cached", req.isCached());
        js.write("delegated", req.isDelegated());
        js.write("elapsed", req.getElapsedTime());
        js.write("pending_start", req.getPendingQueueStartTime());
        js.write("pending_end", req.getPendingQueueEndTime());
        // The extra keys depend on the operation: LOAD, EXPORT, ADD_INDEX and SELECT or UNION each
        // add their own block, and other operations add none.
        if (req.getOperation() == SQL.Operation.LOAD) {
            js.write("load_current_size", req.getLoadStatus().getLoadProgression());
            js.write("load_total_size", req.getLoadStatus().getTotalLoadProgression());
            js.write("load_inserts", req.getLoadStatus().getTotalInsert());
            js.write("load_errors", req.getLoadStatus().getTotalError());
        }
        if (req.getOperation() == SQL.Operation.EXPORT) {
            js.write("export_inserts", req.getLoadStatus().getTotalInsert());
            js.write("export_total_inserts", req.getLoadStatus().getTotalLoadProgression());
            js.write("export_errors", req.getLoadStatus().getTotalError());
        }
        if (req.getOperation() == SQL.Operation.ADD_INDEX) {
            // ADD_INDEX progress is written under the same load_current_size and load_total_size
            // keys that LOAD uses.
            js.write("load_current_size", req.getAddIndexStatus().getTotalInsert());
            js.write("load_total_size", req.getAddIndexStatus().getTotalLines());
        }
        if (req.getOperation() == SQL.Operation.SELECT || req.getOperation() == SQL.Operation.UNION) {
            js.write("request_evictions", req.getRequestEvictions());
            js.write("query_evictions", req.getQueryEvictions());
            js.write("max_worker_memory", req.getMaxWorkerMemory());
            js.write("request_master_memory", req.getMasterMemory());
            js.write("read_lines_from_buckets", req.getReadLinesFromBuckets());
            js.write("disk_usage", req.getDiskUsage());
            js.write("resultset_size", req.getResultSetSize());
            js.write("has_spill", req.hasSpill());
        }
        sendIndexInformations(req, js);
        sendExternalInformations(req, js);

        js.writeEnd();
    }

    /**
     * Always writes a "cols" array, left empty when the table name or its fields are missing.
     */
    private void sendHit(String tableName, Field[] tableFields, RoaringBitmap hitDims, RoaringBitmap hitCols, JsonGenerator js) throws IOException {
        js.writeStartArray("cols");
        if (tableName != null && tableFields != null) {
            for (Field tableField : tableFields) {
                js.writeStartObject();
                Field fi = tableField;
                int hit = 0; // no hit
                // Dimension fields are looked up by dimension identifier in hitDims, other fields
                // by columnId in hitCols; a null bitmap counts as no hit.
                if (fi.isDim && hitDims != null && hitDims.contains(fi.getDimIdentifier())) {
                    hit = 1; // col key
                } else if (!fi.isDim && hitCols != null && hitCols.contains(fi.columnId)) {
                    hit = 2; // col not key
                }
                // Expression fields are labelled by their lower-cased calcSource text rather than
                // by their name.
                js.write("name", notNull(fi.isExpression() ? fi.calcSource.toLowerCase() : fi.name));
                js.write("hit", hit);
                js.writeEnd();
            }
        }
        js.writeEnd();
    }

    private void sendHit(QueryIndexInformation info, JsonGenerator js) throws IOException {
        sendHit(info.getTableName(), info.getTableFields(), info.getHitDims(), info.getHitCols(), js);
    }

    /**
     * Writes an "external" object only for delegated queries that carry external information; null
     * table and dialect become empty strings.
     */
    private void sendExternalInformations(QueryInfo req, JsonGenerator js) {
        QueryExternalInformation info = req.getExternal();
        if (info == null || !req.isDelegated()) {
            return;
        }

        js.writeStartObject("external");
        js.write("table", info.getJdbcTableName() == null ? "" : info.getJdbcTableName());
        js.write("dialect", info.getDialect() == null ? "" : info.getDialect());
        js.write("duration", info.getDuration());
        js.write("query_execution_duration", info.getQueryExecutionDuration());
        js.write("nb_external_rows", info.getNbRowsFetched());
        js.write("error", complexString(info.getError()));
        js.writeEnd();
    }

    private void sendIndexInformations(QueryInfo req, JsonGenerator js) throws IOException {
        QueryIndexInformation info = req.getInformation();
        List<QueryIndexInformation> subinfos = req.getSubInformations();

        // The array is always present, possibly empty; the main entry needs a table name, and each
        // sub-entry is still filtered by sendIndexInformation.
        js.writeStartArray("indexInformations");
        if (info != null && info.getTableName() != null) {
            sendIndexInformation(info, js);
        }
        if (subinfos != null) {
            for (QueryIndexInformation subinfo : subinfos) {
                sendIndexInformation(subinfo, js);
            }
        }
        js.writeEnd();
    }

    @VisibleForTesting
    public void sendIndexInformation(QueryIndexInformation info, JsonGenerator js) throws IOException {
        Table table = info.getTable();
        if ((table != null && table.isSubQuery()) || StringUtils.isEmpty(info.getTableName())) {
            return;
        }
        js.writeStartObject();
        js.write("tableName", info.getTableName());
        js.write("computedJoins", info.getComputedJoins());
        sendHit(info, js);
        js.writeEnd();
    }

    /**
     * Maps null to an empty string; other values are converted with toString.
     */
    static String notNull(Object val) {
        return (val == null) ? "" : val.toString();
    }

    /**
     * Null gives an empty string; otherwise carriage returns are removed, newlines and tabs become
     * spaces, and each backslash is doubled. For example, a\r\nb\c becomes a b\\c.
     */
    public static String complexString(Object s) {
        return (s == null) ? "" : s.toString()
                .replace("\r", "")
                .replaceAll("[\\n\\t]", " ")
                .replace("\\", "\\\\");
    }

    /**
     * Builds a small JSON object in memory rather than streaming to the response; the count uses
     * the same user filter as getQueryList.
     */
    public String getLastQueriesCount(String user) {
        if (Cluster.getInstance().getStatus().isRestarting()) {
            return WebUtils.generateError("Cluster is initializing, please wait a moment...");
        }

        StringWriter sw = new StringWriter();
        try (JsonGenerator builder = Json.createGenerator(sw)) {
            builder.writeStartObject();
            builder.write("count", getQueryList(user,"last").size());
            builder.writeEnd();
        } catch (Exception exc) {
            return WebUtils.generateError(exc);
        }
        sw.flush();
        return sw.getBuffer().toString();
    }

    private boolean canShowAllQueries(String user) {
        // Privileges are checked only when web auth is on and the UI_RIGHTS option is enabled; in
        // every other case all queries may be shown.
        if (Web.get().authIsOn() && ConfWebOptions.UI_RIGHTS.getBoolean()) {
            return PrivilegeEntryPoint.isGranted(user, PrivilegeNames.getByName(WebRoutePrivilege.MONITOR_QUERIES.name()));
        }
        return true;
    }

}
