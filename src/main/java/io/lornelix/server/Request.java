package io.lornelix.server;

import io.lornelix.AbstractTable;
import io.lornelix.ConvertUtils;
import io.lornelix.Delegate;
import io.lornelix.Field;
import io.lornelix.KillQueryManager;
import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.View;
import io.lornelix.admin.AnalyserFactory;
import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.collection.ArrayByte;
import io.lornelix.conf.ConfMonitoringOptions;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.conf.UserPrivilegeConfiguration;
import io.lornelix.exec.Executor;
import io.lornelix.file.PartFile;
import io.lornelix.hive.IRequest;
import io.lornelix.metric.MetricFactory;
import io.lornelix.metric.QueryResultSize;
import io.lornelix.metric.SizeLimitError;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.events.QueryList;
import io.lornelix.server.operation.show_config.ShowConfigMasterOperation;
import io.lornelix.server.operation.show_dictionaries.ShowDictionariesMasterOperation;
import io.lornelix.server.operation.show_masters.ShowMastersMasterOperation;
import io.lornelix.server.operation.show_memory.ShowMemoryMasterOperation;
import io.lornelix.server.operation.show_table_count.ShowTableCountMasterOperation;
import io.lornelix.server.result.RequestResultOutput;
import io.lornelix.server.result.RequestResultOutputFactory;
import io.lornelix.server.result.ResultSink;
import io.lornelix.server.spill.AbstractResultLines;
import io.lornelix.server.spill.DuplicateResultLines;
import io.lornelix.server.spill.LineEntry;
import io.lornelix.server.spill.ResultLines;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.Results;
import io.lornelix.tree.SQL;
import io.lornelix.tree.parsers.ParseShow;
import io.lornelix.tree.parsers.ParserUtils;
import io.lornelix.util.ClassPathUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A SQL request on the master: created by {@link Master} from a client statement, run by
 * {@link RequestRunner}, executed by the master operations which read its SQL and fill its infos,
 * its error, its results and its contexts (attributes), then closed and cleaned once its results are
 * read. A SELECT with root sub-queries owns one sub-request per sub-query (sub-request ids 1..n): they
 * share the unique id, the error and the kill state of their root request.
 */
public class Request implements IRequest {

  private static final Logger LOGGER = LogManager.getLogger(Request.class);

  /**
   * Largest wait between two looks at the completion of a wait.
   */
  private static final long WAIT_STEP_MS = 50L;

  private static final ThreadLocal<String> THREAD_SESSION = ThreadLocal.withInitial(() -> UUID.randomUUID().toString());

  private static final String[][] DESCRIBE_SCHEMA = {
      {"col_name", "STRING"},
      {"data_type", "STRING"},
      {"comment", "STRING"}
  };

  /**
   * Values of {@code sql.showOp}, besides the ones of {@link ParseShow}, for the SHOW commands that
   * the master operations answer.
   */
  static final String SHOW_MEMORY = "memory";
  static final String SHOW_DICTIONARIES = "dictionaries";
  static final String SHOW_TABLECOUNT = "tablecount";
  static final String SHOW_SCHEMAS = "schemas";
  static final String SHOW_COLUMNS = "columns";
  static final String SHOW_CREATE = "create";
  static final String SHOW_PARTITIONS = "partitions";
  static final String SHOW_FUNCTIONS = "functions";
  static final String DESCRIBE_FORMATTED = "formatted";

  /**
   * The parsed statement.
   */
  public final SQL sql;

  /**
   * What the monitor shows of the request: identifier, timings, tasks, error, kill state.
   */
  public final QueryInfo info;

  private final String statement;
  private final boolean bypassPrivileges;
  private final boolean hiddenRequest;
  private final String hiveSessionId;
  private final Request rootRequest;
  private final int subRequestId;
  private volatile Request[] subRequests = new Request[0];

  private final Map<String, Object> attributes = new ConcurrentHashMap<>();
  private final RequestStateManager stateManager = new RequestStateManager();
  private final RequestSynchronizer finishedSynchronizer = new RequestSynchronizer(this::areAllTasksFinished);

  private final Object resultLock = new Object();
  private volatile RequestResultOutput resultOutput;
  private volatile ResultLines hash;
  private volatile DuplicateResultLines hashOrderByOnly;
  private volatile boolean convertGroupByOnFetch;
  private Iterator<LineEntry> convertIterator;
  private long convertedLines;
  private long fetchedLines;
  private QueryResultSize resultSize;

  private final AtomicLong nbResults = new AtomicLong();
  private final AtomicLong nbErrors = new AtomicLong();
  private volatile boolean globalLimitReached;
  private volatile boolean cancelled;
  private volatile boolean interruptedByReInit;
  private volatile boolean forceFinished;
  private volatile boolean closed;
  private volatile boolean cleaned;
  private volatile boolean resourcesAllocated;
  private volatile Boolean selectOnOneNode;
  private volatile Level exceptionLevel;
  private volatile long longRunningCheck;
  private volatile Future<Integer> requestRunnerFuture;
  private volatile String initializationId;

  /**
   * A request refused before its statement is read; it only carries its error.
   *
   * @param error why the request is refused
   */
  public Request(String error) {
    this.statement = "";
    this.bypassPrivileges = false;
    this.hiddenRequest = true;
    this.hiveSessionId = null;
    this.rootRequest = null;
    this.subRequestId = 0;
    this.sql = new SQL();
    this.info = new QueryInfo();
    this.info.setHidden(true);
    this.info.setOperation(SQL.Operation.NONE);
    setError(error);
  }

