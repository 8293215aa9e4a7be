/*
 * Coordinates a LOAD on the master: it checks index access and size limits, sends load orders to
 * nodes according to the data format (select, in-memory rows, JDBC or files), then blocks until
 * every sent load has reported and every node has executed the inserts it submitted. A
 * LoadOperationContext, stored as a request attribute, is the shared state: the entry points
 * create and remove it, the network handlers for node messages update its counters and fatal
 * error, and the waiting steps read it. After each wait, a recorded fatal error kills the request.
 * A commit is only attempted after a LOAD that raised no exception and left no error.
 */
package io.lornelix.server.operation.load;

import io.lornelix.KillQueryManager;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.conf.ConfLimitOptions;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.exception.IndexTooBigException;
import io.lornelix.file.PartFile;
import io.lornelix.i18n.I18n;
import io.lornelix.jdbc.JDBCConnect;
import io.lornelix.server.ImportParameters;
import io.lornelix.server.Master;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.load.FileLoadStatus;
import io.lornelix.server.load.LoadContext;
import io.lornelix.server.load.LoadHelper;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.LoadErrorResponse;
import io.lornelix.server.net.message.LoadExecutedInsertsSummary;
import io.lornelix.server.net.message.LoadFeedback;
import io.lornelix.server.net.message.LoadInsertsExecutionError;
import io.lornelix.server.net.message.LoadJdbcRequest;
import io.lornelix.server.net.message.LoadMemoryRequest;
import io.lornelix.server.net.message.LoadResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.server.operation.common.FatalError;
import io.lornelix.server.operation.common.KillOperationHelper;
import io.lornelix.server.operation.index_state.IndexStateMasterOperation;
import io.lornelix.tree.LoadParameters;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntSupplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;

/**
 * Exécution d'une requête LOAD sur le serveur master.
 *
 * <p>Le master ordonne aux nodes de lire les fichiers à importer et d'ajouter les documents dans le cluster. Celles-ci réalisent cette tache et
 * renvoient les statuts des chargements au master.
 */
public class LoadMasterOperation {

  /**
   * Fallback error text for a fatal status whose error message is empty or absent.
   */
  private static final String DEFAULT_KILL_MESSAGE = "Load killed by user";

  /**
   * Exécution de la requête LOAD.
   */
  public static void execute(Request request) throws Exception {
    // The context must be attached before any load is sent, because node responses reach it only
    // through this attribute; the handlers use ifPresent, so messages arriving after removal are
    // ignored.
    LoadOperationContext context = new LoadOperationContext();
    request.setAttribute(LoadOperationContext.ATTRIBUTE_KEY, context);
    try {
      // Checks, sending and both waits run under the request's read protection; the commit is
      // launched only after that section returns normally.
      RequestLockHelper.executeReadProtected(request, () -> performLoad(request, context));
      commitIfNeeded(request);
    } finally {
      // Removed in finally so that late node messages for this request no longer touch the
      // counters.
      request.removeAttribute(LoadOperationContext.ATTRIBUTE_KEY);
    }
  }

  /**
   * Exécution de la requête LOAD pour l'import quand il n'y a qu'un table à déplacer.
   */
  public static void executeForImport(Request request, Schemas.SchemaTable fromTable, ImportParameters params, List<String> globSplit)
      throws Exception {
    LoadOperationContext context = new LoadOperationContext();
    request.setAttribute(LoadOperationContext.ATTRIBUTE_KEY, context);
    try {
      // Each glob goes to the next node from the round-robin supplier, spreading the import files
      // over the cluster.
      IntSupplier supplier = NetworkService.instance().createRoundRobinNodeSupplier();
      int submittedLoads = 0;
      for (String glob : globSplit) {
        submittedLoads += LoadFileOperation.performLoadFileForImport(request, context, fromTable, params, supplier.getAsInt(), glob);
      }
      // Must be set before waiting, because the load wait compares the finished counter with this
      // number; responses that arrive earlier are still counted.
      context.setSubmittedLoads(submittedLoads);
      request.getInfos().addSubmittedTask(submittedLoads);
      waitForLoadAndInserts(request, context);
    } finally {
      request.removeAttribute(LoadOperationContext.ATTRIBUTE_KEY);
    }
  }

