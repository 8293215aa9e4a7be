/*
 * Chooses the index with the fewest rows that can supply every referenced column, either as a
 * dimension, through an index field with the same expression text, or, when decomposing, through
 * the expression's raw columns. Aggregates not stored in a table must also have their operand
 * columns in it. A pre-join match wins over non-joining tables. The winner's references replace
 * vrefLeft, and the aggregate references are rebound to the winner's fields.
 */
package io.lornelix.tree.find;

import com.foundationdb.sql.StandardException;

import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.Parser;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SQL;
import io.lornelix.tree.parsers.HAggregatesData;
import io.lornelix.tree.parsers.ParseJoin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FullDimensionFinder extends AbstractIndexFinder {

    public FullDimensionFinder(Parser parser, List<RefTree> vrefLeft) {
        super(parser, vrefLeft);
    }

    public FullDimensionFinder(Parser parser, List<RefTree> vrefLeft, List<RefTree> vrefRight,
                               List<RefTree> vrefWhere, List<RefTree> joinRefs, ParseJoin joinParser) {
        super(parser, vrefLeft, vrefRight, vrefWhere, joinRefs, joinParser);
    }


    @Override
    /**
     * try to find index without decomposing expressions, then with decomposed expressions,
     * then with decomposed aggregates
     */
    public Table find(List<Table> tables, Set<RefTree> vrefSelect) throws StandardException {
        // Each pass accepts more tables. findRef reads decomposeExpression, and
        // decomposeAggregates permanently adds operand columns to vrefLeft and vrefRight before
        // the third pass; they stay there even if that pass finds nothing.
        decomposeExpression = false;
        Table table = doFind(tables, vrefSelect);
        if (table == null) {
            decomposeExpression = true;
            table = doFind(tables, vrefSelect);
        }
        if (table == null) {
            decomposeAggregates(haggregates);
            table = doFind(tables, vrefSelect);
        }
        return table;
    }

    @Override
    protected Table doFind(List<Table> tables, Set<RefTree> vrefSelect) throws StandardException {
        Table res = null;
        List<RefTree> resReferences = null;
        boolean matchJoin = false;
        // Starts at the maximum, so the first qualifying table's count is always smaller.
        long minNbRows = Long.MAX_VALUE;
        List<RefTree> vrefAggMin = null;
        l1:
        for (Table table : tables) {
            // Copied because findRef appends decomposed columns to it; only the winner's copy is
            // kept.
            List<RefTree> references = new ArrayList<>(vrefLeft);
            if (table.hasFlag(Table.Flag.BUSY) && !table.hasFlag(Table.Flag.ALL_DATA_ON_NODE)) {
                continue;
            }
            if (!findRef(table, references, vrefSelect)) {
                continue;
            }
            List<RefTree> vrefAgg = new ArrayList<RefTree>();
            if (haggregates != null) {
                for (HAggregatesData hAggData : haggregates.values()) {
                    // An aggregate the table stores under the same source is skipped. Otherwise
                    // every operation needs a first operand whose columns findRef accepts, or the
                    // table is rejected.
                    if (table.haggs.get(hAggData.getSource()) == null) {
                        for (AggregateOp op : hAggData.getOps()) {
                            if (op.op1 == null) {
                                continue l1;
                            }
                            op.op1.getReferences(vrefAgg, vrefAgg);
                        }
                        if (!findRef(table, vrefAgg, vrefSelect)) {
                            continue l1;
                        }
                    }
                }
            }
            // skip an index that is not loaded once a candidate has been found
            if (!table.hasFlag(Table.Flag.LOADED) && res != null) {
                continue;
            }
            List<RefTree> all = new ArrayList<RefTree>();
            all.addAll(references);
            all.addAll(vrefRight);
            boolean join = joinParser != null ? joinParser.matchJoin(table, vrefRight) : false;
            if (!join && !checkPreJoinIndexUsable(table)) {
                continue;
            }
            // Without a pre-join, each join reads its key from this table's index rows.
            if (!join && joinRefs != null && !findRef(table, new ArrayList<>(joinRefs), vrefSelect)) {
                continue;
            }
            // Row count of the index, used to prefer the smallest table.
            long min = table.getCount();

            // The first pre-join match claims the result and its row count regardless of size, as
            // in BucketFinder.
            if (join && !matchJoin && !parser.isBypassPrivileges()) {
                res = table;
                resReferences = references;
                minNbRows = min;
                vrefAggMin = vrefAgg;
                matchJoin = true;
            }
            if (!join && matchJoin) {
                continue;
            }

            // A strict comparison, so on equal counts the earlier table stays.
            boolean isSmallest = min < minNbRows;
            if (res != null && table.getVTable() != sql.getVTable() && res.getVTable() == sql.getVTable()) {
                isSmallest = false;
            }
            // Tables with their own joins are skipped for COUNT(*) when no pre-join matched.
            if (table.hasJoin() && !matchJoin && haggregates != null && haggregates.containsKey("COUNT(*)")) {
                continue;
            }
            if (isSmallest) {
                res = table;
                resReferences = references;
                minNbRows = min;
                vrefAggMin = vrefAgg;
            }
        }
        if (matchJoin) {
            joinParser.setPreJoinIndex(res);
        }
        // Points each aggregate reference at the winner's field and its SQL type, so later stages
        // read that index column.
        if (vrefAggMin != null) {
            for (RefTree ref : vrefAggMin) {
                Field f = res.getField(ref);
                if (f != null) {
                    ref.field = f;
                    ref.type = SQL.getType(f.type);
                }
            }
        }
        if (res != null) {
            vrefLeft.clear();
            vrefLeft.addAll(resReferences);
        }
        return res;
    }

    /**
     * Reports whether the table can supply every reference in vref. Decomposed raw columns are
     * collected in toAdd and appended only after the loop, because adding to an ArrayList while
     * iterating over it throws. On a false result nothing is appended.
     */
    protected boolean findRef(Table table, List<RefTree> vref, Set<RefTree> vrefSelect) throws StandardException {
        List<RefTree> toAdd = new ArrayList<RefTree>();
        l1:
        for (RefTree ref : vref) {
            Field fi = table.getField(ref);
            // pre-joined ?
            if (fi != null && fi.isJoinKey()) {
                boolean joinKey = isUseAsJoinKey(ref);
                if (!joinKey) {
                    return false;
                }
                // A pre-joined key is accepted when it is a dimension or is not selected, and is
                // rejected when it is a selected non-dimension.
                if (fi.isDim || !vrefSelect.contains(ref)) {
                    continue;
                } else {
                    return false;
                }

            }

            // verify, if the ref is from not pre-joined table or expression
            if (!isFieldFromAnotherTable(table, ref)) {
                // A column that is not a dimension here is acceptable only as a calculated field;
                // any other case returns false.
                if (fi == null || !fi.isDim) { // no dim
                    if (ref.field != null && ref.field.calcSource != null) {
                        // find field with same expression
                        for (Field field : table.fields) {
                            // Only without decomposition can an index field with the same
                            // expression text, compared case-insensitively, stand in for the
                            // reference.
                            if (field.isExpression() && field.calcSource.equalsIgnoreCase(ref.field.calcSource) && !decomposeExpression) {
                                continue l1;
                            }
                        }
                        if (decomposeExpression) {
                            List<RefTree> decompose = new ArrayList<RefTree>();
                            if (ref.field.calcTree == null) {
                                ref.field.setCalcTree(parser.parseExpression(ref.field.calcSource, sql.vtable));
                            }
                            ref.field.calcTree.getDeepReferences(decompose, null);
                            decompose.removeIf(refTree -> refTree.field != null && refTree.field.calcSource != null);
                            for (RefTree r : decompose) {
                                // Sub-references outside the index's virtual table are skipped.
                                // Those inside must be present and must not be value fields, so a
                                // raw column stored only as a value rejects the table.
                                if (!r.isInTable(table.getVTable())) {
                                    continue;
                                }
                                Field field = table.getField(r);
                                if (field != null && !field.isVal) {
                                    continue;
                                }
                                return false;
                            }
                            decompose.stream().forEach(r -> toAdd.add(r));
                            continue;
                        }
                    }
                    return false;
                }
            }
        }
        toAdd.stream().forEach(r -> vref.add(r));
        return true;
    }

    private boolean isFieldFromAnotherTable(Table table, RefTree ref) {
        // For a table with its own joins every reference is checked against the table itself.
        if (table.hasJoin())
            return false;
        VTable joinTable = ref.getVTable();
        return joinTable != null && !joinTable.equals(sql.vtable);
    }
}
