package io.lornelix.jdbc.external;

import com.foundationdb.sql.StandardException;

import io.lornelix.Delegate;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.i18n.I18n;
import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.server.Cluster;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.operation.synchronize.SynchronizeHelper;
import io.lornelix.util.Scheduling;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.ScheduleBuilder;
import org.quartz.SimpleScheduleBuilder;

/**
 * Special synchronization for external tables using streams. For each watched table a stream and a history table
 * are created on the external system, and the watched tables are synchronized on a schedule.
 */
public class ExternalWatcher extends Scheduling {

  private final static Logger LOGGER = LogManager.getLogger(ExternalWatcher.class);
  private final static String TRIGGER_GROUP = "externalWatcher";
  private final static String TRIGGER_NAME = "snowflake";

  /**
   * Holds the full names of watched tables. A concurrent key set, because add and remove can run
   * while the scheduled job iterates over it; duplicates are ignored, so two callers racing past
   * the checks still leave one entry.
   */
  private final Set<String> tables = ConcurrentHashMap.newKeySet();

  // Singleton
  private ExternalWatcher() {
    super(TRIGGER_GROUP, TRIGGER_NAME, WatcherJob.class);
    // Scheduling starts as soon as the instance is built, which is on the first getInstance call.
    schedule();
  }

  /**
   * The holder class is initialized only on first access, and the JVM makes that initialization
   * thread-safe, so exactly one watcher exists.
   */
  private static class ExternalWatcherHolder {
    private static final ExternalWatcher INSTANCE = new ExternalWatcher();
  }

