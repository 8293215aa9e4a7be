/*
 * Tracks one query's progress and statistics as a journal event. Its scalar state lives in a
 * concurrent map of string values keyed by QueryProperty, while richer state (index, sub-index,
 * external, load and add-index status) is held in separate fields. Scalar setters go through
 * updateQueryProperty, which stores the value and, only when it really changed, either sends it at
 * once through the shared QueryChangeHandler or records the property name for a batch that
 * publishEvents flushes. Publication stays off until bufferizeEvents enables it, and clean drops
 * the buffer. start, the pending-queue methods, kill and stop adjust timing properties, while save
 * and load write and read one line per top-level query in a fixed column order, which export
 * mirrors for CSV.
 */
package io.lornelix.server.events;

import au.com.bytecode.opencsv.CSVWriter;

import com.google.common.collect.ImmutableSet;

import io.lornelix.Field;
import io.lornelix.KillQueryManager;
import io.lornelix.KillQueryStatus;
import io.lornelix.Table;
import io.lornelix.file.IO;
import io.lornelix.server.Request;
import io.lornelix.server.load.FileLoadStatus;
import io.lornelix.server.net.message.AddIndexFeedback;
import io.lornelix.server.operation.kill_query.KillQueryMasterOperation;
import io.lornelix.server.operation.query_property.UpdateQueryPropertyMasterOperation;
import io.lornelix.tree.SQL;
import io.lornelix.util.TimestampParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.roaringbitmap.RoaringBitmap;

public class QueryInfo extends JournalEvent {
    public static final QueryProperty[] QUERY_PROPERTY_VALUES = QueryProperty.values();

    /**
     * Kind of a sub-event; export prints this name instead of the main operation whenever the sub
     * id is positive.
     */
    public static enum SubQueryOperation {
        SUB_JOIN,
        SUB_SELECT
    }

    /**
     * Column titles for export. export fills a line of exactly this length by position, so a
     * column added here needs an assignment at the same index in export, or the slot stays null or
     * the writes overrun the array.
     */
    public static final String[] HEADERS = {
            "OPERATION",
            "STATEMENT",
            "SUBMIT",
            "FINISH",
            "DURATION",
            "TIME",
            "ERROR",
            "TABLE",
            "IDENTIFIER",
            "KILL",
            "LOADED",
            "RESULT",
            "USER",
            "IP",
            "INDEX",
            "CACHED",
            "HYBRID",
            "DELEGATED",
            "EXTERNAL_TABLE_NAME",
            "EXTERNAL_ERROR",
            "EXTERNAL_DURATION",
            "EXTERNAL_NB_ROWS_FETCHED",
            "EXTERNAL_QUERY_EXECUTION_DURATION",
            "LOAD_TOTAL_SIZE",
            "LOAD_INSERTS",
            "LOAD_ERRORS",
            "MAX_WORKER_MEMORY",
            "MASTER_MEMORY",
            "READ_LINES_FROM_BUCKETS",
            "DISK_USAGE",
            "RESULT_SET_SIZE",
            "PENDING_TIME",
            "PARENT",
            "SUSPENDED",
            "BIG_INDEX",
            "REQUEST_INITIALIZATION_DURATION",
    };

    private static final Logger LOGGER = LogManager.getLogger(QueryInfo.class);

    /**
     * Shared handler used for every direct, unbuffered property change sent by this class.
     */
    private static final QueryChangeHandler QUERY_CHANGE_HANDLER = QueryChangeHandler.getInstance();

    /**
     * Operations a user may kill without force; forceKill bypasses only this membership check,
     * never the permission check.
     */
    private static final Set<SQL.Operation> KILLABLE = ImmutableSet.of(
            SQL.Operation.SELECT,
            SQL.Operation.UNION,
            SQL.Operation.LOAD,
            SQL.Operation.ADD_INDEX,
            SQL.Operation.EXPORT,
            SQL.Operation.IMPORT,
            SQL.Operation.APPLY_TOPOLOGY);

    /**
     * Single store for scalar state, kept as strings so one map can hold ints, longs, booleans and
     * names. Being a ConcurrentHashMap, it rejects null keys and values, which updateQueryProperty
     * filters out before storing.
     */
    private final Map<QueryProperty, String> properties = new ConcurrentHashMap<>();

    /**
     * Main index information; fetchAllIndexInformation fills it in place, setIndexInformation
     * replaces it, and save and load write and read it as a variable-length column group.
     */
    private QueryIndexInformation index;

    private List<QueryIndexInformation> subIndexes;

    private QueryExternalInformation external;

    private LoadStatus loadStatus = new LoadStatus();

    /**
     * Add-index progress; load replaces it with a read-only status built from the two saved
     * totals.
     */
    private AddIndexStatus addStatus = new DefaultAddIndexStatus();

    private boolean hidden;

    /**
     * While true, changed properties are only remembered in eventsToPublish, and publishEvents
     * sends them later as one batch.
     */
    private transient boolean bufferizeEvents;

    /**
     * Names of properties changed while buffering. Because it is a set, repeated changes of one
     * property give one entry, and the value sent is read at flush time, not at change time.
     * bufferizeEvents creates it lazily and clean drops it.
     */
    private transient Set<QueryProperty> eventsToPublish;

    /**
     * Gate for all publication through publishPropertyChange. It starts false and only
     * bufferizeEvents sets it, so an instance that never buffered, such as one built by load,
     * never publishes its changes.
     */
    private boolean publishable;

    private static final String TEMPORARY_NAME = "Temporary";
    /**
     * Set to true by load for instances rebuilt from a saved line.
     */
    private boolean history = false;

    /**
     * Creates empty index and external information and an empty sub-index list, so getters, export
     * and save can dereference them. RESULTS is preset to -1, so getNbResult reports -1 until a
     * count is set.
     */
    public QueryInfo() {
        super();
        index = new QueryIndexInformation();
        external = new QueryExternalInformation();
        subIndexes = new LinkedList<>();
        properties.put(QueryProperty.RESULTS, Integer.toString(-1));
    }

