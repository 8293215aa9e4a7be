/*
 * Loads one data source into a VTable on a node and reports progress and the outcome to the master
 * node. userExecute skips the load when the cluster is restarting or the table is missing, and can
 * run executeLoad as a Hadoop proxy user. executeLoad wraps the subclass's processExecuteLoad
 * between starting and stopping pre-join computing, waits for pending insert tasks, then always
 * closes the load session. Subclasses call cannotSendInsert before each row and route failures
 * through doError. All counters and messages live in one FileLoadStatus, which sendFeedback and
 * sendFinish copy into network messages.
 */
package io.lornelix.server.load;

import io.lornelix.Field;
import io.lornelix.KillQueryManager;
import io.lornelix.VTable;
import io.lornelix.ValueConverter;
import io.lornelix.conf.ConfHistoryOptions;
import io.lornelix.conf.ConfLimitOptions;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.exception.IndexTooBigException;
import io.lornelix.exception.LoadColumnException;
import io.lornelix.file.HadoopFile;
import io.lornelix.i18n.I18n;
import io.lornelix.joins.PreJoinExecutor;
import io.lornelix.joins.PreJoinSession;
import io.lornelix.server.Client;
import io.lornelix.server.Cluster;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.LoadFeedback;
import io.lornelix.server.net.message.LoadResponse;
import io.lornelix.server.query.BigIndexQueries;
import io.lornelix.util.DoubleParser;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

abstract class AbstractDataLoader extends DataLoader {

  private static final Logger LOGGER = LogManager.getLogger(AbstractDataLoader.class);
  /**
   * Arguments in order: table, field, current insert count (used as the line position),
   * load-column error count, cause message.
   */
  private static final String LOAD_ERROR_FORMAT = "Load failure for index %s on field, if provided, %s for insertion line %d. "
      + "Number of errors : %d. Message : \"%s\"";
  /**
   * Static, so it is shared by every loader in the process; the logged fileIndex counts files
   * started across all loads, not within one load.
   */
  private static final AtomicLong FILE_COUNTER = new AtomicLong();

  /**
   * These two rates are used as divisors in cannotSendInsert, so they must be nonzero.
   */
  private final int feedBackRate = ConfOtherOptions.LOAD_FEEDBACK_RATE.getInt();
  private final int logRate = ConfHistoryOptions.LOG_INSERT.getInt();
  private final long errorMax = ConfLimitOptions.ERROR_MAX.getLong();

  private final FileLoadStatus status = new FileLoadStatus();

  private final LoadSession loadSession;
  protected final LoadContext context;
  private final int masterNodeId;
  protected final VTable vTable;
  private final int uniqueId;
  private final long limit;
  private final String user;
  private final String tableName;
  protected final ValueConverter valueConverter;
  /**
   * Set by stopTask or by a client restart error; once true, rows stop, isAlive is false and no
   * feedback or finish message is sent.
   */
  private boolean emergencyStop;

  protected AbstractDataLoader(LoadContext context, int masterNodeId, VTable vTable, int uniqueId, long limit, String user, String tableName) {
    // A null table gives an empty table list so construction still succeeds; userExecute then
    // reports the missing table.
    this.loadSession = new LoadSession(this, vTable == null ? Collections.emptyList() : vTable.getTables());
    this.context = context;
    this.masterNodeId = masterNodeId;
    this.vTable = vTable;
    this.uniqueId = uniqueId;
    this.limit = limit;
    this.user = user;
    this.tableName = tableName;
    this.valueConverter = buildValueConverter(context);
  }

  private static ValueConverter buildValueConverter(LoadContext context) {
    boolean noCheck = context.getParams().isNoCheck();
    String locale = context.getParams().getLocale();
    NumberFormat numberFormat = DoubleParser.getNumberFormat(locale);
    ValueConverter.FloatingDecimalParser floatingDecimalParser = new NumberFormatFloatingDecimalParser(numberFormat);
    return new ValueConverter(false, noCheck, false, null, floatingDecimalParser);
  }

  @Override
  public LoadContext getContext() {
    return context;
  }

  @Override
  public int getMasterNodeId() {
    return masterNodeId;
  }

  public VTable getTable() {
    return vTable;
  }

  @Override
  public int getUniqueId() {
    return uniqueId;
  }

  public String getUser() {
    return user;
  }

  /**
   * Counts the row as inserted before it is sent; doError or handleLoadColumnException undo that
   * count if the row fails. With feedBackRate 1000, feedback goes out at the 1000th, 2000th, ...
   * row.
   */
  protected boolean cannotSendInsert() {
    if (emergencyStop) {
      return true;
    }

    // send feedback if needed
    status.incInsert();
    if (status.getNbInsert() % feedBackRate == 0) {
      sendFeedback();
    }

    // log progress
    if (status.getNbInsert() % logRate == 0) {
      LOGGER.info("Request (" + uniqueId + ")" + status.getNbInsert() + " rows inserted into table " + vTable);
    }

    // stop if we loaded enough lines
    if (-1L != limit && status.getNbInsert() + status.getNbError() > limit) {
      status.setNbInsert(limit - status.getNbError());
      return true;
    }

    // Sets a fatal reason, which also makes isAlive return false.
    if (status.getNbError() >= errorMax) {
      status.setError("Too many errors during load, see logs for detailed errors.");
      status.setFatal(FileLoadStatus.Reason.TOO_MANY_LOAD_ERROR);
      return true;
    }

    return isKilled();
  }

