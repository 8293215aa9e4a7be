/*
 * Exports one table of this server partition by partition and reports progress to a master node.
 * execute takes a file lock in the table's export directory, sends an ExportStart with each
 * index's line count and submits the query on all cores. Each core handles every NB_CORES-th index
 * through executeBackup, which writes rows to an ExportStorage bucket by bucket or from index row
 * counts. Feedback goes to the master at multiples of LOAD_FEEDBACK_RATE lines. end sends
 * ExportEnd and releases the lock only if the inherited error field stayed empty; that field is
 * shared by all cores.
 */
package io.lornelix.export;

import io.lornelix.Index;
import io.lornelix.KillQueryManager;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.column.Bucket;
import io.lornelix.column.BucketStats;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.export.storage.ExportFactory;
import io.lornelix.export.storage.ExportStorage;
import io.lornelix.export.storage.ExportType;
import io.lornelix.file.lock.FileLock;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.ExportEnd;
import io.lornelix.server.net.message.ExportFeedback;
import io.lornelix.server.net.message.ExportStart;
import io.lornelix.server.query.AbstractQuery;
import io.lornelix.server.query.Queries;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Values;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Query to perform an export of a table of this server
 */
public class ExportQuery extends AbstractQuery {
  /**
   * Name of the lock file created inside the table's export directory.
   */
  public static final String LOCK_FILENAME = ".export.lock";
  private static final Logger LOGGER = LogManager.getLogger(ExportQuery.class);
  /**
   * Read once when the class loads; this is the stride that userExecute uses to share indexes
   * between cores.
   */
  private static final int NB_CORES = ConfBaseOptions.CORES.getInt();
  /**
   * Node that receives the start, feedback and end messages.
   */
  private final int masterNodeId;
  private final VTable vtable;
  private final Table table;
  private final String destinationFolder;
  private final String user;
  private final FileLock lock;
  private final ExportType type;
  private final String customSeparator;

  /**
   * Statuses used to know the state of an export
   */
  public enum Status {
    START,
    RUNNING,
    END
  }

  /**
   * Constructor used to export a table
   * @param masterNodeId id master node
   * @param vtable the table schema for which this export query will be executed
   * @param table the table for which this export query will be executed
   * @param destinationFolder the folder to save the data
   * @param type type of format use for export
   * @param customSeparator custom separator for the export format
   * @param user user executing query
   * @param uniqueId request unique identifier
   */
  public ExportQuery(int masterNodeId, VTable vtable, Table table, String destinationFolder,
                     ExportType type, String customSeparator, String user, int uniqueId) {
    super(uniqueId);
    this.masterNodeId = masterNodeId;
    this.vtable = vtable;
    this.table = table;
    this.destinationFolder = destinationFolder;
    // The lock is only built here and is taken later in execute.
    this.lock = new FileLock(ExportStorage.getExportDirectory(destinationFolder, vtable), LOCK_FILENAME);
    this.user = user;
    this.customSeparator = customSeparator;
    this.type = type;
  }

  /**
   * Execute the query
   */
  public void execute() {
    try {
      // If locking fails, an ExportEnd with error count 1 is sent and nothing is submitted, so the
      // master never gets an ExportStart for this request.
      lock.lock();
    } catch (Exception e) {
      error = "Can't lock folder " + lock.getLockedFolder() + " for exporting table "
          + vtable.getFullName() + ". Export is aborted.";
      LOGGER.error(error, e);
      sendExportEnd(1L, error);
      return;
    }

    sendExportStart();
    // The start message goes out before the work is submitted, so the master knows each index's
    // expected line count before any feedback arrives.
    Queries.submitOnAllCores(this);
  }

  /**
   * Execute this query on given core.
   * @param iCore position of core
   */
  @Override
  public void userExecute(int iCore) throws IOException {
    // Core iCore takes indexes iCore, iCore + NB_CORES, and so on. For example, with 4 cores and
    // 10 indexes, core 1 exports indexes 1, 5 and 9.
    for (int i = iCore; i < vtable.getMain().indexes.length; i += NB_CORES) {
      executeBackup(i);
    }
  }