    public boolean isHistory() {
        return history;
    }

    public void setHistory(boolean isHistory) {
        this.history = isHistory;
    }

    // kill
    public boolean isKillable(String user) {
        // Unlike getKillableStatus, this has no force bypass and folds every refusal into false.
        return KILLABLE.contains(getOperation()) && !isKilled() &&
                Request.isAllowedToKill(getOperation(), user);
    }

    /**
     * Checks in a fixed order and reports the first failure: an unkillable operation (skipped when
     * forceKill), then missing permission, then an already killed query. For example, a forced
     * kill of an already killed query by a permitted user returns ALREADY_KILLED, not
     * NOT_KILLABLE.
     */
    private KillQueryStatus getKillableStatus(String user, boolean forceKill) {
        if (!forceKill && !KILLABLE.contains(getOperation())) {
            return KillQueryStatus.NOT_KILLABLE;
        }
        if (!Request.isAllowedToKill(getOperation(), user)) {
            return KillQueryStatus.NOT_ALLOWED;
        }
        return isKilled() ? KillQueryStatus.ALREADY_KILLED : KillQueryStatus.OK;
    }

    /**
     * Marks the query killed when the kill is reported from elsewhere, closing any open pending
     * interval first so that its time is counted in the pending duration.
     */
    public void notifyKill() {
        stopPendingStatus();
        setKilled(true);
    }

    public void kill(String user, String message, boolean forceKill) throws IOException {
        final KillQueryStatus kqs = getKillableStatus(user, forceKill);
        // Pending time is closed whatever the status, so even a refused kill ends the pending
        // interval.
        stopPendingStatus();
        switch (kqs) {
            case OK:
                LOGGER.info("Killing {} (force-kill = {})", getUniqueId(), forceKill);
                // For user "u1" and message "timeout" this reads "Query killed by user (u1) reason
                // (timeout)"; with both null it is just "Query killed".
                String errorMsg = "Query killed" +
                        (user == null ? "" : " by user (" + user + ")") +
                        (message == null ? "" : " reason (" + message + ")");

                KillQueryMasterOperation.execute(
                        new KillQueryManager.KillContext(
                                getUniqueId(),
                                KillQueryManager.KillReason.USER,
                                errorMsg));
                // The local KILLED flag is set only after execute returns; if execute throws
                // IOException, the query stays unmarked.
                setKilled(true);
                break;

            // Refusals are only logged, and no exception reaches the caller.
            default:
                String usrMsg = user == null ? "" : "user (" + user + ") ";
                LOGGER.info(usrMsg + "not allowed to kill request (" + getUniqueId() + ")  reason (" + kqs + ")");
                break;
        }

    }