  @Override
  public boolean isAlive() {
    if (emergencyStop) {
      return false;
    }
    if (isKilled()) {
      return false;
    }
    // Alive means not stopped, not killed and no fatal reason recorded.
    return null == status.getFatal();
  }

  protected abstract boolean isErrorFatal();

  @Override
  public void doError(Throwable e) {
    // The subclass decides whether an error ends the load; file-based loaders return false, so
    // their errors are only counted.
    FileLoadStatus.Reason reason = isErrorFatal() ? FileLoadStatus.Reason.LOAD_EXCEPTION : null;
    doError(e, reason);
  }

  @Override
  public void doError(Throwable e, FileLoadStatus.Reason reason) {
    // special case, we do nothing, we are planning to stop
    if (e instanceof Client.ClientRestartException) {
      LOGGER.error("Load failure due to node down, client will restart...");
      emergencyStop = true;
      return;
    }
    // On a table flagged LIMITED an oversized index counts as a warning, not an error, and the row
    // keeps its insert count.
    if (e instanceof IndexTooBigException && vTable.hasFlag(VTable.Flag.LIMITED)) {
      status.incWarning();
      status.setWarning(e.getMessage());
      return;
    }

    // set reason and exception
    status.setError(e.getMessage());
    if (null != reason) {
      status.setFatal(reason);
    }
    // Column conversion errors do their own counting and capped logging.
    if (e instanceof LoadColumnException) {
      handleLoadColumnException((LoadColumnException) e);
      return;
    }
    status.incError();

    // if we successfully insert that line, we observed an error when sending it to the cluster
    if (status.getNbInsert() > 0) {
      status.decInsert();
    }

    status.setException(e);

    // Only the first error is logged with its stack trace; later ones log just the message until
    // LOAD_LOG_ERROR_MAX is reached.
    if (status.getNbError() == 1 || status.getNbError() == Long.MAX_VALUE) {
      LOGGER.error("Load failure", e);
    } else if (status.getNbError() < ConfLimitOptions.LOAD_LOG_ERROR_MAX.getLong()) {
      LOGGER.error("Load failure " + e.getMessage());
    }
  }

  /**
   * Counts the row as an error instead of an insert, without the zero guard used in doError.
   * Example with a cap of 50: errors 1 to 49 are logged (the first with the cause's stack trace),
   * the 50th logs a notice that logging stops, and later ones are silent. The status message is
   * only updated when an error is logged.
   */
  protected void handleLoadColumnException(LoadColumnException loadColumnException) {
    Throwable cause = loadColumnException.getCause();
    status.incError();
    status.decInsert();
    status.incLoadColumnError();
    long logErrorMax = ConfLimitOptions.LOAD_LOG_ERROR_MAX.getLong();
    if(status.getNbLoadColumnError() == logErrorMax) {
      LOGGER.error("There is " + status.getNbLoadColumnError() + " on " + logErrorMax
              + " maximum errors during load for conversion type. We won't print anymore message. "
              + "You can increase the property 'log.load.error.max' to see more error logs of this type.");
      return;
    } else if(status.getNbLoadColumnError() > logErrorMax) {
      return;
    }
    String message = String.format(LOAD_ERROR_FORMAT,
        loadColumnException.getTable(), loadColumnException.getField(), status.getNbInsert(),
        status.getNbLoadColumnError(), cause.getMessage());
    if (status.getNbLoadColumnError() == 1) {
      LOGGER.error(message, cause);
    } else {
      LOGGER.error(message);
    }
    status.setError(message);
  }

