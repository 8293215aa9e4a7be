/*
 * Samples an internal table. initLines takes the vtable's main Table and a Line sized to its
 * fields. extractLines then loads the table and reads rows across indexes, or across buckets when
 * the table needs a store, in proportion to their counts. getSizeToRead yields one quota per index
 * or per bucket in the same order extractLines walks them. A single iterator over those quotas is
 * shared by readIndex and readBuckets, so each entry lines up with the index or bucket being read.
 * Index reads yield dimension strings only, while bucket reads yield dimensions followed by value
 * fields.
 */
package io.lornelix.admin.sampling;

import io.lornelix.ConvertUtils;
import io.lornelix.Field;
import io.lornelix.Index;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.collection.Str;
import io.lornelix.column.Bucket;
import io.lornelix.column.BucketStats;
import io.lornelix.conf.ConfAnalyserOptions;
import io.lornelix.server.query.BigIndexQueries;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Values;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TableSampling extends AbstractTableSampling {

   private static final Logger LOGGER = LogManager.getLogger(TableSampling.class);

   /**
    * Has no initialiser, so the value that initLines sets during the superclass constructor is
    * kept.
    */
   private Table table;


   public TableSampling(VTable vtable, final String logPrefix) {
      super(vtable);
      extractLines(logPrefix);
   }


   @Override
   public Table getTable() {
      return table;
   }

   @Override
   protected void initLines() {
      table = getVTable().getMain();
      line = createLine(table);
   }

   public static Line createLine(Table table) {
      Line line = new Line();
      line.values = new Values(table.fields.length);
      return line;
   }


   @Override
   public Str evalFunction(final Field field, final Str[] strRow) {
      return evalFunction(table, field, strRow, line);
   }


   /**
    * @return the evaluated string value of this field, or null if the evaluation fails.
    */
   public static Str evalFunction(Table table, final Field field, final Str[] strRow, Line line) {
      setLineValues(table, line, strRow);
      try {
         return new Str(field.evalObject(line).toString());
      } catch (Exception exc) {
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Cardinality computation failure for field " + field.getName(), exc);
         }
         // A failed evaluation yields null and is logged only at debug level, so callers must
         // handle a null Str.
         return null;
      }
   }

   private static void setLineValues(Table table, Line line, Str[] row) {
      // The row is indexed by field position directly, so it needs an entry for every field up to
      // the last non-calculated one; calculated positions are skipped, and types outside the
      // switch leave their slot unchanged.
      for (int i = 0; i < table.fields.length; i++) {
         if (!table.fields[i].isCalculatedField()) {
            switch (table.fields[i].type) {
               case TINYINT:
               case BOOLEAN:
               case SMALLINT:
               case INT:
               case BIGINT:
                  line.values.setLong(i, ConvertUtils.strToLong(row[i]));
                  break;
               case FLOAT:
               case DOUBLE:
                  line.values.setDouble(i, ConvertUtils.strToDouble(row[i]));
                  break;
               case STRING:
               case TIMESTAMP:
               case DATE:
                  line.values.setStr(i, row[i]);
                  break;
            }
         }
      }
   }

   /**
    * Return the number of lines to read for sampling, per index, or per bucket when the table needs a store.
    */
   protected static List<Integer> getSizeToRead(Table table) {
      List<Integer> toRead = new ArrayList<>();
      if (!table.isNeedStore()) {
         long total = table.getCount();
         // An empty table returns an empty list, which extractLines treats as nothing to read.
         if (total == 0) {
            return Collections.EMPTY_LIST;
         }
         for (Index index : table.indexes) {
            if (index.getCount() == 0) {
               toRead.add(0);
            } else {
               float indexRatio = (float) index.getCount() / (float) total;
               // Quotas round up. With SAMPLING_INTERNAL_MAX 1000, a total of 3 and an index count
               // of 1, the ratio is about 0.3333, 1000 times that is about 333.33, and the quota
               // is 334.
               toRead.add((int) Math.ceil(ConfAnalyserOptions.SAMPLING_INTERNAL_MAX.getInt() * indexRatio));
            }
         }
      } else {
         // The total covers every bucket of every index, so all buckets share one maximum. If all
         // buckets are empty the total stays 0, but each bucket takes the zero branch, so there is
         // no division by zero and the list holds zeros rather than being empty.
         long total = 0;

         for (Index index : table.indexes) {
            for (Bucket bucket : index.vbuckets) {
               total += bucket.getCount();
            }
         }

         for (Index index : table.indexes) {
            for (Bucket bucket : index.vbuckets) {
               if (bucket.getCount() == 0) {
                  toRead.add(0);
               } else {
                  float indexRatio = (float) bucket.getCount() / (float) total;
                  toRead.add((int) Math.ceil(ConfAnalyserOptions.SAMPLING_INTERNAL_MAX.getInt() * indexRatio));
               }
            }
         }
      }
      return toRead;
   }

   @Override
   protected void extractLines() {
      try {
         // A load failure is only logged, and sampling continues afterwards.
         table.loadIfNeed();
      } catch (IOException ex) {
         LOGGER.info("Fail to read indexes for sampling.", ex);
      }
      SQL sql = new SQL();
      //select all value columns.
      sql.columnIds = new int[table.nbVals];
      sql.columnTypes = new Field.Type[table.nbVals];
      for (int n = 0; n < table.nbVals; n++) {
         sql.columnIds[n] = n;
         sql.columnTypes[n] = table.valFields[n].type;
      }
      sql.isGroup = false;
      List<Integer> toRead = getSizeToRead(table);
      if (!toRead.isEmpty()) {
         Iterator<Integer> toReadIterator = toRead.iterator();

         for (Index index : table.indexes) {
            // Indexes without vbuckets are not read.
            if (!index.vbuckets.isEmpty()) {
               try {
                  getDataFromIndexOrBucket(sql, table, index, toReadIterator);
               } catch (IOException e) {
                  LOGGER.info("Fail to read indexes for sampling", e);
               }
            } else if (!table.isNeedStore() && toReadIterator.hasNext()) {
               // Without a store there is one entry per index, so a skipped index still takes its entry.
               toReadIterator.next();
            }
         }
      }
      rows.trimToSize();
   }

   private void getDataFromIndexOrBucket(SQL sql, Table table, Index index,
         Iterator<Integer> toReadIterator) throws IOException {
      if (table.isBigIndex()) {
         BigIndexQueries.executeAction(table, index, () -> getDataFromLoadedIndexOrBucket(sql, table, index, toReadIterator));
      } else {
         getDataFromLoadedIndexOrBucket(sql, table, index, toReadIterator);
      }
   }

   private void getDataFromLoadedIndexOrBucket(SQL sql, Table table, Index index,
         Iterator<Integer> toReadIterator) {
      // This Line is sized to the value fields and is separate from the evaluation Line built in
      // initLines.
      Line line = new Line(null, index);
      line.values = new Values(table.nbVals);
      index.initRowIds();

      try {
         if (table.isNeedStore()) {
            readBuckets(index, line, sql, toReadIterator);
         } else {
            readIndex(index, line, toReadIterator);
         }
      } catch (IOException ex) {
         LOGGER.info("Fail to read sample in index " + index.toString(), ex);
      }
   }

   private int readIndex(Index index, Line line, Iterator<Integer> toReadIterator) {
      // Returns how many rows this call added. It takes one quota entry, or none when the quota
      // list is exhausted.
      int currentCount = rows.size();
      if (!toReadIterator.hasNext()) {
         return rows.size() - currentCount;
      }
      int rowPerIndex = toReadIterator.next();
      // The quota is capped at index.size_vrows: a quota of 250 on an index of 100 rows reads 100,
      // taking positions 0 upward through getIndexKeyPosition.
      int limit = (rowPerIndex > index.size_vrows) ? index.size_vrows : rowPerIndex;

      //read the selected lines.
      for (int irow = 0; irow < limit; irow++) {
         // Only dimension columns are stored here, so these rows are nbDims long, while bucket
         // rows are nbDims + nbVals long.
         Str[] insLine = new Str[table.nbDims];
         for (int n = 0; n < table.nbDims; n++) {
            insLine[n] = index.getStr(n, line.key, index.getIndexKeyPosition(irow), line.getDimensionSize(n));
         }
         // insert row
         rows.add(insLine);
      }
      return rows.size() - currentCount;
   }

   private int readBuckets(final Index index, final Line line, final SQL sql,
         final Iterator<Integer> toReadIterator)
         throws IOException {
      // Returns the rows added. Each bucket takes one quota entry, and the loop stops at the first
      // bucket with no entry left.
      int currentCount = rows.size();
      final BucketStats stats = new BucketStats();
      for (Bucket bucket : index.vbuckets) {
         if (!toReadIterator.hasNext()) {
            return rows.size() - currentCount;
         }
         int rowsPerbucket = toReadIterator.next();
         bucket.readLinesFastC(index, line, sql, null, new Bucket.Liner() {

            // The counter belongs to each anonymous Liner, so it starts at 0 for every bucket.
            int nbResults = 0;

            @Override
            public boolean readNext(int rowId, Line line) throws IOException {
               Str[] insLine = new Str[table.nbDims + table.nbVals];
               // rowId goes through getRowIdentifier to get the position used for the key lookup,
               // whereas readIndex uses its loop counter.
               int irow = index.getRowIdentifier(rowId);
               for (int n = 0; n < table.nbDims; n++) {
                  insLine[n] = index.getStr(n, line.key, index.getIndexKeyPosition(irow), line.getDimensionSize(n));
               }
               for (int n = 0; n < table.nbVals; n++) {
                  int colId = n;
                  // Value n goes to cell nbDims + n: with 3 dims and 2 values, value 0 lands at 3
                  // and value 1 at 4.
                  int colIdIns = table.nbDims + n;
                  Field f = table.valFields[colId];
                  // Types outside this switch leave their cell null.
                  switch (f.type) {
                     case TINYINT:
                     case BOOLEAN:
                     case SMALLINT:
                     case INT:
                     case BIGINT:
                        // A value field with a calcTree is evaluated on the Line instead of being
                        // read from its stored slot.
                        if (f.calcTree != null) {
                           insLine[colIdIns] = new Str(String.valueOf(f.calcTree.evalLong(line)));
                        } else {
                           insLine[colIdIns] = new Str(String.valueOf(line.values.getLong(colId)));
                        }
                        break;
                     case FLOAT:
                     case DOUBLE:
                        if (f.calcTree != null) {
                           insLine[colIdIns] = new Str(String.valueOf(f.calcTree.evalDouble(line)));
                        } else {
                           insLine[colIdIns] = new Str(String.valueOf(line.values.getDouble(colId)));
                        }
                        break;
                     case STRING:
                     case TIMESTAMP:
                     case DATE:
                        if (f.calcTree != null) {
                           insLine[colIdIns] = f.calcTree.evalStr(line);
                        } else {
                           // The stored Str is cloned so that the row holds its own copy rather
                           // than the object kept in the Line's values.
                           insLine[colIdIns] = line.values.getStr(colId, f.getType()).clone();
                        }
                        break;
                  }
               }
               rows.add(insLine);
               // The row is added before the check, so the call that returns false still adds its
               // row. With rowsPerbucket 2, call one returns true and call two returns false.
               return (++nbResults < rowsPerbucket);
            }
         }, stats);
      }

      return rows.size() - currentCount;
   }

}