    /**
     * Enables buffered publication, but only when QueryChangeHandler reports that syncing is
     * needed; otherwise the instance stays silent. A second call keeps the existing buffer.
     */
    public void bufferizeEvents() {
        if (!QueryChangeHandler.needSync()) {
            return;
        }
        publishable = true;
        if (eventsToPublish == null) {
            eventsToPublish = new HashSet<>();
        }
        bufferizeEvents = true;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Typed overloads convert to the stored string form, so a long 42 is stored as "42" and true
     * as "true".
     */
    private void updateQueryProperty(QueryProperty property, long value) {
        updateQueryProperty(property, Long.toString(value));
    }

    private void updateQueryProperty(QueryProperty property, int value) {
        updateQueryProperty(property, Integer.toString(value));
    }

    private void updateQueryProperty(QueryProperty property, boolean value) {
        updateQueryProperty(property, Boolean.toString(value));
    }

    /**
     * A null property or value is ignored silently. Otherwise the value is stored, and a change is
     * published only when it differs from the stored value, so repeating the same value sends
     * nothing.
     */
    public void updateQueryProperty(QueryProperty property, String value) {
        if (property != null && value != null) {
            if (updateProperty(property, value)) {
                publishPropertyChange(property, value);
            }
        }
    }

    /**
     * This is a no-op until bufferizeEvents has run. While buffering, only the property name is
     * kept; the value argument is discarded and re-read from the instance in publishEvents. After
     * clean, publishable stays true, so each change is sent individually.
     */
    private void publishPropertyChange(QueryProperty property, Object value) {
        if (!publishable) {
            return;
        }
        if (bufferizeEvents) {
            synchronized (eventsToPublish) {
                eventsToPublish.add(property);
            }
        } else {
            QUERY_CHANGE_HANDLER.sendQueryPropertyChange(this, property, value);
        }
    }

    /**
     * Replaces the external information with a fresh one for the table name and records the
     * change; unlike updateExternalExecution, it does not flush the buffer.
     */
    public QueryExternalInformation createExternalExecution(String jdbcName) {
        external = new QueryExternalInformation(jdbcName);
        publishPropertyChange(QueryProperty.EXTERNAL_INFORMATION, external);
        return external;
    }

    /**
     * Records the change and flushes at once, so the new external details leave with the batch.
     */
    public void updateExternalExecution(QueryExternalInformation external) {
        this.external = external;
        publishPropertyChange(QueryProperty.EXTERNAL_INFORMATION, external);
        publishEvents();
    }

    /**
     * Copies the feedback fields into a new QueryExternalInformation and delegates, so the earlier
     * external object is replaced, not updated in place.
     */
    public void updateExternalExecution(AddIndexFeedback.ExternalInfo info) {
        QueryExternalInformation external = new QueryExternalInformation(info.getJdbcTableName());
        external.setDialect(info.getDialect());
        external.setDuration(info.getDuration());
        external.setNbRowsFetched(info.getRowsFetchedCount());
        external.setQueryExecutionDuration(info.getQueryExecutionDuration());
        external.setError(info.getErrorMessage());
        updateExternalExecution(external);
    }

    /**
     * Returns null for a null or absent property; the typed getters pass that null on to the parse
     * helpers.
     */
    private String getProperty(QueryProperty property) {
        if (property != null && properties.containsKey(property)) {
            return properties.get(property);
        }
        return null;
    }

    private int getPropertyAsInt(QueryProperty property) {
        return parseInt(getProperty(property));
    }

    private boolean getPropertyAsBoolean(QueryProperty property) {
        return parseBoolean(getProperty(property));
    }

    private long getPropertyAsLong(QueryProperty property) {
        return parseLong(getProperty(property));
    }

    public QueryExternalInformation getExternal() {
        return external;
    }

    /**
     * Synchronized so two flushes cannot interleave. It builds one event per buffered property
     * from its current object and sends the list keyed by unique id and sub id. The buffer is not
     * cleared here, so each later flush resends every property buffered so far until clean
     * discards the buffer. Does nothing when buffering is off.
     */
    public synchronized void publishEvents() {
        if (bufferizeEvents && eventsToPublish != null) {
            ArrayList<QueryChangeEvent> lst = new ArrayList<>();
            // Locks the set while iterating, because publishPropertyChange adds to it under the
            // same monitor from other threads.
            synchronized (eventsToPublish) {
                for (QueryProperty prop : eventsToPublish) {
                    lst.add(new QueryChangeEvent(prop, getObjectFromProperty(prop)));
                }
            }
            UpdateQueryPropertyMasterOperation.execute(getUniqueId(), getSubId(), lst);
        }
    }

    /**
     * Structured properties are sent as their live objects. Every other property is sent as its
     * stored string, or null when it was never set.
     */
    private Object getObjectFromProperty(QueryProperty property) {
        switch (property) {
            case LOAD_STATUS:
                return loadStatus;
            case EXTERNAL_INFORMATION:
                return external;
            case ADD_INDEX_STATUS:
                return addStatus;
            case INDEX_INFORMATION:
                return index;
            case SUB_INDEX_INFORMATION:
                return subIndexes;
            default:
                return properties.get(property);
        }
    }

    /**
     * Sends index information straight through the change handler, bypassing both the publishable
     * gate and the buffer. The sub-index list is rebuilt only when the statement has root
     * sub-queries; otherwise the previous list is kept. One change event is sent per sub-query.
     */
    public void fetchAllIndexInformation(SQL sql) {
        index.fetchIndexInformation(sql);
        QUERY_CHANGE_HANDLER.sendQueryPropertyChange(this, QueryProperty.INDEX_INFORMATION, index);
        if (sql.getRootSubQueriesCount() > 0) {
            subIndexes = new LinkedList<>();
            for (SQL subQuery : sql.getRootSubQueries()) {
                QueryIndexInformation subInfo = new QueryIndexInformation();
                subInfo.fetchIndexInformation(subQuery);
                subIndexes.add(subInfo);
                QUERY_CHANGE_HANDLER.sendQueryPropertyChange(this, QueryProperty.SUB_INDEX_INFORMATION, subInfo);
            }
        }
    }

    public void calcHits(SQL sql) {
        fetchAllIndexInformation(sql);
    }

    public void setKilled(boolean killed) {
        updateQueryProperty(QueryProperty.KILLED, killed);
    }

    public QueryIndexInformation getInformation() {
        return index;
    }

    public List<QueryIndexInformation> getSubInformations() {
        return subIndexes;
    }

    public void setSchema(String schema) {
        updateQueryProperty(QueryProperty.SCHEMA, schema);
    }

    public String getSchema() {
        return getProperty(QueryProperty.SCHEMA);
    }

    public void setStatement(String statement) {
        updateQueryProperty(QueryProperty.STATEMENT, statement);
    }

    public String getStatement() {
        return getProperty(QueryProperty.STATEMENT);
    }

    public int getSubmittedTask() {
        return getPropertyAsInt(QueryProperty.SUBMITTED_TASK);
    }

    public int getFinishedTask() {
        return getPropertyAsInt(QueryProperty.FINISHED_TASK);
    }

    /**
     * Stores the table name and its temporary flag together; export shows temporary tables under
     * the fixed "Temporary" name instead of the stored one.
     */
    public void setTableName(String table, boolean isTemporary) {
        updateQueryProperty(QueryProperty.TABLE, table);
        updateQueryProperty(QueryProperty.TEMP_TABLE, isTemporary);
    }

    public String getIndexName() {
        return getInformation() == null ? null : getInformation().getTableName();
    }

    public boolean isTemporaryTable() {
        return getPropertyAsBoolean(QueryProperty.TEMP_TABLE);
    }

    /**
     * The virtual table name from index information, when present, takes precedence over the TABLE
     * property.
     */
    public String getTableName() {
        String tblName = (getInformation() == null ? null : getInformation().getVTableName());
        return tblName == null ? getProperty(QueryProperty.TABLE) : tblName;
    }

    /**
     * Joins table and index names with a dot, e.g. "sales.idx". With only an index name it returns
     * "idx", with only a table name "sales.", and with neither an empty string.
     */
    public String getFullIndexName() {
        StringBuilder builder = new StringBuilder();
        if (getTableName() != null) {
            builder.append(getTableName()).append(".");
        }
        if (getIndexName() != null) {
            builder.append(getIndexName());
        }
        return builder.toString();
    }

    /**
     * Unlike getIndexName, these delegations assume that index information is set.
     */
    public Table getIndexTable() {
        return getInformation().getTable();
    }

    public Field[] getTableFields() {
        return getInformation().getTableFields();
    }

    public Field[] getDimFields() {
        return getInformation().getDimFields();
    }

    public RoaringBitmap getHitDims() {
        return getInformation().getHitDims();
    }

    public RoaringBitmap getHitCols() {
        return getInformation().getHitCols();
    }

    public boolean isReloaded() {
        return getPropertyAsBoolean(QueryProperty.LOADED);
    }

    public int getNbResult() {
        return getPropertyAsInt(QueryProperty.RESULTS);
    }

    /**
     * Returns an empty string rather than null when unset, so export and save always receive text.
     */
    public String getUser() {
        String value = getProperty(QueryProperty.USER);
        return value == null ? "" : value;
    }

    public String getIp() {
        String value = getProperty(QueryProperty.IP);
        return value == null ? "" : value;
    }

    public int getUniqueId() {
        return getPropertyAsInt(QueryProperty.UNIQUE_ID);
    }

    @Override
    public boolean isSubEvent() {
        return getSubId() > 0;
    }

    public int getSubId() {
        return getPropertyAsInt(QueryProperty.SUB_ID);
    }

    public boolean isKilled() {
        return getPropertyAsBoolean(QueryProperty.KILLED);
    }

    /**
     * An empty or missing name gives null; a stored name that is not an SQL.Operation constant
     * makes valueOf throw IllegalArgumentException.
     */
    public SQL.Operation getOperation() {
        String operationName = getProperty(QueryProperty.OPERATION);
        return StringUtils.isEmpty(operationName) ? null : SQL.Operation.valueOf(operationName);
    }

    public SubQueryOperation getSubOperation() {
        String operationName = getProperty(QueryProperty.SUB_OPERATION);
        return StringUtils.isEmpty(operationName) ? null : SubQueryOperation.valueOf(operationName);
    }

    public String getOperationName() {
        SQL.Operation operation = getOperation();
        return operation == null ? "" : operation.name();
    }

    public String getSubOperationName() {
        SubQueryOperation operation = getSubOperation();
        return operation == null ? "" : operation.name();
    }

    public boolean hasSpill() {
        return getPropertyAsBoolean(QueryProperty.HAS_SPILL);
    }

    public void setHasSpill(boolean hasSpill) {
        updateQueryProperty(QueryProperty.HAS_SPILL, hasSpill);
    }

    public boolean isDelegated() {
        return getPropertyAsBoolean(QueryProperty.DELEGATE);
    }

    public boolean isCached() {
        return getPropertyAsBoolean(QueryProperty.CACHED);
    }

    public void setCached(boolean cached) {
        updateQueryProperty(QueryProperty.CACHED, cached);
        publishEvents();
    }

    public void setDelegate(boolean delegate) {
        updateQueryProperty(QueryProperty.DELEGATE, delegate);
    }

    /**
     * Adds the file to the load status and publishes the whole status object, without flushing.
     */
    public void addFile(String file, long size) {
        getLoadStatus().add(file, size);
        publishPropertyChange(QueryProperty.LOAD_STATUS, getLoadStatus());
    }

    /**
     * Synchronized, so concurrent file updates change the load status and flush one at a time.
     */
    public synchronized void updateLoadInfo(boolean isEnd, String path, FileLoadStatus status) {
        getLoadStatus().createLoadInfo(isEnd, path, status);
        publishPropertyChange(QueryProperty.LOAD_STATUS, getLoadStatus());
        publishEvents();
    }

    public void updateAddIndexStatus(boolean isEnd, int inode, long inserted, long total) {
        addStatus.update(isEnd, inode, inserted, total);
        publishPropertyChange(QueryProperty.ADD_INDEX_STATUS, getAddIndexStatus());
        publishEvents();
    }

    public void updatePendingStatus() {
        updateQueryProperty(QueryProperty.PENDING, true);
        publishEvents();
    }

    /**
     * The pending check must run before the flag is cleared: once PENDING is false, isPending
     * fails and the open interval would be dropped. When the query is not pending, this only
     * resets the flag and flushes.
     */
    public void stopPendingStatus() {
        if (isPending()) {
            long now = System.currentTimeMillis();
            updatePendingTotalTime(now);
        }
        updateQueryProperty(QueryProperty.PENDING, false);
        publishEvents();
    }

    public boolean isPending() {
        return getPropertyAsBoolean(QueryProperty.PENDING);
    }

    /**
     * Sets PENDING and flushes before the queue start time is stored, so that first batch carries
     * the flag but not yet the start time.
     */
    public void startPendingStatus() {
        updatePendingStatus();
        final long now = System.currentTimeMillis();
        updateQueryProperty(QueryProperty.PENDING_QUEUE_START_TIME, now);
    }

    /**
     * Stamps the end time and adds now minus the start time to the total, without checking or
     * clearing PENDING.
     */
    public void updatePendingQueueEndTime() {
        final long now = System.currentTimeMillis();
        updateQueryProperty(QueryProperty.PENDING_QUEUE_END_TIME, now);
        updatePendingTotalTime(now);
    }

    /**
     * Adds now minus the queue start to the accumulated total and stamps the end time. A stored
     * total of -1 counts as zero. Example: total 200, start 1000 and now 1500 give 700.
     */
    private void updatePendingTotalTime(final long now) {
        long total = getPropertyAsLong(QueryProperty.PENDING_DURATION_TIME);
        final long start = getPropertyAsLong(QueryProperty.PENDING_QUEUE_START_TIME);
        if (total == -1L) {
            total = 0L;
        }
        updateQueryProperty(QueryProperty.PENDING_QUEUE_END_TIME, now);
        updateQueryProperty(QueryProperty.PENDING_DURATION_TIME,
                total + (now - start));
    }

    /**
     * Checks the map directly and returns -1 when no start was ever recorded.
     */
    public long getPendingQueueStartTime() {
        final QueryProperty property = QueryProperty.PENDING_QUEUE_START_TIME;
        return properties.containsKey(property) ? getPropertyAsLong(property) : -1L;
    }

    public long getPendingQueueEndTime() {
        final QueryProperty property = QueryProperty.PENDING_QUEUE_END_TIME;
        return properties.containsKey(property) ? getPropertyAsLong(property) : -1L;
    }

    public LoadStatus getLoadStatus() {
        return loadStatus;
    }

    public void setLoadStatus(LoadStatus status) {
        loadStatus = status;
    }

    public void setAddIndexStatus(AddIndexStatus addIndexStatus) {
        addStatus = addIndexStatus;
    }

    public AddIndexStatus getAddIndexStatus() {
        return addStatus;
    }

    /**
     * Read-only view; it wraps the live map, so it reflects later changes.
     */
    public Map<QueryProperty, String> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    public void setRequestEvictions(long requestEvictions) {
        updateQueryProperty(QueryProperty.REQUEST_EVICTIONS, requestEvictions);
    }

    public long getQueryEvictions() {
        return getPropertyAsLong(QueryProperty.QUERY_EVICTIONS);
    }

    public long getRequestEvictions() {
        return getPropertyAsLong(QueryProperty.REQUEST_EVICTIONS);
    }

    public long getQueryFreeze() {
        return getPropertyAsLong(QueryProperty.FREEZE_DURATION);
    }

    public boolean isFreezing() {
        return getPropertyAsBoolean(QueryProperty.FREEZING);
    }

    public void setIsFreezing(boolean b) {
        updateQueryProperty(QueryProperty.FREEZING, b);
    }

    public boolean isBigIndex() {
        return getPropertyAsBoolean(QueryProperty.BIG_INDEX);
    }

    public void setIsBigIndex(boolean b) {
        updateQueryProperty(QueryProperty.BIG_INDEX, b);
    }

    /**
     * Keeps the maximum rather than a sum. The value is divided by 1,000,000 and stored only if it
     * is larger than the current value. For example, with current 5, a value of 3,000,000 gives 3
     * and is ignored, while 7,900,000 gives 7 and replaces 5.
     */
    public synchronized void addQueryFreeze(final long value) {
        final long ms = value / 1000000L;
        long current = getPropertyAsLong(QueryProperty.FREEZE_DURATION);
        if (ms > current) {
            updateQueryProperty(QueryProperty.FREEZE_DURATION, ms);
        }
    }

    private void setQueryFreeze(long value) {
        updateQueryProperty(QueryProperty.FREEZE_DURATION, value);
    }

    /**
     * The concurrent map makes a single put atomic, but this read-add-write sequence needs the
     * instance lock to avoid losing concurrent additions.
     */
    public synchronized void addQueryEvictions(final long queryEvictions) {
        long current = getPropertyAsLong(QueryProperty.QUERY_EVICTIONS);
        updateQueryProperty(QueryProperty.QUERY_EVICTIONS, current + queryEvictions);
    }

    public synchronized void addMaxMemoryWorker(final long memory) {
        long current = getPropertyAsLong(QueryProperty.MAX_WORKER_MEMORY);
        updateQueryProperty(QueryProperty.MAX_WORKER_MEMORY, current + memory);
    }

    public synchronized void addDiskUsage(final long diskUsage) {
        long current = getPropertyAsLong(QueryProperty.DISK_USAGE);
        updateQueryProperty(QueryProperty.DISK_USAGE, current + diskUsage);
    }

    public void incrementSubmittedTask() {
        addSubmittedTask(1);
    }

    public void decrementSubmittedTask() {
        addSubmittedTask(-1);
    }

    /**
     * Sums as a long and stores the result, which getSubmittedTask reads back as an int. Negative
     * arguments, as from decrementSubmittedTask, lower the count.
     */
    public synchronized void addSubmittedTask(int submitted) {
        long current = getPropertyAsLong(QueryProperty.SUBMITTED_TASK);
        updateQueryProperty(QueryProperty.SUBMITTED_TASK, current + submitted);
    }

    public void incrementFinishedTask() {
        addFinishedTask(1);
    }

    public void decrementFinishedTask() {
        addFinishedTask(-1);
    }

    private synchronized void addFinishedTask(int finished) {
        long current = getPropertyAsLong(QueryProperty.FINISHED_TASK);
        updateQueryProperty(QueryProperty.FINISHED_TASK, current + finished);
    }

    @Override
    public String getError() {
        return getProperty(QueryProperty.ERROR);
    }

    public String getWarning() {
        return getProperty(QueryProperty.WARNING);
    }

    public long getDiskUsage() {
        return getPropertyAsLong(QueryProperty.DISK_USAGE);
    }

    public long getMaxWorkerMemory() {
        return getPropertyAsLong(QueryProperty.MAX_WORKER_MEMORY);
    }

    public long getReadLinesFromBuckets() {
        return getPropertyAsLong(QueryProperty.READ_LINES_FROM_BUCKETS);
    }

    public synchronized void addReadLinesFromBuckets(long readLinesFromBuckets) {
        long current = getPropertyAsLong(QueryProperty.READ_LINES_FROM_BUCKETS);
        updateQueryProperty(QueryProperty.READ_LINES_FROM_BUCKETS, current + readLinesFromBuckets);
    }

    public long getMasterMemory() {
        return getPropertyAsLong(QueryProperty.MASTER_MEMORY);
    }

    public synchronized void addMasterMemory(long masterMemory) {
        long current = getPropertyAsLong(QueryProperty.MASTER_MEMORY);
        updateQueryProperty(QueryProperty.MASTER_MEMORY, current + masterMemory);
    }

    public long getResultSetSize() {
        return getPropertyAsLong(QueryProperty.RESULTSET_SIZE);
    }

    public synchronized void addResultSetSize(long resultSetSize) {
        long current = getPropertyAsLong(QueryProperty.RESULTSET_SIZE);
        updateQueryProperty(QueryProperty.RESULTSET_SIZE, current + resultSetSize);
    }

    public void setUniqueId(int uniqueId) {
        updateQueryProperty(QueryProperty.UNIQUE_ID, uniqueId);
    }

    public void setSubId(int subId) {
        updateQueryProperty(QueryProperty.SUB_ID, subId);
    }

    public void setSubmittedTask(int submittedTask) {
        updateQueryProperty(QueryProperty.SUBMITTED_TASK, submittedTask);
    }

    public void setFinishedTask(int finishedTask) {
        updateQueryProperty(QueryProperty.FINISHED_TASK, finishedTask);
    }

    public void setLoaded(boolean loaded) {
        updateQueryProperty(QueryProperty.LOADED, loaded);
    }

    public void setNbResults(int results) {
        updateQueryProperty(QueryProperty.RESULTS, results);
    }

    public void setUser(String user) {
        updateQueryProperty(QueryProperty.USER, user);
    }

    public void setIp(String ip) {
        updateQueryProperty(QueryProperty.IP, ip);
    }

    public void setOperation(SQL.Operation operation) {
        updateQueryProperty(QueryProperty.OPERATION, operation != null ? operation.name() : null);
    }

    /**
     * Unlike setOperation, a null argument throws NullPointerException from name().
     */
    public void setSubOperation(SubQueryOperation operation) {
        updateQueryProperty(QueryProperty.SUB_OPERATION, operation.name());
    }

    /**
     * Loads the fields before the object is adopted. Unlike fetchAllIndexInformation, this
     * publishes nothing.
     */
    public void setIndexInformation(QueryIndexInformation indexInformation) {
        indexInformation.loadFields();
        index = indexInformation;
    }

    public void addSubIndexInformation(QueryIndexInformation indexInformation) {
        indexInformation.loadFields();
        subIndexes.add(indexInformation);
    }

    public void setExternalInformation(QueryExternalInformation external) {
        this.external = external;
    }

    /**
     * The superclass always receives the value, but updateProperty refuses to turn the RUNNING
     * property back to true once it is false.
     */
    @Override
    public void setRunning(boolean running) {
        super.setRunning(running);
        updateQueryProperty(QueryProperty.RUNNING, running);
    }

    @Override
    public void setStartTime(long time) {
        updateQueryProperty(QueryProperty.TIME_START, time);
    }

    @Override
    public boolean isRunning() {
        return getPropertyAsBoolean(QueryProperty.RUNNING);
    }

    @Override
    public long getStartTime() {
        return getPropertyAsLong(QueryProperty.TIME_START);
    }

    /**
     * A running query reports its start time as its end. A finished one reports start plus stored
     * duration, e.g. start 10,000 and duration 250 give 10,250.
     */
    @Override
    public long getEndTime() {
        return isRunning() ? getStartTime() : getDuration() + getStartTime();
    }

    /**
     * Running and start time are set before pending starts, so the final flush carries all three.
     */
    @Override
    public QueryInfo start() {
        setRunning(true);
        setStartTime(System.currentTimeMillis());
        startPendingStatus();
        publishEvents();
        return this;
    }

    /**
     * The stored duration includes request initialization time: 120 passed with 30 of
     * initialization stores 150, in both the superclass and the property. Callers pass only
     * execution time, as stop does.
     */
    @Override
    public void setDuration(int duration) {
        duration = (int) (duration + getRequestInitializationDuration());
        super.setDuration(duration);
        updateQueryProperty(QueryProperty.DURATION_TIME, duration);
    }

    @Override
    public int getDuration() {
        return getPropertyAsInt(QueryProperty.DURATION_TIME);
    }

    public long getRequestInitializationDuration() {
        return getPropertyAsLong(QueryProperty.REQUEST_INITIALIZATION_TIME);
    }

    public void setRequestInitializationDuration(long duration) {
        updateQueryProperty(QueryProperty.REQUEST_INITIALIZATION_TIME, duration);
    }

    /**
     * While pending, adds the open interval to the stored total, e.g. total 200, start 1000 and
     * now 1400 give 600; otherwise returns the stored total.
     */
    public long getPendingDuration() {
        long pendingDuration = getPropertyAsLong(QueryProperty.PENDING_DURATION_TIME);
        if (isPending()) {
            long now = System.currentTimeMillis();
            long start = getPendingQueueStartTime();
            return pendingDuration + now - start;
        }
        return pendingDuration;
    }

    private void setPendingDuration(long value) {
        updateQueryProperty(QueryProperty.PENDING_DURATION_TIME, value);
    }

    /**
     * Stores what the superclass kept rather than the argument, so super.setError decides the
     * stored text; a null result is not stored.
     */
    @Override
    public void setError(String error) {
        super.setError(error);
        updateQueryProperty(QueryProperty.ERROR, super.getError());
    }

    /**
     * Only the first non-empty warning is kept, and later ones are ignored.
     */
    public void setWarningIfAbsent(String warning) {
        if (StringUtils.isEmpty(getProperty(QueryProperty.WARNING))) {
            updateQueryProperty(QueryProperty.WARNING, warning);
        }
    }

    /**
     * For a running query this is wall time since start plus initialization time, matching how
     * setDuration folds initialization in. For a finished query it is the stored duration, which
     * already includes that time.
     */
    @Override
    public long getElapsedTime() {
        final long elapsedTime;
        if (isRunning()) {
            elapsedTime = System.currentTimeMillis() - getStartTime() + getRequestInitializationDuration();
        } else {
            elapsedTime = getDuration();
        }
        return elapsedTime;
    }

    /**
     * Closes pending first, then sets the duration to now minus start; setDuration adds the
     * initialization time.
     */
    @Override
    public JournalEvent stop() {
        stopPendingStatus();
        this.setDuration((int) (System.currentTimeMillis() - getStartTime()));
        return this;
    }

    @Override
    public String toString() {
        return "QueryInfo [time=" + getStartTime() + ", statement=" + getStatement() + ", error=" + getError() + "]";
    }

    /**
     * Stores without publishing and without null filtering; a null property or value makes the
     * ConcurrentHashMap throw NullPointerException.
     */
    public void setQueryProperty(QueryProperty property, String value) {
        updateProperty(property, value);
    }

    /**
     * Returns true only when the stored value really changed. A first value counts as a change and
     * a repeat does not: "3" over "3" gives false, "4" over "3" gives true.
     */
    private boolean updateProperty(QueryProperty property, String value) {
        // A stopped query is never marked as running again
        if (property == QueryProperty.RUNNING) {
            String isRunning = properties.get(QueryProperty.RUNNING);
            if ("false".equals(isRunning) && "true".equals(value)) {
                return false;
            }
        }
        String previous = properties.put(property, value);
        return previous == null ? value != null : !previous.equals(value);
    }

    /**
     * True when any non-dimension field's column id is among the hit columns; false when no table
     * fields are loaded.
     */
    public boolean isHybrid() {
        final Field[] fields = getInformation().getTableFields();
        if (fields == null) {
            return false;
        }
        final RoaringBitmap rb = getHitCols();
        for (final Field fi : fields) {
            if (!fi.isDimension() && rb.contains(fi.columnId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops buffering and discards the pending names; publishable stays true, so later changes are
     * sent one by one.
     */
    public void clean() {
        this.bufferizeEvents = false;
        this.eventsToPublish = null;
    }

    @Override
    public void export(CSVWriter writer) {
        // Positions follow HEADERS exactly; i advances once per column and reaches HEADERS.length
        // at the end.
        final String[] line = new String[HEADERS.length];
        int i = 0;
        // Sub-events print their sub-operation name in the OPERATION column.
        line[i++] = getSubId() > 0 ? getSubOperationName() : getOperationName();
        line[i++] = complexString(getStatement());
        line[i++] = String.valueOf(getSubmittedTask());
        line[i++] = String.valueOf(getFinishedTask());
        line[i++] = String.valueOf(getDuration());
        line[i++] = TimestampParser.format(getStartTime());
        line[i++] = complexString(getError());
        line[i++] = isTemporaryTable() ? TEMPORARY_NAME : getTableName();
        line[i++] = String.valueOf(getUniqueId());
        line[i++] = String.valueOf(isKilled());
        line[i++] = String.valueOf(isReloaded());
        line[i++] = String.valueOf(getNbResult());
        line[i++] = getUser();
        line[i++] = getIp();
        line[i++] = getInformation().getTableName();
        line[i++] = String.valueOf(isCached());
        line[i++] = String.valueOf(isHybrid());
        line[i++] = String.valueOf(isDelegated());
        line[i++] = getExternal().getJdbcTableName();
        line[i++] = complexString(getExternal().getError());
        line[i++] = String.valueOf(getExternal().getDuration());
        line[i++] = String.valueOf(getExternal().getNbRowsFetched());
        line[i++] = String.valueOf(getExternal().getQueryExecutionDuration());
        line[i++] = Long.toString(getLoadStatus().getTotalLoadProgression());
        line[i++] = Long.toString(getLoadStatus().getTotalInsert());
        line[i++] = Long.toString(getLoadStatus().getTotalError());
        line[i++] = Long.toString(getMaxWorkerMemory());
        line[i++] = Long.toString(getMasterMemory());
        line[i++] = Long.toString(getReadLinesFromBuckets());
        line[i++] = Long.toString(getDiskUsage());
        line[i++] = Long.toString(getResultSetSize());
        line[i++] = Long.toString(getPendingDuration());
        // PARENT column: the unique id for sub-events, empty for top-level queries.
        line[i++] = getSubId() > 0 ? String.valueOf(getUniqueId()) : "";
        // The freeze duration fills the SUSPENDED column.
        line[i++] = Long.toString(getQueryFreeze());
        line[i++] = String.valueOf(isBigIndex());
        line[i++] = Long.toString(getRequestInitializationDuration());

        writer.writeNext(line);
    }

    /**
     * Flattens text for one CSV cell: it removes carriage returns, turns newlines and tabs into
     * spaces and doubles backslashes, so "a\b\r\nc" becomes "a\\b c". Null gives an empty string.
     */
    public static String complexString(Object s) {
        return s == null ? "" : s.toString().replace("\r", "").replaceAll("[\\n\\t]", " ").replace("\\", "\\\\");
    }

    /**
     * Only top-level queries, with sub id 0, are written to the journal.
     */
    @Override
    protected boolean shouldSave() {
        return getSubId() == 0;
    }

    /**
     * Writes fields in the exact order load reads them, so any change here needs the same change
     * in load. Each variable-length group (index, sub-indexes, external, load status) is preceded
     * by the count or flag that load uses to find the next column.
     */
    @Override
    public void save(PrintWriter out) throws IOException {
        IO.save(out, IO.noTab(getStatement()));
        IO.save(out, getSubmittedTask());
        IO.save(out, getFinishedTask());
        IO.save(out, getDuration());
        IO.save(out, getStartTime());
        IO.save(out, IO.noTab(getError()));
        index.save(out);
        // Reloaded and cached are written as 1 or 0; load reads cached by comparing it with 1.
        IO.save(out, isReloaded() ? 1L : 0L);
        IO.save(out, getNbResult());
        IO.save(out, getUser());
        IO.save(out, getIp());
        IO.save(out, isCached() ? 1L : 0L);
        // Writes the sub-index count, then each entry; an empty or null list writes just 0.
        if (subIndexes != null && subIndexes.size() != 0) {
            IO.save(out, subIndexes.size());
            for (QueryIndexInformation i : subIndexes) {
                i.save(out);
            }
        } else {
            IO.save(out, 0L);
        }
        IO.save(out, getQueryEvictions());
        IO.save(out, getRequestEvictions());
        // External information is written only for delegated queries; the 1 or 0 flag tells load
        // whether to parse it.
        if (external != null && isDelegated()) {
            IO.save(out, 1L);
            external.save(out);
        } else {
            IO.save(out, 0L);
        }
        IO.save(out, getMaxWorkerMemory());
        IO.save(out, getMasterMemory());
        IO.save(out, getReadLinesFromBuckets());
        IO.save(out, getDiskUsage());
        IO.save(out, getOperation() == null ? "" : getOperation().name());
        IO.save(out, getResultSetSize());
        // Load status is present only for LOAD operations, behind a boolean marker.
        final boolean isLoad = getOperation() == SQL.Operation.LOAD;
        IO.save(out, isLoad);
        if (isLoad) {
            loadStatus.save(out);
        }
        IO.save(out, getPendingDuration());
        IO.save(out, hasSpill());
        IO.save(out, getQueryFreeze());
        IO.save(out, getUniqueId());
        IO.save(out, getSubId());
        IO.save(out, isKilled());
        IO.save(out, IO.noTab(getWarning()));
        IO.save(out, isDelegated());
        IO.save(out, isBigIndex());
        // Always writes two columns, zeros unless the operation is ADD_INDEX, so the positions of
        // later columns stay fixed.
        if (SQL.Operation.ADD_INDEX == getOperation()) {
            IO.save(out, addStatus.getTotalInsert());
            IO.save(out, addStatus.getTotalLines());
        } else {
            IO.save(out, 0L);
            IO.save(out, 0L);
        }
        IO.save(out, getRequestInitializationDuration());
        out.write('\n');
    }

    /**
     * Parses one saved line into this instance and returns null when getLine yields no line. Each
     * field after the fixed prefix is guarded by a length check, so a shorter line leaves the
     * remaining properties at their defaults. Because publishable is false unless bufferizeEvents
     * ran, the setters used here store values without publishing.
     */
    @Override
    public QueryInfo load(BufferedReader in) throws IOException {
        String[] col = getLine(in, 16);
        if (col == null) {
            return null;
        }
        setHistory(true);
        setStatement(col[0]);
        setSubmittedTask(parseInt(col[1]));
        setFinishedTask(parseInt(col[2]));
        // Restored through setDuration, which adds whatever initialization time is held at this
        // point; the saved initialization time is restored only at the end.
        setDuration(parseInt(col[3]));
        setStartTime(parseLong(col[4]));
        setError(col[5]);
        int next;
        // Index information consumes a variable number of columns and returns the position of the
        // next one.
        next = index.load(col, 6);
        setLoaded(parseBoolean(col[next]));
        setNbResults(parseInt(col[next + 1]));
        setUser(col[next + 2]);
        setIp(col[next + 3]);
        // Cached and the sub-index count are optional; missing columns mean not cached and no
        // sub-indexes.
        setCached(col.length > next + 4 && parseInt(col[next + 4]) == 1);
        final int subIndexCount = col.length > next + 5 ? parseInt(col[next + 5]) : 0;
        if (subIndexCount > 0) {
            subIndexes = new LinkedList<>();
            int start = next + 6;
            for (int i = 0; i < subIndexCount; i++) {
                QueryIndexInformation info = new QueryIndexInformation();
                start = info.load(col, start);
                subIndexes.add(info);
            }
            next = start;
        } else {
            // With no sub-indexes, skips the loaded, results, user, ip, cached and count columns.
            next += 6;
        }
        // Evictions and all later fields are read only when the line extends past the sub-index
        // block.
        if (col.length > next) {
            addQueryEvictions(parseLong(col[next]));
            setRequestEvictions(parseLong(col[next + 1]));
            // Query evictions go through the add method, so they are summed onto the fresh
            // instance's count.
            int externalCount = col.length > next + 2 ? parseInt(col[next + 2]) : 0;
            if (externalCount > 0) {
                external = new QueryExternalInformation();
                next = QueryExternalInformation.load(col, next + 3, external);
            }
            // Without external data, skips the two eviction columns and the flag; with it, next
            // already points past the external block.
            next = externalCount == 0 ? next + 3 : next;
            if (col.length > next) {
                // add max memory worker
                addMaxMemoryWorker(parseLong(col[next++]));
            }
            if (col.length > next) {
                // add master memory
                addMasterMemory(parseLong(col[next++]));
            }
            if (col.length > next) {
                // add readlines from buckets
                addReadLinesFromBuckets(parseLong(col[next++]));
            }
            if (col.length > next) {
                // add disk usage
                addDiskUsage(parseLong(col[next++]));
            }
            if (col.length > next) {
                // set Operation type
                final String operationName = col[next++];
                if (StringUtils.isNotEmpty(operationName)) {
                    // An unknown operation name is ignored, leaving the operation unset.
                    try {
                        setOperation(SQL.Operation.valueOf(operationName));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
            if (col.length > next) {
                // result set size
                addResultSetSize(parseLong(col[next++]));
            }
            // The boolean marker precedes the load status columns, matching save.
            if (col.length > next) {
                final boolean hasLoadStatus = Boolean.parseBoolean(col[next++]);
                if (hasLoadStatus) {
                    loadStatus = new LoadStatus();
                    next = loadStatus.load(col, next);
                }
            }
            if (col.length > next) {
                // Pending time
                setPendingDuration(parseLong(col[next++]));
            }
            if (col.length > next) {
                // hasSpill
                setHasSpill(Boolean.parseBoolean(col[next++]));
            }
            if (col.length > next) {
                setQueryFreeze(parseLong(col[next++]));
            }
            // A line that ends before the unique id column gets -1.
            if (col.length > next) {
                setUniqueId(parseInt(col[next++]));
            } else {
                setUniqueId(-1);
            }
            if (col.length > next) {
                setSubId(parseInt(col[next++]));
            }
            if (col.length > next) {
                setKilled(Boolean.parseBoolean(col[next++]));
            }
            if (col.length > next) {
                setWarningIfAbsent(col[next++]);
            }
            if (col.length > next) {
                setDelegate(Boolean.parseBoolean(col[next++]));
            }
            if (col.length > next) {
                setIsBigIndex(Boolean.parseBoolean(col[next++]));
            }
            // Both add-index columns must be present; they become a read-only status holding total
            // inserted and total lines.
            if (col.length > (next + 1)) {
                long totalInsert = parseLong(col[next++]);
                long totalLines = parseLong(col[next++]);
                addStatus = new ReadOnlyAddIndexStatus(totalInsert, totalLines);
            }
            if (col.length > next) {
                // Restored last; the duration set earlier through setDuration is not recomputed
                // with it.
                setRequestInitializationDuration(Long.parseLong(col[next++]));
            }
        }
        return this;
    }
}