  /**
   * A client statement, parsed as the master does.
   *
   * @param statement the SQL text
   * @param user the authenticated user ("" for none)
   * @param ip the client address
   * @param uniqueId the request identifier, unique in the cluster
   * @param bypassPrivileges true to skip the privilege checks
   * @param masterRequest true to parse the statement as the master
   * @param hiddenRequest true for a request the node runs for itself, not listed in the monitor
   */
  public Request(String statement, String user, String ip, int uniqueId, boolean bypassPrivileges,
                 boolean masterRequest, boolean hiddenRequest) {
    final long start = System.currentTimeMillis();
    this.statement = statement;
    this.bypassPrivileges = bypassPrivileges;
    this.hiddenRequest = hiddenRequest;
    this.hiveSessionId = currentHiveSessionId();
    this.rootRequest = null;
    this.subRequestId = 0;
    this.info = new QueryInfo();
    info.setUniqueId(uniqueId);
    info.setSubId(0);
    info.setUser(user);
    info.setIp(ip);
    info.setStatement(statement);
    info.setHidden(hiddenRequest);

    this.sql = SQL.create(statement, null, masterRequest, user, bypassPrivileges, hiveSessionId);
    info.setOperation(sql.getOperation());
    String schema = currentSchemaName();
    if (schema != null) {
      info.setSchema(schema);
    }
    if (sql.getError() != null) {
      setError(sql.getError());
    }
    info.setRequestInitializationDuration(System.currentTimeMillis() - start);
    info.bufferizeEvents();
    if (!hiddenRequest) {
      QueryList.add(info);
    }
  }

  /**
   * The sub-request of a root sub-query.
   */
  private Request(Request root, SQL subSql, int subRequestId) {
    this.statement = root.statement;
    this.bypassPrivileges = root.bypassPrivileges;
    this.hiddenRequest = root.hiddenRequest;
    this.hiveSessionId = root.hiveSessionId;
    this.rootRequest = root;
    this.subRequestId = subRequestId;
    this.sql = subSql;
    this.info = new QueryInfo();
    info.setUniqueId(root.getId());
    info.setSubId(subRequestId);
    info.setUser(root.info.getUser());
    info.setIp(root.info.getIp());
    info.setStatement(subSql.getStatement() != null ? subSql.getStatement() : root.statement);
    info.setHidden(hiddenRequest);
    info.setOperation(subSql.getOperation());
    info.setSubOperation(subSql.isSubJoin() ? QueryInfo.SubQueryOperation.SUB_JOIN : QueryInfo.SubQueryOperation.SUB_SELECT);
    if (root.info.getSchema() != null) {
      info.setSchema(root.info.getSchema());
    }
    info.bufferizeEvents();
    info.start();
    if (!hiddenRequest) {
      QueryList.add(info);
    }
  }

  /**
   * @return the Hive session of the client; without one (a client served outside a Hive session),
   *     the client's thread stands for its session, so that USE holds for its next statements
   */
  private static String currentHiveSessionId() {
    SessionState sessionState = SessionState.get();
    if (sessionState != null && sessionState.getSessionId() != null) {
      return sessionState.getSessionId();
    }
    return THREAD_SESSION.get();
  }

  private String currentSchemaName() {
    if (sql.getSchema() != null) {
      return sql.getSchema();
    }
    Schema schema = Schemas.getCurrentSchemaForSession(hiveSessionId);
    return schema == null ? null : schema.getName();
  }

  // ------------------------------------------------------------------------------- identity

  public SQL getSql() {
    return sql;
  }

  public QueryInfo getInfos() {
    return info;
  }

  public int getId() {
    return info.getUniqueId();
  }

  public SQL.Operation getOperation() {
    return sql.getOperation();
  }

  /**
   * @return the statement as the client sent it (the whole statement for a sub-request)
   */
  public String getStatement() {
    return statement;
  }

  public boolean bypassPrivileges() {
    return bypassPrivileges;
  }

  public Request getRootRequest() {
    return rootRequest == null ? this : rootRequest;
  }

  public boolean isSubRequest() {
    return rootRequest != null;
  }

  /**
   * @return 0 for a root request, else the rank of its sub-query from 1
   */
  public int getSubRequestId() {
    return subRequestId;
  }

  public Request[] getSubRequests() {
    return subRequests;
  }

  public Optional<Request> getSubRequest(int id) {
    return Arrays.stream(subRequests).filter(r -> r.subRequestId == id).findFirst();
  }

  /**
   * A user may kill its own SELECT, UNION and EXPORT requests; the node itself (no user) and the
   * administrators kill anything; a limited user kills nothing.
   *
   * @param operation the operation of the request to kill
   * @param user who asks, null or "" for the node itself
   */
  public static boolean isAllowedToKill(SQL.Operation operation, String user) {
    if (StringUtils.isEmpty(user) || UserPrivilegeConfiguration.isUserAdmin(user)) {
      return true;
    }
    if (UserPrivilegeConfiguration.isUserLimited(user)) {
      return false;
    }
    return operation == SQL.Operation.SELECT || operation == SQL.Operation.UNION || operation == SQL.Operation.EXPORT;
  }

  // ------------------------------------------------------------------------------- lifecycle

  /**
   * Marks the start of the request: it is pending until the runner executes it.
   */
  public void startTime() {
    info.start();
  }

  public void setRequestRunnerFuture(Future<Integer> requestRunnerFuture) {
    this.requestRunnerFuture = requestRunnerFuture;
  }

  public Future<Integer> getRequestRunnerFuture() {
    return requestRunnerFuture;
  }

  /**
   * Prepares the execution: the result storage, the size accounting, the sub-requests of the root
   * sub-queries, and the cluster initialization the request runs in.
   */
  public void allocateResources() {
    if (resourcesAllocated) {
      return;
    }
    resourcesAllocated = true;
    initializationId = Cluster.getInstance().getStatus().getCurrentInitializationId();
    resultSize = MetricFactory.registerQueryResult(MetricFactory.createRequestIdentifier(getId(), subRequestId));
    if (isSelect()) {
      if (sql.getVTable() != null) {
        info.calcHits(sql);
      }
      List<Request> subs = new ArrayList<>();
      for (int n = 0; n < sql.getRootSubQueriesCount(); n++) {
        Request sub = new Request(this, sql.getRootSubQuery(n), n + 1);
        sub.allocateResources();
        subs.add(sub);
      }
      subRequests = subs.toArray(new Request[0]);
    }
  }

