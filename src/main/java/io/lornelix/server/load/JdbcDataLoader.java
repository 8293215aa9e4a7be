/*
 * Copies the rows of a JDBC query into the table and watches for sources that stop returning rows.
 * processExecuteLoad ensures the shared checker is scheduled, then loadJDBC connects, runs the
 * query with autocommit off and a configured fetch size, and converts and sends each row. While
 * reading, the loader stays in the static LOADERS queue and stamps lastRead on every row.
 * CheckerJob flags loaders without recent rows as stalled and later calls disconnect, after which
 * read failures are reported as JDBC_SOURCE_DISCONNECTED.
 */
package io.lornelix.server.load;

import io.lornelix.Delegate;
import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.collection.Constants;
import io.lornelix.conf.ConfJdbcOptions;
import io.lornelix.conf.ConfMonitoringOptions;
import io.lornelix.exception.LoadColumnException;
import io.lornelix.i18n.I18n;
import io.lornelix.server.Client;
import io.lornelix.tree.parsers.ParserUtils;
import io.lornelix.util.Scheduling;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.ScheduleBuilder;
import org.quartz.SimpleScheduleBuilder;

class JdbcDataLoader extends AbstractDataLoader {

  private static final Logger LOGGER = LogManager.getLogger(JdbcDataLoader.class);
  private static final JDBCChecker CHECKER = new JDBCChecker();
  /**
   * Holds the loaders currently inside loadJDBC; a concurrent queue lets the checker job iterate
   * while loaders add and remove themselves.
   */
  private static final Queue<JdbcDataLoader> LOADERS = new ConcurrentLinkedQueue<JdbcDataLoader>();


  private final JdbcTimeHelper timeHelper = new JdbcTimeHelper();
  private static final int WARN_TIMEOUT = 20;
  /**
   * Holds the System.nanoTime of the latest row visit. It stays zero until the first row, so the
   * checker ignores loaders still connecting or running the query.
   */
  private volatile long lastRead;
  /**
   * Set by the checker after WARN_TIMEOUT seconds without a row and cleared on every row, so the
   * warning is logged once per stall.
   */
  private volatile boolean stalled = false;
  /**
   * Once set, the checker skips this loader and read failures are reported as a source
   * disconnection rather than with the driver's own exception.
   */
  private volatile boolean disconnected = false;
  /**
   * Kept in fields so disconnect, running on the checker's thread, can close the objects opened
   * inside loadJDBC.
   */
  private Connection connection;
  private ResultSet set;

  /**
   * Columns of these types are never read, and their slot in the row keeps the null placeholder.
   */
  private static final List<Integer> UNSUPPORTED_JDBC_COLUMN_TYPE = Arrays.asList(Types.BLOB, Types.CLOB, Types.NCLOB, Types.BINARY);