  /**
   * Execute the query on the given index (partition)
   *
   * @param indexPosition position of index
   */
  public void executeBackup(int indexPosition) throws IOException {
    long start = System.currentTimeMillis();
    table.loadIfNeed();

    final Index index = table.indexes[indexPosition];

    long nbLines = index.getNbLines();
    // An empty partition returns before any storage is created or opened. The load script in
    // ExportMetadata lists only partition files that exist.
    if (nbLines == 0L) {
      return;
    }
    index.initRowIds();

    final AtomicLong nbExportedLines = new AtomicLong(0L);

    // The read lock covers the whole write. The storage is closed by try-with-resources before the
    // finally block releases the lock, even on failure.
    index.readLock();
    try (ExportStorage storage = ExportFactory.create(type, customSeparator, vtable, table)) {
      storage.open(destinationFolder, index);

      final Line line = new Line(null, index);
      line.values = new Values(table.nbVals);
      // Tables that store values are read through their buckets; otherwise each index row is
      // written once for each occurrence it counts.
      if (table.isNeedStore()) {
        executeBucketIndexBackup(index, line, storage, nbExportedLines);
      } else {
        executeFullIndexBackup(index, line, storage, nbExportedLines);
      }
    } catch (Exception e) {
      error = "An error occurs during exporting table " + vtable.getQuotedFullName()
          + " for index [" + index.ipart + "]. Message is : " + e.getMessage();
      LOGGER.error(error, e);
    } finally {
      index.readUnlock();
      long elapsedMs = System.currentTimeMillis() - start;
      // Because error is shared, a failure on any index also suppresses this success log for
      // indexes that finish afterwards.
      if (StringUtils.isEmpty(error)) {
        LOGGER.info("Backup of index " + table.name + "[" + index.ipart + "] took " + elapsedMs
            + " ms and export " + nbExportedLines.get() + " lines.");
      }
    }
  }

  /**
   * Called when the query ends: reports the result and releases the export lock on success.
   */
  @Override
  public void end() {
    try {
      // The count sent is 0 or 1, whatever the number of failed indexes.
      int nbError = StringUtils.isEmpty(error) ? 0 : 1;
      sendExportEnd(nbError, error);

      // Unlock backup folder
      if (StringUtils.isEmpty(error)) {
        lock.unlock();
      }
    } catch (IOException e) {
      LOGGER.error("Backup query end failure.", e);
    }
  }

  private void sendFeedback(Line line, long nbLine) {
    // Sends feedback only when the running total is an exact multiple of the rate. With a rate of
    // 1000 that means 1000, 2000 and so on. In the full-index path the total grows by a row's
    // count, so a jump from 998 to 1003 sends nothing.
    if (nbLine % ConfOtherOptions.LOAD_FEEDBACK_RATE.getInt() == 0L) {
      sendExportFeedback(line, nbLine);
    }
  }

  private void executeBucketIndexBackup(final Index index, final Line line, final ExportStorage exportStorage,
                                        final AtomicLong rowsExported) throws IOException {
    // A SELECT * over the table, built for the given user, drives the bucket reads.
    final SQL sql = SQL.create("SELECT * FROM " + vtable.getQuotedFullName(),
        Collections.singletonList(table.getName()), true, user, false, null);
    final BucketStats stats = new BucketStats();
    for (final Bucket bucket : index.vbuckets) {
      // Kill is checked once per bucket and again for each row in readNext. Returning false there
      // stops reading the current bucket.
      if (isKilled()) {
        return;
      }
      bucket.readLinesFastC(index, line, sql, null,
          new Bucket.Liner() {
            @Override
            public boolean readNext(int rowId, Line line) throws IOException {
              if (ExportQuery.this.isKilled()) {
                return false;
              }
              // The bucket row id is mapped to the index row. Rows with a zero count are skipped,
              // and returning true keeps the read going.
              int irow = index.getRowIdentifier(rowId);
              if (index.getCount(irow) == 0) {
                return true;
              }
              line.pkey = index.getIndexKeyPosition(irow);
              exportStorage.write(line, irow);
              long nbLine = rowsExported.addAndGet(1L);
              sendFeedback(line, nbLine);
              return true;
            }
          },
          stats);

    }
  }