  private boolean isSelect() {
    return sql.getOperation() == SQL.Operation.SELECT || sql.getOperation() == SQL.Operation.UNION;
  }

  private RequestResultOutput output() {
    RequestResultOutput output = resultOutput;
    if (output == null) {
      synchronized (resultLock) {
        output = resultOutput;
        if (output == null) {
          // Select results may be huge: they may spill to disk.
          output = isSelect() ? RequestResultOutputFactory.createDiskBacked()
              : RequestResultOutputFactory.createFullInMemory();
          resultOutput = output;
        }
      }
    }
    return output;
  }

  /**
   * With the session's current schema known, a USE of it runs first so that the nodes parse the
   * statement in the same schema.
   */
  public boolean generateUseSchema() {
    if (isSubRequest() || hiveSessionId == null || !Schemas.hasCurrentSchemaForSession(hiveSessionId)) {
      return false;
    }
    SQL.Operation operation = sql.getOperation();
    if (operation == SQL.Operation.USE || operation == SQL.Operation.NONE || operation == SQL.Operation.PAUSE
        || operation == SQL.Operation.WAIT_INIT) {
      return false;
    }
    Schema schema = Schemas.getCurrentSchemaForSession(hiveSessionId);
    return schema != null && !schema.isDefault();
  }

  /**
   * Ends the execution; the request stays running while its results are read.
   */
  public void close() {
    close(false);
  }

  /**
   * Ends the execution (once): no more results are accepted, the duration and the result count are
   * recorded. The request stops running once its results are all read, or at once when forced.
   *
   * @param forceIsRunningToFalse stop running even with results left to read
   */
  @Override
  public void close(boolean forceIsRunningToFalse) {
    synchronized (this) {
      if (!closed) {
        closed = true;
        stateManager.noMoreRunning();
        info.setNbResults(getNumberOfResults());
        // A request refused before it started has no duration.
        if (info.getStartTime() > 0) {
          info.stop();
        }
        RequestIdentifier.logEnd(this);
        // The analyser proposes indexes from the history of the SELECTs run on tables.
        if (!isSubRequest() && !hiddenRequest && sql.getOperation() == SQL.Operation.SELECT && sql.getVTable() != null) {
          AnalyserFactory.storeExecution(this);
        }
      }
      if (info.isRunning() && (forceIsRunningToFalse || !hasResultsToRead())) {
        info.setRunning(false);
        info.publishEvents();
      }
    }
  }

  private boolean hasResultsToRead() {
    synchronized (resultLock) {
      if (convertGroupByOnFetch && hash != null && (convertIterator == null || convertIterator.hasNext())
          && convertedLines < sql.getLimit()) {
        return true;
      }
      return resultOutput != null && fetchedLines < resultOutput.numberOfResults();
    }
  }

  /**
   * Releases the results, the sub-requests and the contexts of a closed request.
   */
  @Override
  public void cleanup() {
    if (cleaned) {
      return;
    }
    // A cleaned request no longer runs, whether or not its results were read.
    close(true);
    cleaned = true;
    for (Request sub : subRequests) {
      sub.cleanup();
    }
    synchronized (resultLock) {
      if (resultOutput != null) {
        resultOutput.clear();
      }
      clearHash();
      convertIterator = null;
    }
    attributes.clear();
    if (resultSize != null) {
      resultSize.clean();
      if (!isSubRequest()) {
        resultSize.cleanAll();
      }
    }
    info.clean();
  }

  // ------------------------------------------------------------------------------- tasks

  private boolean areAllTasksFinished() {
    return forceFinished || info.getFinishedTask() >= info.getSubmittedTask();
  }

  /**
   * One submitted task (a node answer) is finished.
   */
  public void finish() {
    info.incrementFinishedTask();
    finishedSynchronizer.statusUpdated();
  }

  /**
   * Ends every wait at once, whatever the tasks still running.
   */
  public void forceFinish() {
    forceFinished = true;
    finishedSynchronizer.statusUpdated();
  }

  /**
   * Waits until every submitted task is finished, or the request is stopped.
   */
  public void waitFinished() {
    waitFinished(finishedSynchronizer, -1L, 0);
  }

  /**
   * Waits until every submitted task is finished, the request is stopped, or the timeout elapsed.
   *
   * @param timeoutMs longest wait in milliseconds
   */
  public void waitFinished(long timeoutMs) {
    waitFinished(finishedSynchronizer, timeoutMs, 0);
  }

  /**
   * Waits until the synchronizer completes or the request is stopped.
   */
  public void waitFinished(RequestSynchronizer synchronizer) {
    waitFinished(synchronizer, -1L, 0);
  }