  JdbcDataLoader(LoadContext context, int masterNodeId, VTable vTable, int uniqueId, long limit, String user, String tableName) {
    super(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
  }

  @Override
  protected boolean isErrorFatal() {
    return false;
  }

  @Override
  protected boolean processExecuteLoad() throws Exception {
    // The single checker shared by all JDBC loaders is scheduled before the query begins, so the
    // read loop below is watched.
    CHECKER.schedule();
    return loadJDBC();
  }

  @Override
  protected boolean impersonateExecution() {
    return false;
  }

  /**
   * The flag is set before closing, so a read failure that the close causes is attributed to
   * disconnection. If no connection exists yet only the flag is set, and close failures are
   * ignored.
   */
  public void disconnect() {
    disconnected = true;
    if (connection == null) {
      return;
    }
    try {
      if (set != null) {
        set.close();
      }
      connection.close();
    } catch (SQLException ignored) {
    }
  }


  /**
   * Matched by substring of the URL; for such drivers loadJDBC closes the connection before the
   * result set and statement are closed.
   */
  public boolean shouldCloseConnectionBeforeResultSet() {
    String url = context.getConnect().getUrl();
    return url.contains("jdbc:sqlserver");
  }


  public void autocommit(boolean newVal) throws SQLException {
    if (!isKilled()) {
      connection.setAutoCommit(newVal);
      return;
    }
    // A killed load leaves autocommit untouched when the connection is closed before the result set
    boolean closeConnectionBeforeResultSet = shouldCloseConnectionBeforeResultSet();
    if (!closeConnectionBeforeResultSet) {
      connection.setAutoCommit(newVal);
    }
  }

  public boolean loadJDBC() throws SQLException {
    boolean isInterrupted = false;
    // Millisecond stamps time the connection and query steps for the final log line, while
    // nanosecond sums split the remaining work into driver, transform and insert time.
    long startGetConnection = System.currentTimeMillis();
    long endGetConnection = 0L;
    long startExecuteQuery = 0L;
    long endExecuteQuery = 0L;
    long skip = context.getParams().getSkip();

    // Added before connecting and removed in the outer finally on every path; the checker ignores
    // it until lastRead is set.
    LOADERS.add(this);
    long topStart = System.nanoTime();
    long driverTime = 0L;
    long transformTime = 0L;
    long indeximaTime = 0L;
    long start = System.nanoTime();
    try (Connection con = Delegate.getConnection(context.getConnect(), getUser())) {
      connection = con;
      // Autocommit stays off for the read and is turned back on in the finally below.
      autocommit(false);
      driverTime += (System.nanoTime() - start);

      endGetConnection = System.currentTimeMillis();


      start = System.nanoTime();
      try (Statement statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
        statement.setFetchSize(ConfJdbcOptions.FETCH_SIZE.getInt());
        startExecuteQuery = System.currentTimeMillis();
        LOGGER.info("Starting executing JDBC query...");
        try (ResultSet res = Delegate.executeQuery(statement, context.getPrefix())) {
          set = res;
          endExecuteQuery = System.currentTimeMillis();
          driverTime += (System.nanoTime() - start);

          // nbFields sizes the type arrays and each row, and readLine walks the table's
          // non-calculated fields against these same indexes.
          int nbFields = computeFieldNumbers();

          start = System.nanoTime();
          ResultSetMetaData metaData = res.getMetaData();
          boolean[] isSupportedType = new boolean[nbFields];
          int[] types = new int[nbFields];
          // Column types are looked up once from the metadata rather than for every row.
          for (int i = 0; i < nbFields; i++) {
            int columnType = metaData.getColumnType(i + 1);
            isSupportedType[i] = !UNSUPPORTED_JDBC_COLUMN_TYPE.contains(columnType);
            types[i] = columnType;
          }
          driverTime += (System.nanoTime() - start);

          Client.LineInsertContext ctx = new Client.LineInsertContext(context.getParams().isNoCheck(), this::doError);
          try {
            LOGGER.info("Starting reading JDBC result...");
            start = System.nanoTime();
            boolean hasNextLine = res.next();
            driverTime += (System.nanoTime() - start);

            while (hasNextLine) {
              // Every visited row, skipped ones included, refreshes lastRead and clears stalled,
              // so a source that keeps returning rows is never disconnected.
              lastRead = System.nanoTime();
              stalled = false;
              if (skip > 0) {
                skip--;
                hasNextLine = res.next();
                continue;
              }
              try {
                start = System.nanoTime();
                Object[] line = readLine(nbFields, types, isSupportedType, res);
                transformTime += (System.nanoTime() - start);

                start = System.nanoTime();
                // The stop check comes after the row is read, and the statement is cancelled
                // before leaving the loop so the driver can abandon the rest of the query.
                if (cannotSendInsert()) {
                  isInterrupted = true;
                  statement.cancel();
                  break;
                }
                sendInsertRow(line, ctx);
                indeximaTime += (System.nanoTime() - start);
              } catch (Throwable e) {
                // A failing row is reported and reading goes on with the next row; after a
                // disconnect the report carries JDBC_SOURCE_DISCONNECTED instead of the original
                // exception.
                if (disconnected) {
                  doError(new Exception(I18n.getCaption("load.jdbc.disconnect")), FileLoadStatus.Reason.JDBC_SOURCE_DISCONNECTED);
                } else {
                  doError(e);
                }
              }

              start = System.nanoTime();
              hasNextLine = res.next();
              driverTime += (System.nanoTime() - start);
            }
            LOGGER.info("End of read for JDBC results.");
          } catch (Throwable e) {
            if (disconnected) {
              doError(new Exception(I18n.getCaption("load.jdbc.disconnect")), FileLoadStatus.Reason.JDBC_SOURCE_DISCONNECTED);
            } else {
              doError(e);
            }
          } finally {
            start = System.nanoTime();
            try {
              // Restored even after failures; a driver that rejects the change is only logged.
              autocommit(true);
            } catch (SQLException e) {
              LOGGER.info("autocommit not available for this driver");
            }
            driverTime += (System.nanoTime() - start);
          }

          // The connection is closed here, before try-with-resources closes the result set,
          // statement and connection in that order.
          if (shouldCloseConnectionBeforeResultSet()) {
            start = System.nanoTime();
            try {
              connection.close();
            } catch (SQLException ignored) {
            }
            driverTime += (System.nanoTime() - start);

          }
          long topTime = System.nanoTime() - topStart;
          if (ConfMonitoringOptions.PRINT_SQL_LOAD_METRICS.getBoolean()) {
            // Nanosecond sums are divided by 1,000,000 to print milliseconds; for example a
            // driverTime of 2,500,000,000 prints as 2,500.
            LOGGER.info(String.format("total = %,d driverTime = %,d transform = %,d indexima = %,d", topTime / 1000000, driverTime / 1000000, transformTime / 1000000, indeximaTime / 1000000));
          }
        }

      }

    } finally {
      LOADERS.remove(this);
      // A step that never finished leaves its end stamp at 0, which gives a zero or negative
      // difference logged as -1.
      long totalGetConnection = endGetConnection - startGetConnection;
      long totalExecuteQuery = endExecuteQuery - startExecuteQuery;
      if (ConfMonitoringOptions.PRINT_SQL_LOAD_METRICS.getBoolean()) {
        LOGGER.info("JDBC: query: (" + context.getPrefix() + ")  connection time: (" + (totalGetConnection > 0 ? totalGetConnection : -1) + "ms) query time: (" + (totalExecuteQuery > 0 ? totalExecuteQuery : -1) + "ms)");
      }
    }
    return isInterrupted;
  }

  /**
   * Values are placed by position: the i-th non-calculated field of the table takes column i+1 of
   * the result set. The query's column order must therefore match those fields, and every slot
   * starts as Constants.NULL_VALUE.
   */
  private Object[] readLine(int fieldCount, int[] types, boolean[] isSupportedType, ResultSet resultSet) throws SQLException {
    Object[] line = new Object[fieldCount];
    Arrays.fill(line, Constants.NULL_VALUE);
    int i = 0;
    for (Field field : vTable.getFields()) {
      if (field.isCalculatedField()) {
        continue;
      }
      if (!isSupportedType[i]) { // Column type is unsupported
        // keep the null value already filled in
        i++;
      } else {
        line[i] = getDataFromResultSet(resultSet, i + 1, types[i], field);
        i++;
      }
    }
    return line;
  }

  private Object getDataFromResultSet(ResultSet res, int idx, int columnType, Field field) throws SQLException {
    Object value;
    // DATE and TIMESTAMP columns are read through the time helper
    switch (columnType) {
      case Types.DATE:
        value = timeHelper.readDate(res, idx, field);
        break;
      case Types.TIMESTAMP:
      case Types.TIMESTAMP_WITH_TIMEZONE:
        value = timeHelper.readTimestamp(res, idx, field);
        break;
      default:
        // Every type other than DATE and the two TIMESTAMP kinds is read with getObject, and every
        // value then passes through convertValue.
        value = res.getObject(idx);
        break;
    }
    return convertValue(field, value);
  }

  private Object convertValue(Field field, Object value) {
    try {
      Object escapedValue;

      // Only non-null values of STRING fields go through escapeNullChar; other values reach the
      // converter as read.
      if ((Field.Type.STRING == field.getType()) && (null != value)) {
        escapedValue = ParserUtils.escapeNullChar(value.toString());
      } else {
        escapedValue = value;
      }

      return valueConverter.extractValue(field, escapedValue, false);
    } catch (Exception e) {
      // Any conversion failure is wrapped with the table and field names, and the per-row catch in
      // loadJDBC reports it.
      throw new LoadColumnException(vTable.getName(), field.getName(), e);
    }
  }


  private static class JDBCChecker extends Scheduling {

    private static final String TRIGGER_GROUP = "JDBCChecker";
    private static final String TRIGGER_NAME = "connectionCheck";


    JDBCChecker() {
      super(TRIGGER_GROUP, TRIGGER_NAME, CheckerJob.class);
    }

    @Override
    protected ScheduleBuilder<?> getSchedule() {
      // Fires every WARN_TIMEOUT (20) seconds without end, and a missed firing runs at once.
      return SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(WARN_TIMEOUT).repeatForever().withMisfireHandlingInstructionFireNow();
    }

    @Override
    protected Logger getLogger() {
      return LOGGER;
    }
  }

  public static class CheckerJob implements Job {
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
      long now = System.nanoTime();
      for (JdbcDataLoader l : LOADERS) {
        if (l.lastRead != 0 && !l.disconnected) {
          // Elapsed time is truncated to whole seconds. With a 20-second WARN_TIMEOUT, a last read
          // 25 s ago flags the loader and logs the warning once. When the elapsed time also
          // exceeds DISCONNECT_TIMEOUT, the same run can disconnect it, after which the
          // disconnected flag excludes it.
          long elapse = (now - l.lastRead) / 1000000000L;
          if (!l.stalled && elapse > WARN_TIMEOUT) {
            l.stalled = true;
            LOGGER.warn("Loader did not respond since more than " + WARN_TIMEOUT + " seconds.");
          }
          if (l.stalled && elapse > ConfJdbcOptions.DISCONNECT_TIMEOUT.getInt()) {
            LOGGER.warn("Loader did not respond since more than " + ConfJdbcOptions.DISCONNECT_TIMEOUT.getInt() + " seconds, disconnecting...");
            l.disconnect();
          }
        }

      }
    }
  }
}