  /**
   * Any Throwable is reported through doError, and the load session is closed on every path.
   */
  private void executeLoad() {
    try {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Start loading " + context.getPath());
      }

      // check if the load was not killed
      if (isKilled()) {
        return;
      }

      // check we are in a supported situation
      if (checkLoadOnSwappedTable(vTable)) {
        return;
      }

      boolean isInterrupted = false;
      // Stopped in the inner finally so pre-join computing ends even on failure, and told whether
      // the row loop was cut short.
      PreJoinSession preJoinSession = PreJoinExecutor.getInstance().startJoinComputing(vTable);
      try {
        // start function in abstract class
        loadSession.setPreJoinContext(preJoinSession);
        isInterrupted = processExecuteLoad();
        // Waits for queued inserts before pre-join computing is stopped.
        loadSession.waitForAllInsertRowTasks();
      } finally {
        PreJoinExecutor.getInstance().stopJoinComputing(preJoinSession, isInterrupted);
      }

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Done loading " + context.getPath());
      }
    } catch (Throwable e) {
      doError(e);
    } finally {
      // close the load session ending all current task
      loadSession.close();
    }
  }

  /**
   * Subclasses read the source, call cannotSendInsert per row, and return true when they stop
   * early.
   */
  protected abstract boolean processExecuteLoad() throws Exception;

  protected void sendInsertRow(Object[] row, Client.LineInsertContext context) throws Exception {
    loadSession.insertRow(vTable, row, uniqueId, context);
  }

  @Override
  public void userExecute(int iCore) {
    // During a cluster restart nothing is loaded and nothing is reported.
    if (Cluster.getInstance().getStatus().isRestarting()) {
      return;
    }
    if (vTable == null) {
      // A missing table is a fatal error, so the finish message carries LOAD_EXCEPTION.
      doError(new IllegalArgumentException(String.format("Table (%s) not found", tableName)),
          FileLoadStatus.Reason.LOAD_EXCEPTION);
      return;
    }
    FILE_COUNTER.incrementAndGet();
    LOGGER.info("Loading partition {}: {} (fileIndex={}) into {}", context.getPrefix(), context.getMaskedPath(), FILE_COUNTER, vTable.getName());
    // With impersonation, executeLoad runs as a proxy user built on HadoopFile's login user; an
    // empty user name throws before any loading.
    if (impersonateExecution()) {
      try {
        if (StringUtils.isEmpty(user)) {
          throw new IOException("No user provided for impersonation.");
        }
        UserGroupInformation ugi = UserGroupInformation.createProxyUser(user, HadoopFile.getUGI());
        ugi.doAs((PrivilegedExceptionAction<Void>) () -> {
          executeLoad();
          return null;
        });
      } catch (IOException | InterruptedException e) {
        doError(e);
        LOGGER.error("Fail creating the proxy user.", e);
      }
    } else {
      executeLoad();
    }
  }

  protected abstract boolean impersonateExecution();

  @Override
  public void end() {
    // remove the load from the kill query manager
    KillQueryManager.getInstance().remove(this, uniqueId);

    // send finish
    sendFinish();
  }

  private void sendFinish() {
    if (!emergencyStop) {
      // if Long.MAX_VALUE, we store it as 1 for history
      long nbErrorToPrint = status.getNbError() == Long.MAX_VALUE ? 1 : status.getNbError();
      LOGGER.info("Request ({}) - Load finish {}: {} inserts, {} errors.",
          uniqueId, context.getMaskedPath(), status.getNbInsert(), nbErrorToPrint);
      // The response carries the raw error count, including Long.MAX_VALUE, while only the log
      // shows 1.
      LoadResponse.Builder builder = LoadResponse.newBuilder()
          .setRequestUniqueId(uniqueId)
          .setPath(context.getPath())
          .setInsertCount(status.getNbInsert())
          .setErrorCount(status.getNbError())
          .setWarningCount(status.getNbWarning());
      if (null != status.getFatal()) {
        builder.setReason(status.getFatal().toString());
      }
      if (null != status.getError()) {
        builder.setErrorMessage(status.getError());
      }
      if (null != status.getWarning()) {
        builder.setWarningMessage(status.getWarning());
      }
      // Adds the per-node counts of submitted inserts kept by the load session.
      loadSession.submittedInsertCounters().forEach((nodeId, counter) -> builder.putSubmittedInsertCounters(nodeId, counter.get()));

      NetworkService.instance().sendToNode(masterNodeId, builder.build());
    } else {
      LOGGER.warn("Did not send load finish due to emergency stop...");
    }
  }

  /**
   * Same counts and messages as the finish message, without the per-node counters.
   */
  private void sendFeedback() {
    if (!emergencyStop) {
      LoadFeedback.Builder builder = LoadFeedback.newBuilder()
          .setRequestUniqueId(uniqueId)
          .setPath(context.getPath())
          .setInsertCount(status.getNbInsert())
          .setErrorCount(status.getNbError())
          .setWarningCount(status.getNbWarning());
      if (null != status.getFatal()) {
        builder.setReason(status.getFatal().toString());
      }
      if (null != status.getError()) {
        builder.setErrorMessage(status.getError());
      }
      if (null != status.getWarning()) {
        builder.setWarningMessage(status.getWarning());
      }
      NetworkService.instance().sendToNode(masterNodeId, builder.build());
    }
  }

  @Override
  public boolean isSafelyKillable() {
    return true;
  }

  @Override
  public void stopTask() {
    // Same effect as a client restart error: rows stop and no finish message is sent.
    emergencyStop = true;
  }

  @Override
  public boolean isStopped() {
    return emergencyStop;
  }

  protected boolean checkLoadOnSwappedTable(VTable table) {
    if (!BigIndexQueries.BIG_INDEX_ENABLE && table.hasSwappedIndex()) {
      status.setError(I18n.getCaption("bigindex.insertion.on.swapped.structure"));
      status.setFatal(FileLoadStatus.Reason.LOAD_EXCEPTION);
      return true;
    }
    return false;
  }

  /**
   * Counts only fields without a calculation source. Example: 5 fields, 2 calculated, gives 3.
   */
  protected int computeFieldNumbers() {
    // get the number of 'real' fields
    int nbFields = 0;
    for (Field fi : vTable.fields) {
      if (fi.calcSource == null) {
        nbFields++;
      }
    }
    return nbFields;
  }
}