  /**
   * Waits until the synchronizer completes. A killed, cancelled or interrupted request waits at most
   * {@code pauseWhenStoppedMs} more (the time for the nodes to end a step that must not be left
   * half done).
   *
   * @param timeoutMs longest wait in milliseconds, negative for none
   * @param pauseWhenStoppedMs how long a stopped request still waits
   */
  public void waitFinished(RequestSynchronizer synchronizer, long timeoutMs, int pauseWhenStoppedMs) {
    final long start = System.currentTimeMillis();
    long stoppedAt = -1L;
    while (!synchronizer.isCompleted()) {
      long now = System.currentTimeMillis();
      if (timeoutMs >= 0 && now - start >= timeoutMs) {
        LOGGER.warn("[{}:{}] Stop waiting after {} ms ({} / {} tasks finished)", getId(), subRequestId, timeoutMs,
            info.getFinishedTask(), info.getSubmittedTask());
        return;
      }
      if (isStopped()) {
        if (stoppedAt < 0) {
          stoppedAt = now;
        }
        if (now - stoppedAt >= pauseWhenStoppedMs) {
          return;
        }
      }
      try {
        synchronizer.waitForCompletion(WAIT_STEP_MS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        setError("Request interrupted");
        return;
      }
    }
  }

  /**
   * Waits until every submitted task is finished, then starts counting the tasks again from zero.
   */
  public void waitFinishedAndReset() {
    waitFinished();
    info.setSubmittedTask(0);
    info.setFinishedTask(0);
    forceFinished = false;
  }

  /**
   * Gives the sub-requests (and theirs) the number of tasks submitted for the whole request.
   */
  public void setRecursiveSubmittedTask(int submittedTask) {
    for (Request sub : subRequests) {
      sub.info.setSubmittedTask(submittedTask);
      sub.setRecursiveSubmittedTask(submittedTask);
    }
  }

  private boolean isStopped() {
    return isKilled() || isCancelled() || interruptedByReInit || Thread.currentThread().isInterrupted();
  }

  // ------------------------------------------------------------------------------- kill, cancel

  public boolean isKilled() {
    Request root = getRootRequest();
    return root.info.isKilled() || (root.info.getUniqueId() != 0 && KillQueryManager.getInstance().isKilled(root.getId()));
  }

  /**
   * Called on this node when the cluster kills the request: its error is the kill message and its
   * waits end.
   */
  public void notifyKill(KillQueryManager.KillContext context) {
    info.notifyKill();
    for (Request sub : subRequests) {
      sub.info.notifyKill();
    }
    setError(context.getMessage());
    sql.killDelegatedStatement();
    finishedSynchronizer.statusUpdated();
  }

  public void cancel(boolean interruptedByReInit) {
    cancel(interruptedByReInit, null);
  }

  /**
   * Cancels the request: its waits end and it won't be executed if it is still pending.
   *
   * @param interruptedByReInit true when the cluster re-initializes
   * @param reason the error of the request, or null
   */
  public void cancel(boolean interruptedByReInit, String reason) {
    this.cancelled = true;
    this.interruptedByReInit |= interruptedByReInit;
    if (reason != null) {
      setError(reason);
    }
    for (Request sub : subRequests) {
      sub.cancel(interruptedByReInit, null);
    }
    finishedSynchronizer.statusUpdated();
  }

  public boolean isCancelled() {
    return cancelled || (rootRequest != null && rootRequest.isCancelled());
  }

  /**
   * @return true when the cluster re-initialized since the request started
   */
  public boolean isInterruptedByReInit() {
    Request root = getRootRequest();
    return root.interruptedByReInit
        || (root.initializationId != null && Cluster.getInstance().getStatus().hasReInitSince(root.initializationId));
  }

  // ------------------------------------------------------------------------------- error

  /**
   * Records an error; the first one stays the error of the request (a sub-request reports to its
   * root). A blank message is no error.
   */
  public void setError(String error) {
    if (StringUtils.isBlank(error)) {
      return;
    }
    if (rootRequest != null) {
      if (StringUtils.isEmpty(info.getError())) {
        info.setError(error);
      }
      rootRequest.setError(error);
      return;
    }
    nbErrors.incrementAndGet();
    if (StringUtils.isEmpty(info.getError())) {
      info.setError(error);
    } else if (LOGGER.isDebugEnabled() && !error.equals(info.getError())) {
      LOGGER.debug("[{}] Other error: {}", getId(), error);
    }
  }

  @Override
  public String getErrorMessage() {
    return rootRequest != null ? rootRequest.getErrorMessage() : info.getError();
  }

  public boolean hasError() {
    return StringUtils.isNotBlank(getErrorMessage());
  }

  /**
   * @return 0 for a request without error, 1 otherwise
   */
  public int getErrorCode() {
    return hasError() ? 1 : 0;
  }

  public long getNbErrors() {
    return rootRequest != null ? rootRequest.getNbErrors() : nbErrors.get();
  }

  public void setNbErrors(long nbErrors) {
    this.nbErrors.set(nbErrors);
  }

  public Level getExceptionLevel() {
    return exceptionLevel;
  }

  public void setExceptionLevel(Level exceptionLevel) {
    this.exceptionLevel = exceptionLevel;
  }

  public long getLongRunningCheck() {
    return longRunningCheck;
  }

  public void setLongRunningCheck(long longRunningCheck) {
    this.longRunningCheck = longRunningCheck;
  }

  // ------------------------------------------------------------------------------- contexts

  /**
   * @return the context stored under the key, if any
   */
  @SuppressWarnings("unchecked")
  public <T> Optional<T> getAttribute(String key) {
    return Optional.ofNullable((T) attributes.get(key));
  }

  public void setAttribute(String key, Object value) {
    attributes.put(key, value);
  }

  public void removeAttribute(String key) {
    attributes.remove(key);
  }

  // ------------------------------------------------------------------------------- results

  /**
   * Adds a result row; rows coming once the request is closed are dropped.
   */
  public void acceptResult(Object[] row) {
    try {
      stateManager.doIfRunning(() -> {
        output().acceptResult(row);
        return null;
      });
    } catch (Exception e) {
      setError("Fail storing a result: " + e.getMessage());
      LOGGER.error("[{}] Fail storing a result", getId(), e);
      return;
    }
    checkSize(MetricFactory.computeSize(row));
  }

  public void appendResults(Object[] row) {
    acceptResult(row);
  }

  public void appendResults(List<Object[]> rows) {
    for (Object[] row : rows) {
      acceptResult(row);
    }
  }

  /**
   * Replaces the results, for instance by the ones of the result cache.
   */
  public void setResults(List<Object[]> rows) {
    synchronized (resultLock) {
      output().clear();
      fetchedLines = 0;
    }
    appendResults(rows);
  }

  private void checkSize(long size) {
    if (resultSize == null) {
      return;
    }
    Optional<SizeLimitError> error = resultSize.addAndCheck(size);
    if (error.isPresent() && !globalLimitReached) {
      globalLimitReached = true;
      setError(error.get().getErrorMesssage());
    }
  }

  /**
   * @return true once the results went over the size allowed to a request or to all of them
   */
  public boolean isGlobalLimitReached() {
    return globalLimitReached;
  }

  /**
   * @return the count of result rows taken so far, then counts one more
   */
  public long getAndIncrementNbResults() {
    return nbResults.getAndIncrement();
  }

  /**
   * Merges the aggregates a node computed for one group into the group's aggregates.
   *
   * @param results the aggregates of the group
   * @param dim the group key: its dimension values, each ended by a zero byte
   */
  public void addResult(Results results, ArrayByte dim) {
    synchronized (resultLock) {
      if (hash == null) {
        hash = new ResultLines(false);
      }
      Results existing = hash.get(dim);
      if (existing == null) {
        hash.put(dim, results);
        checkSize(MetricFactory.computeSize(dim) + MetricFactory.computeSize(results));
      } else {
        existing.addResults(results);
        // A spilled map hands out copies: the merged aggregates are stored back.
        hash.put(dim, existing);
      }
    }
  }

  public void createHashOrderByOnly() {
    if (hashOrderByOnly == null) {
      synchronized (resultLock) {
        if (hashOrderByOnly == null) {
          hashOrderByOnly = new DuplicateResultLines();
        }
      }
    }
  }

  /**
   * Keeps a row of an ordered select without grouping; equal keys are all kept.
   */
  public void addOrderByOnlyResult(Results results, ArrayByte dim) {
    createHashOrderByOnly();
    synchronized (resultLock) {
      hashOrderByOnly.put(dim, results);
    }
    checkSize(MetricFactory.computeSize(dim) + MetricFactory.computeSize(results));
  }

  public AbstractResultLines<LineEntry> getHash() {
    return hash;
  }

  public AbstractResultLines<LineEntry> getHashOrderByOnly() {
    return hashOrderByOnly;
  }

  /**
   * Drops the merged aggregates and the ordered rows.
   */
  public void clearHash() {
    synchronized (resultLock) {
      if (hash != null) {
        hash.clear();
        hash = null;
      }
      if (hashOrderByOnly != null) {
        hashOrderByOnly.clear();
        hashOrderByOnly = null;
      }
    }
  }

  /**
   * Decides whether the groups are turned into rows only when they are fetched: a big GROUP BY
   * (select.groupby.onfly.limit groups or more) without ORDER BY nor HAVING, read by a client.
   */
  public void updateConvertGroupByOnFetch() {
    int limit = ConfOtherOptions.CONVERT_ON_THE_FLY.getInt();
    convertGroupByOnFetch = limit > 0 && hash != null && hash.size() >= limit && sql.isGroup()
        && sql.getOrders() == null && sql.getHaving() == null && !isSubRequest();
  }

  public boolean canConvertGroupByOnFetch() {
    return convertGroupByOnFetch;
  }

  /**
   * @return the rows to send on (the results of a sub-request)
   */
  public RequestResultOutput getResultOutput() {
    return output();
  }

  @Override
  public List<Object[]> getResults(long limit) {
    int max = (int) Math.max(0, Math.min(limit, Integer.MAX_VALUE));
    synchronized (resultLock) {
      if (convertGroupByOnFetch) {
        List<Object[]> rows = convertGroups(max);
        fetchedLines += rows.size();
        return rows;
      }
      if (resultOutput == null) {
        return new ArrayList<>();
      }
      List<Object[]> rows = new ArrayList<>(resultOutput.fetchResults(max));
      fetchedLines += rows.size();
      return rows;
    }
  }

  /**
   * @return every result, for the result cache
   */
  public List<Object[]> getResultsForCache() {
    synchronized (resultLock) {
      if (convertGroupByOnFetch) {
        // The groups become rows once, so that the cache and the client read the same.
        convertGroupByOnFetch = false;
        try {
          output().acceptResults(convertGroups(Integer.MAX_VALUE));
        } catch (IOException e) {
          setError("Fail storing the results: " + e.getMessage());
          LOGGER.error("[{}] Fail storing the results", getId(), e);
        }
        fetchedLines = 0;
      }
      return resultOutput == null ? new ArrayList<>() : resultOutput.getResultsForCache();
    }
  }

  public int getNumberOfResults() {
    synchronized (resultLock) {
      int count = resultOutput == null ? 0 : resultOutput.numberOfResults();
      if (convertGroupByOnFetch && hash != null) {
        count += Math.min(hash.size(), sql.getLimit());
      }
      return count;
    }
  }

  /**
   * @return bytes of the results, in memory and on disk
   */
  public long getResultTotalWeight() {
    long weight = resultOutput == null ? 0 : resultOutput.totalWeight();
    AbstractResultLines<LineEntry> lines = hash;
    return lines == null ? weight : weight + lines.totalWeight();
  }

  /**
   * @return true when the results may go to the result cache
   */
  public boolean isCachable() {
    return !isSubRequest() && !globalLimitReached && !hasError() && !isKilled() && !info.isDelegated();
  }

  /**
   * Turns up to max groups of the merged aggregates into rows, as SelectResultComputer does for
   * the groups it converts at once.
   */
  private List<Object[]> convertGroups(int max) {
    List<Object[]> rows = new ArrayList<>();
    if (hash == null) {
      return rows;
    }
    if (convertIterator == null) {
      convertIterator = hash.iterator();
    }
    final Line line = new Line(sql, sql.table != null ? sql.table.indexes[0] : null);
    final ArrayByte buffer = new ArrayByte().init(8);
    while (rows.size() < max && convertedLines < sql.getLimit() && convertIterator.hasNext()) {
      rows.add(convertGroup(convertIterator.next(), line, buffer));
      convertedLines++;
    }
    return rows;
  }

  private Object[] convertGroup(LineEntry entry, Line line, ArrayByte buffer) {
    byte[] dims = entry.getKey().get;
    line.results = entry.getValue();
    int pdim = 0;
    Object[] row = new Object[sql.select.length];
    for (int n = 0; n < sql.select.length; n++) {
      if (sql.isGroup && !sql.selectDim[n]) {
        switch (sql.selectType[n]) {
          case LONG:
            row[n] = RequestHelper.getObject(this, sql.select[n].evalLong(line), n);
            break;
          case STRING:
            row[n] = RequestHelper.getObject(this, sql.select[n].evalStr(line).toString(), n);
            break;
          case DOUBLE:
            row[n] = RequestHelper.getObject(this, sql.select[n].evalDouble(line), n);
            break;
          default:
            break;
        }
        continue;
      }
      buffer.size = 0;
      for (int c = dims[pdim++]; c != 0; c = dims[pdim++]) {
        buffer.add((byte) c);
      }
      switch (sql.selectType[n]) {
        case LONG:
          row[n] = ConvertUtils.byteArrayToLongObject(buffer.get, 0, buffer.size);
          break;
        case STRING:
        case DOUBLE:
          row[n] = RequestHelper.getObject(this, new String(buffer.get, 0, buffer.size, StandardCharsets.UTF_8), n);
          break;
        default:
          break;
      }
    }
    return row;
  }

  /**
   * Records the results and the memory of the request in its infos, and logs them when the
   * request states are printed.
   */
  public void printAndUpdateRequestState() {
    RequestResultOutput output = output();
    info.setNbResults(getNumberOfResults());
    info.addResultSetSize(output.totalWeight());
    long hashMemory = hash == null ? 0 : hash.memoryUsage();
    long orderMemory = hashOrderByOnly == null ? 0 : hashOrderByOnly.memoryUsage();
    info.addMasterMemory(output.memoryUsage() + hashMemory + orderMemory);
    long evictions = output.numberOfEvictionOnDisk() + (hash == null ? 0 : hash.numberOfEvictionOnDisk());
    info.setRequestEvictions(evictions);
    info.setHasSpill(evictions > 0 || output.diskUsage() > 0);
    if (ConfMonitoringOptions.PRINT_REQUEST_STATES.getBoolean() && LOGGER.isInfoEnabled()) {
      LOGGER.info("[{}:{}] Request state: {} results, {} bytes in memory, {} bytes on disk, {} evictions",
          getId(), subRequestId, info.getNbResult(), output.memoryUsage() + hashMemory + orderMemory,
          output.diskUsage(), evictions);
    }
  }

  /**
   * @return true when the query metrics are logged
   */
  public boolean printQueryStatistics() {
    return ConfMonitoringOptions.PRINT_QUERY_METRICS.getBoolean();
  }

  /**
   * @return true when the select runs on this node only (every table it reads is whole on each node)
   */
  public boolean isSelectOnOneNode() {
    if (rootRequest != null) {
      return rootRequest.isSelectOnOneNode();
    }
    Boolean oneNode = selectOnOneNode;
    if (oneNode == null) {
      oneNode = ParserUtils.canSendSelectOnOneNode(sql, true);
      selectOnOneNode = oneNode;
    }
    return oneNode;
  }

  /**
   * One entry per result column: its name and its type (for a SELECT, "_c" and its rank when it has
   * no name).
   */
  @Override
  public String[][] getSchema() {
    if (isSelect() && sql.select != null && sql.select.length > 0) {
      String[][] schema = new String[sql.select.length][];
      for (int n = 0; n < schema.length; n++) {
        Field.Type fieldType = sql.selectFieldType[n];
        String type = fieldType != null ? fieldType.name() : sql.selectType[n].name();
        // An unnamed column (an expression without alias) is named as Hive does.
        String name = n < sql.selectName.length && sql.selectName[n] != null ? sql.selectName[n] : "_c" + n;
        schema[n] = new String[]{name, type};
      }
      return schema;
    }
    if (sql.getResultSchema() == null && sql.getOperation() == SQL.Operation.DESCRIBE) {
      return DESCRIBE_SCHEMA;
    }
    return sql.getResultSchema();
  }

  // ------------------------------------------------------------------------------- LOAD results

  /**
   * Adds one result row per loaded path: path, inserts, errors, message.
   */
  public void addLoadInfos() {
    List<LoadInfo> loadInfos = new ArrayList<>(info.getLoadStatus().getLoadInfos());
    loadInfos.sort(Comparator.comparing(l -> StringUtils.defaultString(l.getPath())));
    for (LoadInfo loadInfo : loadInfos) {
      appendResults(new Object[]{loadInfo.getPath(), loadInfo.getNbInsert(), loadInfo.getNbError(),
          StringUtils.defaultString(loadInfo.getError())});
    }
  }

  /**
   * What a LOAD did with one path.
   */
  public static class LoadInfo {
    private String path;
    private long nbInsert;
    private long nbError;
    private String error;

    public LoadInfo() {
    }

    public String getPath() {
      return path;
    }

    public void setPath(String path) {
      this.path = path;
    }

    public long getNbInsert() {
      return nbInsert;
    }

    public void setNbInsert(long nbInsert) {
      this.nbInsert = nbInsert;
    }

    public long getNbError() {
      return nbError;
    }

    public void setNbError(long nbError) {
      this.nbError = nbError;
    }

    public String getError() {
      return error;
    }

    public void setError(String error) {
      this.error = error;
    }
  }

  // ------------------------------------------------------------------------------- local statements

  /**
   * @return true when the statement is run by the database of an external table
   */
  public boolean hasJdbcDelegation() {
    VTable vtable = sql.getVTable();
    return vtable != null && vtable.isExternal() && sql.getTable() == null && Delegate.isDelegatedOperation(sql);
  }

  /**
   * Runs the statement on the database of its external table; the rows are the results.
   */
  public void executeDelegate() {
    info.setDelegate(true);
    Delegate delegate = new Delegate(sql);
    delegate.execute(new ResultSink() {
      @Override
      public void acceptResult(Object[] line) {
        Request.this.acceptResult(line);
      }

      @Override
      public void acceptResults(List<Object[]> lines) {
        appendResults(lines);
      }
    }, info);
    if (delegate.hasError()) {
      setError(delegate.getError());
    }
  }

  /**
   * PAUSE n: waits n milliseconds.
   */
  public void executePause() {
    Executor.pause(sql.pause);
  }

  /**
   * WAITINIT n: answers OK once the node serves, KO after n milliseconds.
   */
  public void executeWaitInit() {
    appendResults(new RequestWaitInit(sql.pause).execute());
  }

  /**
   * DESCRIBE table: one row per column (name, type, comment).
   */
  public void executeDescribe() throws IOException {
    VTable vtable = describedTable();
    for (Field field : vtable.fields) {
      appendResults(new Object[]{field.getName(), field.getTypeName().toLowerCase(), StringUtils.defaultString(field.getComment())});
    }
    if (DESCRIBE_FORMATTED.equals(sql.showOp)) {
      appendResults(new Object[]{"", "", ""});
      appendResults(new Object[]{"# Detailed Table Information", "", ""});
      appendResults(new Object[]{"Database:", vtable.getSchema().getName(), ""});
      appendResults(new Object[]{"Table:", vtable.getName(), ""});
      appendResults(new Object[]{"Type:", vtable.getSourceKeyword(), ""});
    }
  }

  private VTable describedTable() throws IOException {
    VTable vtable = sql.getVTable();
    if (vtable == null) {
      throw new IOException("No table given");
    }
    return vtable;
  }

  /**
   * @return the partition of a source file, as "field=value/field=value"
   */
  private static String partitionName(PartFile partFile) {
    PartFile.Partition partition = partFile.getPartition();
    if (partition == null || partition.getPartition() == null) {
      return "";
    }
    return partition.getPartition().stream().filter(kv -> kv.getField() != null)
        .map(kv -> kv.getField() + "=" + kv.getValue()).collect(Collectors.joining("/"));
  }

  /**
   * Lists the functions of the expressions: the classes of io.lornelix.tree.func the parser finds by
   * name.
   */
  private void showFunctions() {
    Pattern like = likePattern(sql.getShowOpLike());
    String functions = FuncTree.class.getPackage().getName() + ".func";
    ClassPathUtil.subclasses(functions).stream()
        .filter(info -> functions.equals(info.getPackageName()) && !info.isAbstract() && !info.isInterface())
        .filter(info -> {
          try {
            return FuncTree.class.isAssignableFrom(Class.forName(info.getName()));
          } catch (ClassNotFoundException | LinkageError e) {
            return false;
          }
        })
        .map(info -> info.getSimpleName().toLowerCase())
        .filter(name -> matches(like, name)).sorted()
        .forEach(name -> appendResults(new Object[]{name}));
  }

  /**
   * The SHOW commands: answered from this node's metadata, or by the master operations that ask the
   * nodes.
   */
  public void executeShow() throws IOException {
    if (sql.getOperation() == SQL.Operation.SHOW_CONFIG || ParseShow.CONFIG.equals(sql.showOp)) {
      ShowConfigMasterOperation.execute(this);
      return;
    }
    String op = sql.showOp == null ? ParseShow.TABLES : sql.showOp;
    switch (op) {
      case ParseShow.TABLES:
        showTables();
        break;
      case ParseShow.VIEWS:
        showViews();
        break;
      case ParseShow.ALIAS:
        showAliases();
        break;
      case ParseShow.GRANT:
        showGrants();
        break;
      case ParseShow.INDEXES:
        showIndexes(false);
        break;
      case ParseShow.OLD_INDEXES:
        showIndexes(true);
        break;
      case ParseShow.MASTERS:
        ShowMastersMasterOperation.execute(this);
        break;
      case SHOW_MEMORY:
        ShowMemoryMasterOperation.execute(this);
        break;
      case SHOW_DICTIONARIES:
        ShowDictionariesMasterOperation.execute(this);
        break;
      case SHOW_TABLECOUNT:
        ShowTableCountMasterOperation.execute(this);
        break;
      case SHOW_SCHEMAS:
        showSchemas();
        break;
      case SHOW_COLUMNS:
        for (Field field : describedTable().fields) {
          appendResults(new Object[]{field.getName()});
        }
        break;
      case SHOW_CREATE:
        for (String line : describedTable().getSource().split("\n")) {
          appendResults(new Object[]{line});
        }
        break;
      case SHOW_PARTITIONS:
        describedTable().getPartitions().map(Request::partitionName).filter(StringUtils::isNotEmpty).distinct().sorted()
            .forEach(name -> appendResults(new Object[]{name}));
        break;
      case SHOW_FUNCTIONS:
        showFunctions();
        break;
      default:
        throw new IOException("SHOW " + op + " is not supported");
    }
  }

  private boolean allSchemas() {
    return "%".equals(sql.getSchema());
  }

  private List<Schema> shownSchemas() throws IOException {
    if (allSchemas()) {
      List<Schema> schemas = new ArrayList<>(Schemas.getAll());
      schemas.sort(Comparator.comparing(Schema::getName));
      return schemas;
    }
    String name = sql.getSchema() != null ? sql.getSchema() : currentSchemaName();
    Schema schema = name == null ? null : Schemas.get(name);
    if (schema == null) {
      throw new IOException("Schema '" + name + "' does not exist");
    }
    return Collections.singletonList(schema);
  }

  private boolean isSchemaShown(Schema schema) {
    return bypassPrivileges || PrivilegeEntryPoint.checkRights(sql.getUser(), SQL.Operation.SHOW, schema, null) == null;
  }

  private void showTables() throws IOException {
    Pattern like = likePattern(sql.getShowOpLike());
    for (Schema schema : shownSchemas()) {
      List<VTable> tables = bypassPrivileges
          ? schema.getTables().stream().filter(t -> !t.isDummy()).collect(Collectors.toList())
          : schema.getAllowedVTables(sql.getUser(), SQL.Operation.SHOW);
      tables.stream().map(AbstractTable::getName).filter(name -> matches(like, name)).sorted()
          .forEach(name -> appendResults(row(schema, name)));
    }
  }

  private void showViews() throws IOException {
    Pattern like = likePattern(sql.getShowOpLike());
    for (Schema schema : shownSchemas()) {
      if (isSchemaShown(schema)) {
        schema.getAllViews().stream().map(View::getName).filter(name -> matches(like, name)).sorted()
            .forEach(name -> appendResults(row(schema, name)));
      }
    }
  }

  private Object[] row(Schema schema, String name) {
    return allSchemas() ? new Object[]{schema.getName(), name} : new Object[]{name};
  }

  private void showSchemas() {
    Pattern like = likePattern(sql.getShowOpLike());
    Schemas.getAll().stream().filter(this::isSchemaShown).map(Schema::getName).filter(name -> matches(like, name))
        .sorted().forEach(name -> appendResults(new Object[]{name}));
  }

  private void showAliases() {
    VTable only = sql.getVTable();
    List<Object[]> rows = new ArrayList<>();
    for (Schema schema : Schemas.getAll()) {
      for (AbstractTable table : schema.getAll()) {
        if (table.getAliasName() != null && (only == null || only == table)) {
          rows.add(new Object[]{table.getAliasName(), schema.getName(), table.getName()});
        }
      }
    }
    rows.sort(Comparator.comparing(r -> (String) r[0]));
    appendResults(rows);
  }

  private void showGrants() {
    List<Object[]> rows = new ArrayList<>();
    String user = sql.getUser();
    String[] tokens = StringUtils.split(statement.trim());
    boolean onWarehouse = tokens.length > 0 && "warehouse".equalsIgnoreCase(tokens[tokens.length - 1]);
    if (sql.getVTable() != null && !onWarehouse) {
      PrivilegeEntryPoint.getPrivileges(sql.getVTable(), rows, user);
    } else if (!onWarehouse && sql.getSchema() != null && Schemas.get(sql.getSchema()) != null) {
      PrivilegeEntryPoint.getPrivileges(Schemas.get(sql.getSchema()), rows, user);
    } else {
      PrivilegeEntryPoint.getPrivileges(rows, user);
    }
    appendResults(rows);
  }

  private void showIndexes(boolean oldFormat) throws IOException {
    VTable vtable = sql.getVTable();
    if (vtable == null) {
      throw new IOException("No table to show the indexes of");
    }
    for (Table table : vtable.getTables()) {
      String name = table.getName();
      String keys = String.join(",", table.getDimFieldRepresentations());
      String values = String.join(",", table.getValuesRepresentations());
      String aggregates = String.join(",", table.getAggregatesRepresentations());
      String prejoins = table.getJoins().stream().map(join -> join.getSql()).collect(Collectors.joining(";"));
      if (oldFormat) {
        appendResults(new Object[]{name, table.getCount(), table.getMemorySize(), keys, values, aggregates, prejoins});
      } else {
        appendResults(new Object[]{name, ParseShow.IndexKeys.MAIN.name(), String.valueOf(table.isMain())});
        appendResults(new Object[]{name, ParseShow.IndexKeys.COUNT.name(), String.valueOf(table.getCount())});
        appendResults(new Object[]{name, ParseShow.IndexKeys.SIZE.name(), String.valueOf(table.getMemorySize())});
        appendResults(new Object[]{name, ParseShow.IndexKeys.KEY.name(), keys});
        appendResults(new Object[]{name, ParseShow.IndexKeys.VALUE.name(), values});
        appendResults(new Object[]{name, ParseShow.IndexKeys.AGGREGATE.name(), aggregates});
        appendResults(new Object[]{name, ParseShow.IndexKeys.PREJOIN.name(), prejoins});
        appendResults(new Object[]{name, ParseShow.IndexKeys.ON_ERROR.name(), String.valueOf(table.hasFlag(Table.Flag.ON_ERROR))});
      }
    }
  }

  /**
   * A SHOW pattern: '*' and '%' stand for any text, '_' for one character, '|' separates
   * alternatives; case is ignored. Null matches everything.
   */
  static Pattern likePattern(String like) {
    if (StringUtils.isBlank(like)) {
      return null;
    }
    String unquoted = StringUtils.strip(like.trim(), "'\"`");
    StringBuilder regex = new StringBuilder();
    for (String alternative : unquoted.split("\\|")) {
      if (regex.length() > 0) {
        regex.append('|');
      }
      StringBuilder part = new StringBuilder();
      for (char c : alternative.trim().toCharArray()) {
        if (c == '*' || c == '%') {
          part.append(".*");
        } else if (c == '_') {
          part.append('.');
        } else {
          part.append(Pattern.quote(String.valueOf(c)));
        }
      }
      regex.append("(?:").append(part).append(')');
    }
    return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
  }

  private static boolean matches(Pattern like, String name) {
    return like == null || like.matcher(name).matches();
  }

  @Override
  public String toString() {
    return "Request[" + getId() + ":" + subRequestId + "] " + StringUtils.abbreviate(statement, 80);
  }
}
