/*
 * Runs a SELECT that joins each scanned index line with the indexes of the query's join tables. At
 * setup, the memory of each join table that passes isTrashable is added to the temp size checker.
 * At unregister, those tables are trashed and the checker is cleaned. executeSelect raises the
 * join tables' reading counters, opens a JoinComputer, and works in two phases. The index phase
 * joins, filters and then groups or prints each non-empty row, or only marks its row and bucket
 * when needStore holds. The kstore phase reads the marked buckets and applies the join and the
 * column filters. Join memory is checked through joinSizeChecker.
 */
package io.lornelix.server.query;

import io.lornelix.Index;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.collection.ArrayByte;
import io.lornelix.column.Bucket;
import io.lornelix.column.BucketStats;
import io.lornelix.conf.ConfMonitoringOptions;
import io.lornelix.joins.JoinComputer;
import io.lornelix.metric.MetricFactory;
import io.lornelix.metric.QueryIdentifier;
import io.lornelix.metric.QueryResultSize;
import io.lornelix.tree.Join;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.roaringbitmap.RoaringBitmap;

class QuerySelectJoin extends QuerySelect {
  private static final Logger LOGGER = LogManager.getLogger(QuerySelectJoin.class);

  /**
   * Hold the check of the out of memory limit for the temp table of join.
   */
  protected final QueryResultSize joinSizeChecker = MetricFactory.registerQueryResult(getUniqueId(), getSubQueryIdentifier(), QueryIdentifier.Type.JOIN);

  QuerySelectJoin(SQL sql, int queryId, int subId, int imaster) {
    super(sql, queryId, subId, imaster);
  }

  @Override
  protected void initQueryTableSize() {
    // The base table sizes are set up first. Then each join table passing isTrashable has its
    // memory size refreshed before it is summed, so the value read is current.
    super.initQueryTableSize();

    long size = 0;
    for (Join j : sql.getJoins()) {
      VTable vt = j.getIndex().getVTable();
      if (isTrashable(vt)) {
        vt.getMemory().updateMemorySize();
        size += vt.getMemory().getMemorySize();
      }
    }
    // The checker is touched only when some join table added memory. A breach of the limit goes to
    // onLimitReached.
    if (size > 0) {
      tempSizeChecker.addAndCheck(size).ifPresent(this::onLimitReached);
    }

  }

  @Override
  protected void unregisterQuery() {
    super.unregisterQuery();

    // Uses the same isTrashable test as initQueryTableSize, so exactly the tables whose memory was
    // counted are trashed.
    for (Join j : sql.getJoins()) {
      VTable vt = j.getIndex().getVTable();
      if (isTrashable(vt)) {
        vt.trashData();
      }
    }
    tempSizeChecker.clean();
  }

  @Override
  void executeSelect(Index index, Line line) throws IOException {
    // Reading counters are raised before the join and lowered in finally, so they drop even when
    // the scan throws.
    List<Table> joinsTables = Arrays.stream(sql.getJoins()).map(j -> j.getIndex()).collect(Collectors.toList());

    joinsTables.forEach(t -> t.incrementReadingCounter());
    try {
      // The JoinComputer is closed before the counters drop.
      try (JoinComputer joinComputer = new JoinComputer(sql.joins)) {
        executeSelect(index, line, joinComputer);
      }
    } finally {
      joinsTables.forEach(t -> t.decrementReadingCounter());
    }

    joinSizeChecker.clean();
  }

  /**
   * With a positive interval N, only every Nth call checks the size; with N = 100, calls 100, 200
   * and so on check. With N of zero or less, every call checks.
   */
  private void checkJoinSize(AtomicLong jlineCheck, JoinComputer joinComputer) {
    if (Queries.getCheckInterval() > 0) {
      long last = jlineCheck.incrementAndGet();
      if (last % Queries.getCheckInterval() != 0) return;
    }

    joinSizeChecker.updateAndCheck(joinComputer.getMemorySize()).ifPresent(this::onLimitReached);
  }