  /**
   * Exécution de la requête LOAD pour l'import quand il y a plusieurs tables dans un schéma à déplacer.
   */
  public static void executeForImport(Request request, List<PartFile> partsFiles) throws Exception {
    // Voir LoadFileOperation.performLoadFileForImport pour plus de détail sur ce processus
    LoadOperationContext context = new LoadOperationContext();
    request.setAttribute(LoadOperationContext.ATTRIBUTE_KEY, context);
    try {
      // Same flow as the single-table import, with one part file per submission instead of one
      // glob.
      IntSupplier supplier = NetworkService.instance().createRoundRobinNodeSupplier();
      int submittedLoads = 0;
      for (PartFile partsFile : partsFiles) {
        submittedLoads += LoadFileOperation.performLoadFileForImport(request, context, supplier.getAsInt(), partsFile);
      }
      context.setSubmittedLoads(submittedLoads);
      request.getInfos().addSubmittedTask(submittedLoads);
      waitForLoadAndInserts(request, context);
    } finally {
      request.removeAttribute(LoadOperationContext.ATTRIBUTE_KEY);
    }
  }

  /**
   * Order matters: index checks and size limits come before anything is sent, then the loads are
   * sent, then the two waits run.
   */
  private static void performLoad(Request request, LoadOperationContext context) throws IOException {
    try {
      SQL sql = request.getSql();
      // On vérifie que tous les index sont accessibles.
      IndexStateMasterOperation.checkIndexes(request, sql.getVTable());

      // Avant d'envoyer des chargements, nous devons vérifier qu'ils ne dépasseront pas une taille ou un nombre de document déterminé.
      // Si c'est le cas, nous coupons la requête avant d'envoyer des chargements aux nodes.
      for (Table table : sql.getVTable().getTables()) {
        // The limit check runs before any load is sent, so an oversized table aborts the request
        // without any node having started loading.
        if (table.isCurrentLoadIsTooBig()) {
          throw new IndexTooBigException(table.getCurrentLoadTooBigError());
        }
      }
      int submittedLoads = sendLoads(request, context);
      context.setSubmittedLoads(submittedLoads);
      request.getInfos().addSubmittedTask(submittedLoads);
      waitForLoadAndInserts(request, context);
    } finally {
      // Load infos are added even when a check, a send or a wait throws.
      request.addLoadInfos();
    }
  }

  /**
   * Any format other than SELECT, MEMORY and JDBC is handled as a file load; the returned count is
   * the number of load responses to wait for.
   */
  private static int sendLoads(Request request, LoadOperationContext context) throws IOException {
    LoadContext.Format format = request.getSql().getLoadParameters().getDataFormat();
    switch (format) {
      case SELECT:
        return performLoadSelect(request);
      case MEMORY:
        return performLoadMemory(request, context);
      case JDBC:
        return performLoadJdbc(request, context);
      default:
        return LoadFileOperation.performFileLoad(request, context);
    }
  }

  /**
   * Runs the data sample text as a hidden SELECT for the same user, then streams its result rows
   * to the nodes while that request runs.
   */
  private static int performLoadSelect(Request request) throws IOException {
    Master master = Master.get();
    String selectQuery = request.getSql().getLoadParameters().getDataSample();
    Request selectRequest = master.createHiddenRequest(selectQuery, request.getSql().getUser());
    selectRequest.getSql().setOperation(SQL.Operation.SELECT);
    return master.executeProcessAndCleanRequest(selectRequest, runningRequest -> sendSelectedLines(request, runningRequest));
  }

  private static int sendSelectedLines(Request request, Request runningRequest) throws IOException {
    // le select a fonctionné ?
    if (runningRequest.hasError()) {
      String message = "Can't perform select request. Error is : " + runningRequest.getErrorMessage();
      request.setError(message);
      throw new IOException(message);
    }
    // try-with-resources closes the session even when a send fails.
    try (LoadSelectSession session = new LoadSelectSession(
        request.getInfos().getUniqueId(),
        request.getSql().getUser(),
        request.getSql().getVTable(),
        runningRequest.getSql().getSelectFieldType()
    )) {
      // Rows are pulled in configured chunks until an empty list comes back; for example, 2500
      // rows with a chunk of 1000 give sends of 1000, 1000 and 500, then the loop stops.
      long chunk = ConfLimitOptions.REQUEST_RESULT_CHUNK_SIZE.getInt();
      for (List<Object[]> result; !(result = runningRequest.getResults(chunk)).isEmpty(); ) {
        session.send(result);
      }
      // The session count becomes the submitted load count that the load wait expects.
      return session.sessionsCount();
    }
  }

  /**
   * Packs every in-memory row into a single message sent to one random node.
   */
  private static int performLoadMemory(Request request, LoadOperationContext context) {
    QueryInfo info = request.getInfos();
    SQL sql = request.getSql();
    VTable vTable = sql.getVTable();

    LoadMemoryRequest.Builder builder = LoadMemoryRequest
        .newBuilder()
        .setRequestUniqueId(info.getUniqueId())
        .setUser(sql.getUser())
        .setSchemaName(vTable.getSchema().getName())
        .setVTableName(vTable.getName());
    // Each row array becomes one DataLine, keeping the column order.
    sql.getLoadParameters()
        .getData()
        .stream()
        .map(Arrays::asList)
        .map(l -> LoadMemoryRequest.DataLine.newBuilder().addAllLine(l))
        .forEach(builder::addDataLines);
    // If the send fails, addLoadInError counts the load as finished, so the load wait cannot hang
    // on a response that will never come.
    return NetworkService
        .instance()
        .sendToOneRandomNode(
            builder.build(),
            ChannelFutureUtils.doOnError(context::addLoadInError)
        );
  }