  public static ExternalWatcher getInstance() {
    return ExternalWatcherHolder.INSTANCE;
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  @Override
  protected ScheduleBuilder getSchedule() {
    // A configured cron expression takes precedence over the fixed rate; with neither, a rate of
    // zero or less yields a null schedule.
    ScheduleBuilder cron = buildCron(ConfOtherOptions.EXTERNAL_SYNC_CRON);
    if (cron != null) {
      return cron;
    }
    int seconds = ConfOtherOptions.EXTERNAL_SYNC_RATE.getInt();
    if (seconds <= 0) {
      return null;
    }
    // A rate of 300 fires every five minutes; a missed firing runs at once instead of being
    // skipped.
    return SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(seconds).repeatForever()
        .withMisfireHandlingInstructionFireNow();
  }

  //
  // Addition and removal of table to watch
  //

  /**
   * Spy on the following table if the table isn't registered already and
   * if the spy can watch it
   *
   * @param vt the table being spied
   */
  public void addSpy(VTable vt) {
    // Unlike add, this only registers a table whose stream already exists on the external system;
    // nothing is created.
    if (tables.contains(vt.getFullName())) {
      return;
    }
    if (!SynchronizeHelper.supportStreamSynchronization(vt)) {
      return;
    }
    JDBCDelegation deleg = Delegate.getDelegator(vt);
    if (!checkStream(vt, deleg)) {
      return;
    }
    tables.add(vt.getFullName());
  }

  /**
   * Add the following table for synchronization if possible
   *
   * @param vt the table to add
   * @throws StandardException if the stream can't be created
   */
  public void add(VTable vt) throws StandardException {
    if (tables.contains(vt.getFullName())) {
      return;
    }
    if (!SynchronizeHelper.supportStreamSynchronization(vt)) {
      return;
    }
    JDBCDelegation deleg = Delegate.getDelegator(vt);
    if (!checkIsTable(vt, deleg)) {
      return;
    }

    // If creation throws, the table is not registered. On hosts other than the Primary Master
    // creation is skipped, but the table is still registered.
    createStream(vt, deleg);
    tables.add(vt.getFullName());
  }


  /**
   * Remove from the watcher the following table if possible
   *
   * @param vt the table to remove
   */
  public void remove(VTable vt) {
    // Uses the broader maySupport check and does not require the table to be registered, so the
    // external objects are dropped even for unwatched tables.
    if (!SynchronizeHelper.maySupportStreamSynchronization(vt)) {
      return;
    }
    JDBCDelegation deleg = Delegate.getDelegator(vt);
    if (!checkIsTable(vt, deleg)) {
      return;
    }

    // Drop the stream and its history table if they exist
    dropStream(vt, deleg);
    // The name leaves the local set even on hosts where dropStream did nothing.
    tables.remove(vt.getFullName());
  }

  /**
   * Any failure, including a connection error, yields false with a warning; nothing is rethrown.
   */
  private boolean checkIsTable(VTable vt, JDBCDelegation deleg) {
    ExternalTable table = new ExternalTable(vt);
    Dialect dialect = deleg.getDialect();
    dialect.addExpression("SHOW TABLES LIKE '");
    dialect.addExpression(table.getTable());
    dialect.addExpression("'");
    dialect.addInSchema(table);
    String sql = dialect.getSQL();

    // The object is a table only if it is listed by SHOW TABLES
    try (Connection con = Delegate.getConnection(vt.getJdbcUri(), "") ){
      try( Statement st = Delegate.createStatement(con); ) {
        try( ResultSet res = Delegate.executeQuery(st, sql, false) ) {
          if (!res.next()) {
            LOGGER
                .warn("Object " + vt.getJdbcTableFullName() + " is not a table, "
                    + " no synchronization will occur.");
            return false;
          }
        }
      }
    }
    catch (Exception ex) {
      LOGGER.warn("Fail checking table on " + vt.getJdbcTableFullName() + ", no synchronization will occur.");
      return false;
    }
    return true;
  }

  private boolean historyExist(VTable vt, ExternalTable table, ExternalTable history, JDBCDelegation deleg) {

    Dialect dialect = deleg.getDialect();
    dialect.addExpression("SHOW TABLES LIKE '");
    dialect.addExpression(history.getTable());
    dialect.addExpression("'");
    // The history table is searched in the watched table's schema, where createStream puts it.
    dialect.addInSchema(table);
    String sql = dialect.getSQL();

    // Any failure is treated as a missing history table
    try (Connection con = Delegate.getConnection(vt.getJdbcUri(), "") ){
      try( Statement st = Delegate.createStatement(con); ) {
        try( ResultSet res = Delegate.executeQuery(st, sql, false) ) {
          return res.next();
        }
      }
    }
    catch (Exception ex) {
      return false;
    }
  }

  private boolean checkStream(VTable vt, JDBCDelegation deleg) {
    ExternalTable table = new ExternalTable(vt);
    ExternalTable stream =
        new ExternalTable(table.getDb(), table.getSchema(), SynchronizeHelper.getStreamName(vt));

    Dialect dialect = deleg.getDialect();
    dialect.addExpression("DESCRIBE STREAM ");
    dialect.addTable(stream);
    String sql = dialect.getSQL();

    // The stream exists only if DESCRIBE STREAM returns a row
    try (Connection con = Delegate.getConnection(vt.getJdbcUri(), "") ){
      try( Statement st = Delegate.createStatement(con); ) {
        try( ResultSet res = Delegate.executeQuery(st, sql, false) ) {
          if (!res.next()) {
            LOGGER.warn("Fail checking stream on " + vt.getJdbcTableFullName()
                + ", no row detected, " + " no synchronization will occur.");
            return false;
          }
        }
      }
    }
    catch (Exception ex) {
      LOGGER.warn("Fail checking stream on " + vt.getJdbcTableFullName() + ", no synchronization will occur.");
      return false;
    }
    return true;
  }

  private void dropStream(VTable vt, JDBCDelegation deleg) {
    // Only Primary Master changes the external system
    if (!Cluster.getInstance().getHost().isPrimaryMaster()) {
      return;
    }
    ExternalTable table = new ExternalTable(vt);
    ExternalTable stream =
        new ExternalTable(table.getDb(), table.getSchema(), SynchronizeHelper.getStreamName(vt));
    ExternalTable history =
        new ExternalTable(table.getDb(), table.getSchema(), SynchronizeHelper.getHistoryStreamName(vt));

    // Check if history exist
    if (!historyExist(vt, table, history, deleg)) {
      return;
    }

    // Prepare the drop statement
    Dialect dialect = deleg.getDialect();
    dialect.addExpression("DROP STREAM ");
    dialect.addTable(stream);
    String dropStream = dialect.getSQL();
    // A new dialect is taken so the second statement does not carry the first one's expressions.
    dialect = deleg.getDialect();
    dialect.addExpression("DROP TABLE ");
    dialect.addTable(history);
    String dropTable = dialect.getSQL();


    // Try to drop table/stream or stop the process
    try (Connection con = Delegate.getConnection(vt.getJdbcUri(), "") ){
      try( Statement st = Delegate.createStatement(con); ) {
        LOGGER.info("Dropping stream '" + stream.getTable() + "'");
        // The stream is dropped first; if that fails, the history table stays, and a later remove
        // tries both again. Errors are logged, not thrown.
        Delegate.runQuery(st, dropStream, false);
        LOGGER.info("Dropping history '" + history.getTable() + "'");
        Delegate.runQuery(st, dropTable, false);
      }
    }
    catch (Exception ex) {
      LOGGER.error("Fail dropping stream on " + vt.getJdbcTableFullName(), ex);
    }
  }

  private void createStream(VTable vt, JDBCDelegation deleg) throws StandardException {
    // Only Primary Master changes the external system
    if (!Cluster.getInstance().getHost().isPrimaryMaster()) {
      return;
    }

    Dialect dialect = deleg.getDialect();
    ExternalTable table = new ExternalTable(vt);

    ExternalTable stream =
        new ExternalTable(table.getDb(), table.getSchema(), SynchronizeHelper.getStreamName(vt));
    ExternalTable history =
        new ExternalTable(table.getDb(), table.getSchema(), SynchronizeHelper.getHistoryStreamName(vt));

    // Stream on the watched table
    dialect.addExpression("CREATE OR REPLACE STREAM ");
    dialect.addTable(stream);
    dialect.addExpression(" ON TABLE ");
    dialect.addTable(table);
    String streamStatement = dialect.getSQL();

    // History table of the stream
    dialect = deleg.getDialect();
    dialect.addExpression("CREATE OR REPLACE TABLE ");
    dialect.addTable(history);
    dialect.addExpression(" (  foo STRING  )");
    String historyStatement = dialect.getSQL();


    // Let us create the stream
    try (Connection con = Delegate.getConnection(vt.getJdbcUri(), "") ){
      try( Statement st = Delegate.createStatement(con); ) {
        LOGGER.info("Creating stream '" + stream.getTable() + "'");
        // The stream is created before its history table. If the second statement fails, the
        // stream remains, and CREATE OR REPLACE lets a retry overwrite both.
        Delegate.runQuery(st, streamStatement, false);
        LOGGER.info("Creating history '" + history.getTable() + "'");
        Delegate.runQuery(st, historyStatement, false);
      }
    }
    catch (Exception ex) {
      String msg = String.format(I18n.getCaption("create-table.failure.sf-stream"), vt.getFullName(), ex.getMessage());
      LOGGER.error(msg, ex);
      // Callers get the localized message, and add leaves the table unregistered.
      throw new StandardException(msg, ex);
    }
  }

  private void sync() {
    // Only Primary Master synchronizes the watched tables
    if (!Cluster.getInstance().getHost().isPrimaryMaster()) {
      return;
    }
    // Process each table based on its synchronization list
    for (String vt : tables) {
      try {
        sync(vt);
      } catch (Exception ex) {
        LOGGER.error("Failed to properly synchronize table: '{}'", vt, ex);
      }
    }
  }

  private void sync(String vTableName) throws Exception {
    // A name that no longer resolves to a table is skipped silently.
    VTable vt = Schemas.getVTable(Schemas.getTableFromName(vTableName));

    // Only tables with indexes can be synchronized
    if (vt != null && !vt.getTables().isEmpty()) {
      // Throws if the resolved table is no longer in the set; the loop in sync logs it.
      if (!tables.contains(vt.getFullName())) {
        throw new IllegalArgumentException(vt.getFullName() + " not in synchronization list, sync will not happen");
      }
      runSynchronizeHiddenRequest(vt);
    } else if (vt != null) {
      LOGGER.info("Table " + vt.getQuotedFullName() + " doesn't have indexes and can't be synchronized.");
    }
  }

  private static void runSynchronizeHiddenRequest(VTable vTable) throws IOException {
    LOGGER.info( "Run scheduled synchronization for table: {}", vTable.getFullName());
    String user = ConfOtherOptions.EXTERNAL_SYNC_USER.getString();
    String statement = "SYNCHRONIZE " + vTable.getQuotedFullName();
    // Runs as the configured sync user, as a hidden request.
    RequestHelper.executeHiddenRequestAndCheckError(user, statement);
  }

  /**
   * Quartz job running the scheduled synchronization of the watched tables
   */
  public static class WatcherJob implements Job {
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
      // Quartz builds a new job object for each firing, so all state lives in the singleton.
      ExternalWatcher watcher = ExternalWatcher.getInstance();
      watcher.sync();
    }
  }

}