  void executeSelect(Index index, Line line, JoinComputer joinComputer) throws IOException {
    // Rows can be processed in runs only when every next dimension has a jump, the query groups,
    // the table is not a subquery and no store read is needed. ipos starts at all ones for
    // nextRow.
    boolean canSkip = true;
    for (int dimId : sql.nextDimIds)
      if (index.getJump(dimId) == null) canSkip = false;
    if (!sql.isGroup() || index.table.isSubQuery() || sql.needStore) canSkip = false;
    int ipos[] = null;
    if (canSkip) {
      ipos = new int[sql.table.nbDims];
      Arrays.fill(ipos, 1);
    }

    // Prepare the join computer for this line
    joinComputer.setUp(line);

    // Index part
    Bucket[] buckets = null;
    RoaringBitmap bitRowIds = null;
    // Under needStore, the index phase only records row positions and the buckets holding them.
    // The join and the column filters run later in the kstore phase.
    if (sql.needStore) {
      buckets = new Bucket[index.vbuckets.size()];
      bitRowIds = new RoaringBitmap();
    }
    ArrayByte selKey = new ArrayByte().init(index.getRowSize());
    int irow = 0;
    int selectedLines = 0;
    BucketStats stats = new BucketStats(index.getDirectoryPath());
    long start = System.nanoTime();
    // The index phase runs only when the query reads no columns, or when buckets were allocated
    // because needStore holds.
    if (sql.columnIds.length == 0 || buckets != null) {

      AtomicLong jlineCheck = new AtomicLong(0);

      // Scan index
      while (irow < index.size_vrows) {

        // Rows with a zero count carry no lines and are skipped.
        if (index.getCount(irow) == 0) {
          ++irow;
          continue;
        }
        line.pkey = index.getIndexKeyPosition(irow);
        Table.JoinRow[] jrows = null;
        // A null jrows means this key has no join match, so the row is dropped. The join size is
        // checked after every join call.
        if (sql.hasJoin && !sql.needStore) {
          jrows = joinComputer.joinTables(line);
          checkJoinSize(jlineCheck, joinComputer);
          if (jrows == null) {
            ++irow;
            continue;
          }
        }

        this.checkStatus();

        // With canSkip, nextRow can pass over several rows; the range from irow up to nextRow is
        // then handled as one unit by groupByResult.calc.
        int nextRow = canSkip ? nextRow(index, ipos, sql.nextDimIds, irow) : irow + 1;
        boolean bjoin = false;
        // Repeats once per join line while setJoinLine returns true. A continue in a do-while
        // jumps to this condition, so a failing join-dimension filter moves on to the next join
        // line. Without joins, bjoin stays false and the body runs once.
        do {
          //Filter on Dimensions WHERE clause
          if (sql.testWhere(line, sql.getWhere().getDimensionsFrom())) {

            if (sql.hasJoin && !sql.needStore) {
              bjoin = joinComputer.setJoinLine(line, jrows);
              //Filter on Dimensions WHERE clause on Join Dimension
              if (!bjoin || !sql.testWhere(line, sql.getWhere().getDimensionsJoins())) continue;
            }
            ++selectedLines;
            if (sql.needStore) {
              // The bucket array is indexed by bucket number, so a bucket is recorded once however
              // many of its rows match.
              bitRowIds.add(index.getRowPosition(irow));
              // Buckets to read
              int nbucket = index.getBucket(irow);
              buckets[nbucket] = index.vbuckets.get(nbucket);
            } else if (sql.isGroup()) {
              groupByResult.calc(line, selKey, irow, nextRow);
            } else {
              for (int i = irow; i < nextRow; i++) {
                if (i < index.size_vrows) {
                  // Upper bound
                  int nb = Math.min((int) index.getCount(i), sql.limit);
                  printAll(line, nb);
                  if (stopOnLimit(nb))
                    return;
                }
              }
            }
          }
        } while (bjoin);
        irow = nextRow;
      }
    }
    stats.indexLinesSelected(selectedLines);
    stats.indexLines(index.getCount());
    stats.bucketsSelected(buckets != null ? Arrays.stream(buckets).filter(Objects::nonNull).count() : 0);
    stats.buckets(index.getBucketCount());
    stats.indexScanning(System.nanoTime() - start);
    start = System.nanoTime();
    // kstore part
    if (sql.needStore) {
      if (buckets == null) buckets = index.vbuckets.toArray (new Bucket[0]);

      // The kstore phase uses its own counter, so the check interval restarts there.
      AtomicLong jlineCheck = new AtomicLong(0);

      for (Bucket bucket : buckets) {
        if (bucket != null) {
          this.checkStatus();
          if (stop) break;
          // readNext is called for the selected rows of this bucket. Returning true keeps reading
          // and returning false stops this bucket.
          bucket.readLinesFastC(index, line, sql, bitRowIds, new Bucket.Liner() {

            @Override
            public boolean readNext(int rowId, Line line) throws IOException {
              checkStatus();
              // Maps the stored row id back to its index row to restore pkey, which the join
              // needs.
              int irow = index.getRowIdentifier(rowId);
              line.pkey = index.getIndexKeyPosition(irow);
              Table.JoinRow[] jrows = null;
              if (sql.joins != null) {
                jrows = joinComputer.joinTables(line);
                checkJoinSize(jlineCheck, joinComputer);
                if (jrows == null) {
                  return true;
                }
              }
              boolean bjoin = false;
              do {
                checkStatus();
                //Filter on Dimensions WHERE clause on Join Dimension

                if (sql.joins != null) {
                  bjoin = joinComputer.setJoinLine(line, jrows);
                  if (!bjoin || !sql.testWhere(line, sql.getWhere().getDimensionsJoins())) {
                    continue;
                  }
                }

                // Counts lines that passed the join filter, before the column filter runs.
                metrics.incrementBucketLines();
                if (sql.testWhere(line, sql.getWhere().getColumns())) {
                  //Filter on Columns WHERE clause
                  if (sql.isGroup()) {
                    groupByResult.calcAll(line, selKey);
                  } else {
                    printAll(line, 1);
                    if (stopOnLimit())
                      return false;
                  }
                }
              } while (bjoin);
              return true;
            }

          }, stats);
        }
      }
    }
    stats.kstoreScanning(System.nanoTime() - start);
    if (ConfMonitoringOptions.PRINT_KSTORE_METRICS.getBoolean())
      stats.dump(LOGGER);
    handleNoLines(line, selKey);
  }

}