  /**
   * Sends the JDBC connection settings and statement to one random node, which rebuilds the
   * connection from these fields.
   */
  private static int performLoadJdbc(Request request, LoadOperationContext context) {
    QueryInfo info = request.getInfos();
    SQL sql = request.getSql();
    VTable vTable = sql.getVTable();
    LoadParameters loadParameters = sql.getLoadParameters();
    JDBCConnect jdbcConnect = loadParameters.getDataJdbc();
    // The data prefix is used as the JDBC statement; a null user, password or driver version is
    // sent as an empty string.
    LoadJdbcRequest loadJdbcRequest = LoadJdbcRequest
        .newBuilder()
        .setRequestUniqueId(info.getUniqueId())
        .setUser(sql.getUser())
        .setSchemaName(vTable.getSchema().getName())
        .setVTableName(vTable.getName())
        .setLimit(LoadHelper.retrieveLimit(loadParameters))
        .setSkip(loadParameters.getSkip())
        .setNoCheck(loadParameters.isNoCheck())
        .setJdbcStatement(loadParameters.getDataPrefix())
        .setJdbcUrl(jdbcConnect.getUrl())
        .setJdbcUser(null == jdbcConnect.getUser() ? "" : jdbcConnect.getUser())
        .setJdbcPassword(null == jdbcConnect.getPassword() ? "" : jdbcConnect.getPassword())
        .setJdbcDriverVersion(null == jdbcConnect.getDriverVersion() ? "" : jdbcConnect.getDriverVersion())
        .build();
    return NetworkService.instance().sendToOneRandomNode(loadJdbcRequest, ChannelFutureUtils.doOnError(context::addLoadInError));
  }

  /**
   * The insert wait must follow the load wait: submitted insert counters only become complete once
   * every load response has arrived, and with missing node entries the insert check could pass too
   * early.
   */
  private static void waitForLoadAndInserts(Request request, LoadOperationContext context) throws IOException {
    // On attend la fin de tous les loads, ou l'erreur fatale
    request.waitFinished(context.loadFinishedSynchronizer());
    checkFatalError(request, context);
    // on attend l'exécution de toutes les insertions, ou l'erreur fatale
    request.waitFinished(context.executedInsertsSynchronizer());
    checkFatalError(request, context);
  }

  /**
   * Skips commit when the request is in error, when the operation is not LOAD (as for imports), or
   * in manual-commit mode unless the table is temporary; only SELECT and MEMORY formats trigger a
   * commit here.
   */
  private static void commitIfNeeded(Request request) throws IOException {
    if (request.hasError()) {
      return;
    }
    if (SQL.Operation.LOAD != request.getOperation()) {
      return;
    }
    VTable vTable = request.getSql().getVTable();
    if (!vTable.isTemporaryTable() && !ConfOtherOptions.AUTOCOMMIT_INSERT.getBoolean()) {
      // nous sommes dans le cas du mode manual commit, il faudra que l'utilisateur lance explicitement un commit.
      return;
    }
    LoadContext.Format dataFormat = request.getSql().getLoadParameters().getDataFormat();
    if (LoadContext.Format.SELECT == dataFormat) {
      Master.get().launchHiddenCommit(request);
    } else if (LoadContext.Format.MEMORY == dataFormat) {
      Master.get().launchCommit(request);
    }
  }

  @RequestNetMessageHandler
  public static void onLoadResponse(int nodeId, Request request, LoadResponse message) {
    FileLoadStatus fileLoadStatus = new FileLoadStatus();
    fileLoadStatus.setNbInsert(message.getInsertCount());
    fileLoadStatus.setNbError(message.getErrorCount());
    if (message.hasReason()) {
      fileLoadStatus.setFatal(FileLoadStatus.Reason.valueOf(message.getReason()));
    }
    if (message.hasErrorMessage()) {
      fileLoadStatus.setError(message.getErrorMessage());
    }
    if (message.hasWarningMessage()) {
      fileLoadStatus.setWarning(message.getWarningMessage());
    }
    updateStatus(request, true, message.getPath(), fileLoadStatus);
    request.getInfos().incrementFinishedTask();

    // addNodeSubmittedInserts also counts the load as finished, which wakes the load wait.
    request.<LoadOperationContext>getAttribute(LoadOperationContext.ATTRIBUTE_KEY)
        .ifPresent(context -> context.addNodeSubmittedInserts(message.getSubmittedInsertCountersMap()));
  }

