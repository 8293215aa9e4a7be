/*
 * Turns the rows a request has aggregated into result lines. When group-by conversion cannot
 * happen on fetch, calcMerge walks the request's hash of key and aggregate entries, sorted and
 * limited when there is an ORDER BY. It rebuilds each row's column values from the zero-terminated
 * key and the aggregates, filters by HAVING, and hands each kept row to the request. Otherwise
 * only the masked group-by columns are removed from the statement's select arrays, which both
 * paths change in place.
 */
package io.lornelix.server.operation.select;

import io.lornelix.ConvertUtils;
import io.lornelix.OrderByHelper;
import io.lornelix.collection.ArrayByte;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.spill.AbstractResultLines;
import io.lornelix.server.spill.LineEntry;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.apache.commons.io.Charsets;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class SelectResultComputer {

  private static final Logger LOGGER = LogManager.getLogger(SelectResultComputer.class);
  /**
   * Kill checks run only when the row counter is a multiple of this (0, 100, 200, ...), so
   * isKilled() is skipped for most rows.
   */
  private static final long CHECK_REQUEST_KILLED_EVERY_N_ROWS = 100;

  static void computeSelectResult(Request request) {
    request.updateConvertGroupByOnFetch();

    if (!request.canConvertGroupByOnFetch()) {
      calcMerge(request);
    } else {
      maskGroupByColumns(request);
    }
  }
  
  private static void calcMerge(Request request) {
    final QueryInfo info = request.getInfos();
    final SQL sql = request.getSql();

    long startCalcMerge = System.nanoTime();

    final Line line = new Line(sql, sql.table != null ? sql.table.indexes[0] : null);


    int nb = 0;
    AbstractResultLines<LineEntry> result;
    // A statement with ORDER BY but no GROUP BY reads the order-by-only hash; all others read the
    // main hash. A null hash means there is nothing to convert.
    if (sql.getOrders() == null || sql.isGroup()) {
      result = request.getHash();
    } else {
      result = request.getHashOrderByOnly();
    }
    if (result == null) {
      return;
    }

    // Masking runs before any row is converted, because per-row conversion loops over the
    // shortened select list.
    maskGroupByColumns(request);

    Iterable<LineEntry> rows = result.getLines();

    // One buffer serves every row's key parsing; each column resets its size before use.
    ArrayByte dimKeys = new ArrayByte().init(8);

    if (sql.getOrders() != null) {
      Stream<LineEntry> orderBy = OrderByHelper.orderBy(line, sql, rows);
      if (orderBy != null) {
        AtomicLong count = new AtomicLong();
        // A sub-query with a sub-order-by limit set uses that limit; any other statement uses its
        // LIMIT. The cap counts entries taken from the sorted stream, including ones HAVING drops,
        // while count grows only for kept lines.
        int limit = sql.getLimitSubOrderBy() == -1 || !sql.isSubQuery() ? sql.getLimit() : sql.getLimitSubOrderBy();
        orderBy.limit(limit).forEach(lineEntry -> {
          long nbRows = count.get();
          if (isRequestKilled(request, nbRows)) {
            String message = "Request has been killed during conversion on rows " + nbRows + " over " + result.size();
            LOGGER.info(message);
            // Throwing is the only way to leave forEach early; the exception carries the request's
            // error, not the logged message.
            throw new IllegalStateException(info.getError());
          }
          boolean addedLine = calcMerge(request, lineEntry, line, dimKeys);
          if (addedLine) {
            count.incrementAndGet();
          }
        });
      }
    } else if (rows != null) {
      // Without ORDER BY, rows come in hash order. The loop stops after LIMIT kept rows, or breaks
      // without throwing on a kill.
      for (LineEntry row : rows) {
        if (nb >= sql.getLimit()) {
          break;
        } else if (isRequestKilled(request, nb)) {
          LOGGER.info("Request has been killed during conversion on rows {} over {}", nb, result.size());
          break;
        }
        boolean added = calcMerge(request, row, line, dimKeys);
        if (added) {
          nb++;
        }
      }
    }

    if (LOGGER.isInfoEnabled() && request.printQueryStatistics()) {
      long calcMergeDurationMs = (System.nanoTime() - startCalcMerge) / 1000000;
      LOGGER.info("Aggregating merge from all nodes (calcMerge) on request {} took {} ms", info.getUniqueId(), calcMergeDurationMs);
    }

  }

  /**
   * The counter grows only on kept rows, so rows that HAVING drops leave it where it is. A counter
   * at 100 is therefore checked again on every following dropped row.
   */
  private static boolean isRequestKilled(Request request, long rowCounter) {
    return rowCounter % CHECK_REQUEST_KILLED_EVERY_N_ROWS == 0 && request.isKilled();
  }

  private static boolean calcMerge(final Request request, LineEntry row, Line line, ArrayByte buf) {
    final SQL sql = request.getSql();

    byte[] dims = row.getKey().get;

    // Pointing line.results at this entry's aggregates makes the select and HAVING expressions
    // evaluate for this group.
    line.results = row.getValue();
    int pdim = 0;

    Object[] obj = new Object[sql.select.length];

    for (int n = 0; n < sql.select.length; n++) {
      // In a grouped query, non-dimension columns are evaluated from the aggregates. Dimension
      // columns, and every column of an ungrouped query, come from the key.
      if (sql.isGroup && !sql.selectDim[n]) {
        switch (sql.selectType[n]) {
          case LONG:
            obj[n] = RequestHelper.getObject(request, sql.select[n].evalLong(line), n);
            break;
          case STRING:
            obj[n] = RequestHelper.getObject(request, sql.select[n].evalStr(line).toString(), n);
            break;
          case DOUBLE:
            obj[n] = RequestHelper.getObject(request, sql.select[n].evalDouble(line), n);
            break;
        }
        continue;
      }
      // dimension values are stored zero-terminated one after another in the key
      buf.size = 0;
      // For a key holding "fr" 0 "42" 0 with a STRING and then a LONG dimension, the columns read
      // "fr" and 42; pdim carries over between columns.
      while (true) {
        int c = dims[pdim++];
        if (c == 0) {
          break;
        }
        buf.add((byte) c);
      }
      switch (sql.selectType[n]) {
        case LONG:
          obj[n] = ConvertUtils.byteArrayToLongObject(buf.get, 0, buf.size);
          break;
        case STRING:
        case DOUBLE:
          // A DOUBLE dimension is passed on in the text form stored in the key.
          obj[n] = RequestHelper.getObject(request, new String(buf.get, 0, buf.size, Charsets.UTF_8), n);
          break;
      }
    }

    // A HAVING value of 0 rejects the row, so it is neither passed on nor counted.
    if (sql.getHaving() != null && sql.getHaving().evalLong(line) == 0) {
      return false;
    }

    request.acceptResult(obj);
    return true;
  }

  /**
   * Removes the masked columns, e.g. four columns with mask [1] leave columns 0, 2 and 3. Name,
   * type and dimension entries are shifted down in arrays that keep their length, while select is
   * replaced by a shorter array.
   */
  private static void maskGroupByColumns(Request request) {
    SQL sql = request.getSql();
    List<Integer> maskGroupByColumns = sql.getMaskGroupByColumns();
    if (maskGroupByColumns.isEmpty()) {
      return;
    }
    Tree[] select = new Tree[sql.select.length - maskGroupByColumns.size()];
    int j = 0;
    for (int i = 0; i < sql.select.length; i++) {
      if (!maskGroupByColumns.contains(i)) {
        select[j] = sql.select[i];
        sql.selectName[j] = sql.selectName[i];
        sql.selectFieldType[j] = sql.selectFieldType[i];
        sql.selectType[j] = sql.selectType[i];
        sql.selectDim[j] = sql.selectDim[i];
        j++;
      }
    }
    sql.select = select;
  }

}
