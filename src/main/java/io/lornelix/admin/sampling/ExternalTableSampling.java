/*
 * Samples a table whose data lives in an external source. The constructor builds a temporary Table
 * of the non-calculated fields, which getTable returns, then fetches sample rows through Delegate
 * and stores each as a Str array with ValStr.NULL for null cells. Stored rows hold only
 * non-calculated fields in declaration order, while the shared Line has one slot per field, so
 * evalFunction maps row positions to field positions before evaluating a field. A failure during
 * the fetch is logged and keeps the rows already added.
 */
package io.lornelix.admin.sampling;

import com.foundationdb.sql.StandardException;

import io.lornelix.ConvertUtils;
import io.lornelix.Delegate;
import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.collection.Str;
import io.lornelix.tree.Line;
import io.lornelix.tree.ValStr;
import io.lornelix.tree.Values;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExternalTableSampling extends AbstractTableSampling {

   private static final Logger LOGGER = LogManager.getLogger(ExternalTableSampling.class);

   private Table tableForSampling;
   private final boolean disableSamplingCondition = false;

   public ExternalTableSampling(VTable vtable, final String logPrefix, String user) {
      super(vtable, user);
      extractLines(logPrefix);
   }

   @Override
   public Table getTable() {
      return tableForSampling;
   }
   
   @Override
   protected void initLines() {
      line = createLine(getVTable());
   }


   /**
    * Values holds one slot per field, calculated ones included, since a field is read at its
    * position in table.fields.
    */
   public static Line createLine(VTable table) {
      Line line = new Line();
      line.values = new Values(table.fields.length);
      return line;
   }


   @Override
   protected void extractLines() {
      VTable vtable = getVTable();
      String[] insLine = new String[vtable.countFieldsWithoutExprOrCalcField()];
      Delegate jdbcDelegation = new Delegate(getVTable());

      //insert data from external source: take all externalFields.
      try {
         // Built before the fetch, so getTable returns this table even if the fetch then fails; it
         // is null when building throws StandardException.
         tableForSampling = buildTempTable(vtable);
         jdbcDelegation.fetchSampling(vtable.fields, insLine, (row, aggregates, countDistinct, ctx) -> {
            // Only the row argument is used; aggregates, countDistinct and ctx are ignored, and
            // insertRow's result is discarded.
            insertRow(row);
         }, disableSamplingCondition, user);
      } catch (Exception ex) {
         LOGGER.error("Fail collectins sampling lines for externl table '" + vtable.getName() + "'.", ex);
      }
   }


   public static Table buildTempTable(VTable vtable) {

      ArrayList<Field> fields = new ArrayList<>();
      for (int i = 0; i < vtable.fields.length; i++) {
         if (!vtable.fields[i].isCalculatedField()) {
            Field f = vtable.fields[i].clone();
            // columnId keeps the field's position in vtable.fields, not in the filtered list: with
            // fields [a, calc, b], b sits at index 1 of the list but gets columnId 2.
            f.columnId = i;
            fields.add(f);
         }
      }

      try {
         return vtable.buildTableForExternalSampling(fields.toArray(new Field[0]), Collections.EMPTY_LIST);
      } catch (StandardException ex) {
         LOGGER.error("Error building table for external sampling.", ex);
         return null;
      }
   }


   /**
    * Always returns true; a null cell becomes the shared ValStr.NULL instead of a Str wrapping
    * null.
    */
   private boolean insertRow(String s[]) {
      Str[] srow = new Str[s.length];
      for (int i = 0; i < s.length; i++) {
         if (s[i] != null) {
            srow[i] = new Str(s[i]);
         } else {
            srow[i] = ValStr.NULL;
         }
      }
      rows.add(srow);
      return true;
   }


   @Override
   public Str evalFunction(final Field field, final Str[] strRow) {
      return evalFunction(getVTable(), field, strRow, line);
   }


   /**
    * @return the evaluated string value of this field.
    */
   public static Str evalFunction(VTable vtable, final Field field, final Str[] strRow, Line line) {
      // The Line is the instance's shared one, so each call overwrites the previous row's values
      // and calls must not overlap.
      line.resetIndex();
      setLineValues(line, strRow, vtable);
      // Unlike TableSampling.evalFunction, an exception from evalObject, or a null result reaching
      // toString, propagates to the caller.
      return new Str(field.evalObject(line).toString());
   }

   /**
    * Writes only non-calculated fields, each at its position in table.fields, from the row, which
    * holds them alone, in order. Types not listed in the switch leave their slot unchanged.
    */
   private static void setLineValues(Line line, Str[] row, VTable table) {
      for (int i = 0, n = 0; i < table.fields.length; i++) {
         if (!table.fields[i].isCalculatedField()) {
            // n advances only on non-calculated fields: with fields [a, calc, b], row[0] fills
            // slot 0, row[1] fills slot 2, and slot 1 is left for the calculated field.
            final Str value = row[n++];
            switch (table.fields[i].type) {
               case TINYINT:
               case BOOLEAN:
               case SMALLINT:
               case INT:
               case BIGINT:
                  line.values.setLong(i, ConvertUtils.strToLong(value));
                  break;
               case FLOAT:
               case DOUBLE:
                  line.values.setDouble(i, ConvertUtils.strToDouble(value));
                  break;
               case STRING:
               case TIMESTAMP:
               case DATE:
                  line.values.setStr(i, value);
                  break;
            }
         }
      }
   }
}