  @RequestNetMessageHandler
  public static void onLoadErrorResponse(int nodeId, Request request, LoadErrorResponse message) {
    FileLoadStatus fileLoadStatus = new FileLoadStatus();
    fileLoadStatus.setError(message.getErrorMessage());
    fileLoadStatus.setFatal(FileLoadStatus.Reason.valueOf(message.getReason()));
    updateStatus(request, true, message.getPath(), fileLoadStatus);
    request.getInfos().incrementFinishedTask();

    request.<LoadOperationContext>getAttribute(LoadOperationContext.ATTRIBUTE_KEY)
        .ifPresent(LoadOperationContext::addLoadInError);
  }

  @RequestNetMessageHandler
  public static void onLoadFeedback(int nodeId, Request request, LoadFeedback message) {
    FileLoadStatus fileLoadStatus = new FileLoadStatus();
    fileLoadStatus.setNbInsert(message.getInsertCount());
    fileLoadStatus.setNbError(message.getErrorCount());
    if (message.hasReason()) {
      fileLoadStatus.setFatal(FileLoadStatus.Reason.valueOf(message.getReason()));
    }
    if (message.hasErrorMessage()) {
      fileLoadStatus.setError(message.getErrorMessage());
    }
    if (message.hasWarningMessage()) {
      fileLoadStatus.setWarning(message.getWarningMessage());
    }
    updateStatus(request, false, message.getPath(), fileLoadStatus);
  }

  @RequestNetMessageHandler
  public static void onLoadExecutedInsertsSummary(int nodeId, Request request, LoadExecutedInsertsSummary message) {
    request.<LoadOperationContext>getAttribute(LoadOperationContext.ATTRIBUTE_KEY)
        .ifPresent(context -> context.addNodeExecutedInserts(nodeId, message.getExecutedInsertCount()));
  }

  @RequestNetMessageHandler
  public static void onLoadInsertsExecutionError(int nodeId, Request request, LoadInsertsExecutionError message) {
    FileLoadStatus fileLoadStatus = new FileLoadStatus();
    fileLoadStatus.setAdditive(true);
    fileLoadStatus.setError(message.getErrorMessage());
    fileLoadStatus.setNbError(1L);
    if (message.hasReason()) {
      fileLoadStatus.setFatal(FileLoadStatus.Reason.valueOf(message.getReason()));
    }
    updateStatus(request, false, message.getPath(), fileLoadStatus);
    RequestHelper.handleError(request, message.getErrorMessage(), Level.ERROR);

    request.<LoadOperationContext>getAttribute(LoadOperationContext.ATTRIBUTE_KEY)
        .ifPresent(context -> context.addNodeInsertExecutionInError(nodeId));
  }

  /**
   * Merges the status into the query infos, then escalates it: if there is no fatal reason yet and
   * the total errors exceed ERROR_MAX (for example 101 errors with a maximum of 100), the status
   * becomes TOO_MANY_LOAD_ERROR. A fatal status records a FatalError in the context; the context
   * keeps only the first one, and it ends both waits.
   */
  private static void updateStatus(Request request, boolean end, String path, FileLoadStatus status) {
    QueryInfo info = request.getInfos();
    info.updateLoadInfo(end, path, status);
    long nbErrors = info.getLoadStatus().getTotalError();
    request.setNbErrors(nbErrors);
    if (null == status.getFatal() && nbErrors > ConfLimitOptions.ERROR_MAX.getLong()) {
      status.setError(I18n.getCaption("load.error.too-many-errors"));
      status.setFatal(FileLoadStatus.Reason.TOO_MANY_LOAD_ERROR);
    }
    if (status.getNbWarning() > 0L) {
      // Only the first warning is kept on the query infos.
      info.setWarningIfAbsent(status.getWarning());
    }
    if (status.getFatal() != null) {
      String statusError = status.getError();
      status.setError(StringUtils.isEmpty(statusError) ? DEFAULT_KILL_MESSAGE : statusError);
      KillQueryManager.KillReason killReason = FileLoadStatus.toKillReason(status.getFatal());
      String errorMessage = I18n.getCaption("load.error.fatal-error", status.getError());
      request
          .<LoadOperationContext>getAttribute(LoadOperationContext.ATTRIBUTE_KEY)
          .ifPresent(context -> context.setFatalError(new FatalError(killReason, errorMessage)));
    }
  }

  /**
   * Only a recorded fatal error triggers the kill helper, which is given IOException::new to build
   * its exception.
   */
  private static void checkFatalError(Request request, LoadOperationContext context) throws IOException {
    FatalError fatalError = context.fatalError();
    if (null != fatalError) {
      KillOperationHelper.killOnFatalError(request, fatalError, IOException::new);
    }
  }
}
