/*
 * Records which dimension ids and column ids of one table a query touched, plus its join count.
 * fetchIndexInformation fills the record from a parsed SQL tree. save writes the ids and their
 * field names as text columns, and load(String[], int) reads the ids back, resolving the table's
 * fields again through Schemas. The Field arrays are transient and set only when the table
 * resolves, so computeHit, the names written by save and the bitmaps set by load all depend on
 * that lookup succeeding.
 */
package io.lornelix.server.events;

import com.google.common.annotations.VisibleForTesting;

import io.lornelix.Field;
import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.file.IO;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.List;

import org.roaringbitmap.IntIterator;
import org.roaringbitmap.RoaringBitmap;

public class QueryIndexInformation implements Serializable {

    private transient Field[] tableFields;
    private transient Field[] dimFields;
    private transient Field[] colFields;
    private String tableName;
    private String vtableName;
    private RoaringBitmap hitDims;
    private RoaringBitmap hitCols;
    private int computedJoins;

    public QueryIndexInformation() {
    }

    public QueryIndexInformation(String tableName, String vtableName, RoaringBitmap hitDims, RoaringBitmap hitCols, int computedJoins) {
        this.tableName = tableName;
        this.vtableName = vtableName;
        this.hitDims = hitDims;
        this.hitCols = hitCols;
        this.computedJoins = computedJoins;
    }


    /**
     * For a subquery table, or when sql.table is null, tableName and the field arrays stay unset,
     * and computeHit then adds nothing. Both bitmaps are always replaced with fresh ones filled
     * from the SQL ids.
     */
    public void fetchIndexInformation(SQL sql) {
        this.vtableName = sql.vtable.getFullName();
        Table t = sql.table;
        if (t != null && !t.isSubQuery()) {
            this.tableName = sql.table.name;
            this.tableFields = sql.table.fields;
            this.dimFields = sql.table.dimFields;
            this.colFields = sql.table.valFields;
        }
        hitDims = new RoaringBitmap();
        hitCols = new RoaringBitmap();
        for(int id: sql.dimIds) hitDims.add(id);
        for(int id: sql.columnIds) hitCols.add(id);
        computedJoins = sql.joins != null? sql.joins.length: 0;
    }


    /**
     * Hybrid means at least one column id was hit. A null bitmap, as after a load whose fields did
     * not resolve, counts as not hybrid.
     */
    public boolean isHybrid() {
        return hitCols != null && !hitCols.isEmpty();
    }

    /**
     * Only valid if the link to the vtable is present.
     * @param greens green fields = dimensions hit
     * @param oranges oranges fields = columns hit
     * @param whites others
     */
    @VisibleForTesting
    public void computeHit(List<Field> greens, List<Field> oranges, List<Field> whites) {
        // Returns without touching the lists unless both the table name and its fields are known.
        if (tableName == null || tableFields == null) {
            return;
        }
        for (Field fi : tableFields) {
            // Dimension fields are matched by dimension identifier and other fields by columnId,
            // so each field lands in exactly one of the three lists.
            if (fi.isDim && hitDims.contains(fi.getDimIdentifier())) {
                greens.add(fi);
            } else if (!fi.isDim && hitCols.contains(fi.columnId)) {
                oranges.add(fi);
            } else {
                whites.add(fi);
            }
        }
    }

    /**
     * The row layout is six columns: vtable, table, dim ids, dim names, column ids, column names.
     * The name columns are skipped on read. The method returns start + 6 even if the row is
     * shorter, and hitCols is read only when column start+4 exists.
     */
    public int load(String[] columns, int start) {
        String vtableName = JournalEvent.nullEmpty(columns[start]);
        String tableName = JournalEvent.nullEmpty(columns[start + 1]);
        String hitDims = (start + 2 < columns.length) ? columns[start + 2] : null;
        String hitCols = (start + 4 < columns.length) ? columns[start + 4] : null;
        load(vtableName, tableName, hitDims, hitCols);
        return start + 6;
    }

    public void load(String vtableName, String tableName, String hitDims, String hitCols) {
        this.vtableName = vtableName;
        this.tableName = tableName;
        loadFields();
        // Bitmaps are parsed only when the fields resolved and both id strings are present.
        // Otherwise hitDims and hitCols keep their previous values, which are null on a fresh
        // instance.
        if (tableFields != null && hitDims != null && hitCols != null) {
            this.hitDims = loadBitmap(hitDims);
            this.hitCols = loadBitmap(hitCols);
        }
    }

    public void loadFields() {
        if (vtableName != null && tableName != null) {
            // The schema lookup only gates this step; the table itself is then found in the VTable
            // named by vtableName.
            Schema schema = Schemas.get(Schemas.getTableFromName(vtableName).getSchema());
            if (schema != null) {
                VTable vtable = Schemas.extractVTable(vtableName);
                Table t = vtable != null ? vtable.getTable(tableName) : null;
                if (t != null) {
                    this.tableFields = t.fields;
                    this.dimFields = t.dimFields;
                    this.colFields = t.valFields;
                }
            }
        }
    }

    private RoaringBitmap loadBitmap(String hits) {
        RoaringBitmap rb = new RoaringBitmap();
        // Without this check, "" would split into a single empty token and parseInt would throw.
        // An empty string yields an empty bitmap, and "3,7" yields {3, 7}.
        if (hits.length() > 0) {
            for (String id : hits.split(",")) {
                rb.add(Integer.parseInt(id));
            }
            return rb;
        }
        return rb;
    }


    public void save(PrintWriter out) throws IOException {
        IO.save(out, vtableName);
        IO.save(out, tableName);
        // Dimension names are looked up in dimFields and column names in colFields, since the ids
        // index those arrays.
        save(out, hitDims, dimFields);
        save(out, hitCols, colFields);
    }

    private void save(PrintWriter out, RoaringBitmap hits, Field[] fields) throws IOException {
        // A missing bitmap or field array still writes two empty columns, so every record keeps
        // its six-column layout for load.
        if (hits == null || fields == null) {
            IO.save(out, "");
            IO.save(out, "");
        } else {
            StringBuilder sbNum = new StringBuilder(8);
            StringBuilder sbName = new StringBuilder(8);
            final IntIterator i = hits.getIntIterator();
            while (i.hasNext()) {
                if (sbNum.length() > 0) {
                    sbNum.append(",");
                    sbName.append(",");
                }
                final int num = i.next();
                sbNum.append(num);
                // Ids and names are written as two parallel comma lists. An id past the end of the
                // array is written as "null": hits {0, 5} with three fields give "0,5" and
                // "a,null" when fields[0] is named a.
                sbName.append(num < fields.length ? fields[num].name : "null");
            }
            IO.save(out, sbNum.toString());
            IO.save(out, sbName.toString());
        }
    }

    public String getVTableName() {
        return vtableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Field[] getTableFields() {
        return tableFields;
    }

    public Field[] getDimFields() {
        return dimFields;
    }

    public RoaringBitmap getHitCols() {
        return hitCols;
    }

    public RoaringBitmap getHitDims() {
        return hitDims;
    }

    /**
     * A lookup that throws IllegalArgumentException is reported as no table, like a missing
     * vtable.
     */
    public Table getTable() {
        try {
            VTable vtable = vtableName != null ? Schemas.extractVTable(vtableName) : null;
            return vtable != null ? vtable.getTable(tableName) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public int getComputedJoins() {
        return computedJoins;
    }

}