  private void executeFullIndexBackup(final Index index, final Line line, final ExportStorage exportStorage,
                                      final AtomicLong rowsExported) throws IOException {
    // Visits every virtual row. A row counted n times is written n times and adds n to the total
    // at once.
    for (int irow = 0; irow < index.size_vrows; irow++) {
      long count = index.getCount(irow);
      if (count == 0) {
        continue;
      } else {
        if (isKilled()) {
          return;
        }
        line.pkey = index.getIndexKeyPosition(irow);
        for (int i = 0; i < count; i++) {
          exportStorage.write(line, irow);
        }
        long nbLine = rowsExported.addAndGet(count);
        sendFeedback(line, nbLine);
      }
    }
  }

  private void sendExportStart() {
    // Once the query is killed, no further messages go to the master; the same guard applies to
    // feedback and end messages.
    if (!KillQueryManager.getInstance().isKilled(getUniqueId())) {
      ExportStart exportStart = buildExportStart();
      NetworkService.instance().sendToNode(masterNodeId, exportStart);
    }
  }

  private ExportStart buildExportStart() {
    ExportStart.Builder builder = ExportStart.newBuilder().setRequestUniqueId(getUniqueId());
    Index[] indexes = table.getIndexes();
    if (null != indexes) {
      // One IndexInfo per index, named by the table's full name followed by the partition, with
      // its total line count.
      Arrays.stream(indexes).map(this::buildStartIndexInfo).forEach(builder::addIndexes);
    }
    return builder.build();
  }

  private ExportStart.IndexInfo buildStartIndexInfo(Index index) {
    return ExportStart.IndexInfo.newBuilder()
        .setName(vtable.getFullName() + index.getPartition())
        .setLineCount(index.getNbLines())
        .build();
  }

  private void sendExportFeedback(Line line, long lineCount) {
    if (!KillQueryManager.getInstance().isKilled(getUniqueId())) {
      // The line count carried here is the running total for this index's export, not a global
      // total.
      ExportFeedback exportFeedback = buildExportFeedback(line.getIndex(), lineCount);
      NetworkService.instance().sendToNode(masterNodeId, exportFeedback);
    }
  }

  private ExportFeedback buildExportFeedback(Index index, long lineCount) {
    return ExportFeedback.newBuilder()
        .setRequestUniqueId(getUniqueId())
        .setIndex(vtable.getFullName() + index.getPartition())
        .setLineCount(lineCount)
        .build();
  }

  private void sendExportEnd(long errorCount, String errorMessage) {
    if (!KillQueryManager.getInstance().isKilled(getUniqueId())) {
      ExportEnd exportEnd = buildExportEnd(errorCount, errorMessage);
      NetworkService.instance().sendToNode(masterNodeId, exportEnd);
    }
  }

  private ExportEnd buildExportEnd(long errorCount, String errorMessage) {
    ExportEnd.Builder builder = ExportEnd.newBuilder().setRequestUniqueId(getUniqueId());
    Index[] indexes = table.getIndexes();
    if (null != indexes) {
      // Every index receives the same error count and message, including indexes that exported
      // without error.
      Arrays.stream(indexes).map(index -> buildEndIndexInfo(index, errorCount, errorMessage)).forEach(builder::addIndexes);
    }
    return builder.build();
  }

  private ExportEnd.IndexInfo buildEndIndexInfo(Index index, long errorCount, String errorMessage) {
    ExportEnd.IndexInfo.Builder builder = ExportEnd.IndexInfo.newBuilder()
        .setName(vtable.getFullName() + index.getPartition())
        .setLineCount(index.getNbLines())
        .setErrorCount(errorCount);
    // The error message is set only when there is one; the count is always set.
    if (null != errorMessage) {
      builder.setErrorMessage(errorMessage);
    }
    return builder.build();
  }
}
