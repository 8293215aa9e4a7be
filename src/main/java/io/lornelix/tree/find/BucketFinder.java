/*
 * Chooses an index by score. For each candidate it decomposes calculated fields and filters on
 * table status and query shape. It then sums weights for the distinct dimensions the query
 * references, and a dimension also named in the where clause weighs most. Once a table matches the
 * pre-join, tables that do not join are skipped. The winner's copy of the references replaces
 * vrefLeft, and find turns "no match" into an error unless the virtual table is external.
 */
package io.lornelix.tree.find;

import com.foundationdb.sql.StandardException;

import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.tree.Parser;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.parsers.ParseJoin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BucketFinder extends AbstractIndexFinder {
    /**
     * Weight for each distinct dimension that the query references directly.
     */
    private static final int WEIGH_SELECT_REF_DIM = 1;
    /**
     * Weight for a calculated dimension when decomposeExpressions recorded no count for its field.
     */
    private static final int WEIGH_SELECT_EXPRESSION_DIM = 2;
    /**
     * Added on top of WEIGH_SELECT_REF_DIM when a where reference has the same field name, so a
     * dimension that is both filtered and selected scores 11.
     */
    private static final int WEIGH_WHERE_REF_DIM = 10;

    public BucketFinder(Parser parser, List<RefTree> vrefLeft) {
        super(parser, vrefLeft);
    }

    public BucketFinder(Parser parser, List<RefTree> vrefLeft, List<RefTree> vrefRight,
                        List<RefTree> vrefWhere, List<RefTree> joinRefs, ParseJoin joinParser) {
        super(parser, vrefLeft, vrefRight, vrefWhere, joinRefs, joinParser);
    }


    @Override
    public Table find(List<Table> tables, Set<RefTree> vrefSelect) throws StandardException {
        Table table = doFind(tables, vrefSelect);
        if (table == null) {
            if (sql.isSelectOnIndex()) {
                throw new StandardException("Index doesn't have enough columns to match the query");
            }
            if (sql.vtable.hasFlag(VTable.Flag.EXTERNAL)) {
                return null;
            }
            throw new StandardException("There is no suitable index for this query");
        }
        // Copied from the winning table, so callers learn whether its rows must be stored.
        needStore = table.isNeedStore();
        return table;
    }

    @Override
    protected Table doFind(List<Table> tables, Set<RefTree> vrefSelect) throws StandardException {
        Table res = null;
        int maxScore = -1;
        boolean matchJoin = false;
        // Each candidate works on its own copy because decomposeExpressions adds and removes
        // references; only the winner's copy is kept.
        List<RefTree> vrefLeftClone = null;
        List<RefTree> resLeftClone = null;
        l1:
        for (Table table : tables) {
            vrefLeftClone = new ArrayList<>(vrefLeft);
            Map<Field, Integer> nbDimsPerCalcField = decomposeExpressions(table, vrefLeftClone);
            if (nbDimsPerCalcField == null) {
                continue;
            }
            // Busy tables are skipped unless they hold all their data on this node.
            if (table.hasFlag(Table.Flag.BUSY) && !table.hasFlag(Table.Flag.ALL_DATA_ON_NODE)) {
                continue;
            }
            // For a query without grouping, only tables that store rows or that are subqueries
            // qualify.
            if (!sql.isGroup && !table.isNeedStore() && !table.isSubQuery()) {
                continue;
            }

            int score = 0;
            Set<String> scoredDimension = new HashSet<>();
            for (RefTree ref : vrefLeftClone) {
                Field fi = table.getField(ref);
                if (fi != null && fi.isJoinKey()) // pre-joined ?
                {
                    // A pre-joined key column keeps the table only if this query joins on it and
                    // does not select it.
                    boolean joinKey = isUseAsJoinKey(ref);
                    if (!joinKey || vrefSelect.contains(ref)) {
                        continue l1;
                    }
                }
                if (fi != null && fi.calcSource != null) {
                    // Counting by full name makes a dimension reached through several references
                    // score only once.
                    if (fi.isDim && !scoredDimension.contains(fi.getFullName())) {
                        score += nbDimsPerCalcField.getOrDefault(fi, WEIGH_SELECT_EXPRESSION_DIM);
                        scoredDimension.add(fi.getFullName());
                    }
                } else {
                    if (fi == null) {
                        fi = sql.vtable.getField(ref);
                    }
                    // A reference found nowhere that belongs to another virtual table is ignored
                    // instead of rejecting the table.
                    if (fi == null && !sql.vtable.equals(ref.getVTable())) {
                        continue;
                    }
                    if (fi != null && (fi.isDim || fi.isVal)) {
                        if (fi.isDim && !scoredDimension.contains(fi.getFullName())) {
                            for (RefTree wref : whereRefs) {
                                if (ref.fieldName.equals(wref.fieldName)) {
                                    score += WEIGH_WHERE_REF_DIM;
                                    break;
                                }
                            }
                            score += WEIGH_SELECT_REF_DIM;
                            scoredDimension.add(fi.getFullName());
                        } else {
                            // This branch is reached for value fields and for dimensions that
                            // already scored; the table is dropped if the field is an aggregate or
                            // the table does not store rows.
                            if (fi.isAggregateField() || !table.isNeedStore()) {
                                continue l1;
                            }
                        }
                    } else {
                        // A field that is neither a dimension nor a value rejects the table.
                        continue l1;
                    }
                }
            }

            for (String fieldName : hbits.keySet()) {
                Field fi = table.getField(fieldName);
                if (fi == null) {
                    continue l1;
                }
            }
            boolean join = joinParser != null ? joinParser.matchJoin(table, vrefRight) : false;
            if (!join && !checkPreJoinIndexUsable(table)) {
                continue;
            }

            // The first pre-join match claims the result whatever its score. The same table then
            // also passes the score test below and records its score.
            if (join && !matchJoin && !parser.isBypassPrivileges()) {
                res = table;
                resLeftClone = vrefLeftClone;
                matchJoin = true;
            }
            // After a pre-join match, tables that do not join can no longer win.
            if (!join && matchJoin) {
                continue;
            }

            // Once a table on the query's own virtual table is held, a table on another virtual
            // table gets -1, which cannot beat maxScore, so it cannot displace it.
            if (res != null && table.getVTable() != sql.getVTable() && res.getVTable() == sql.getVTable()) {
                score = -1;
            }
            if (score > maxScore) {
                res = table;
                resLeftClone = vrefLeftClone;
                maxScore = score;
            }
        }

        if (matchJoin) {
            joinParser.setPreJoinIndex(res);
        }

        // Replaces the references with the copy made for the chosen table.
        if (resLeftClone != null) {
            vrefLeft.clear();
            vrefLeft.addAll(resLeftClone);
        }

        return res;
    }

    /**
     * Works on the candidate's own reference list. A calculated value field not stored in the
     * index is checked and then removed: if any plain sub-reference in the index's virtual table
     * is not explicitly present, it returns null and the candidate is unusable. Any other
     * calculated field has its dimension sub-references appended to the list, and its weight is
     * recorded. Fields without a calculation are left alone.
     */
    protected Map<Field, Integer> decomposeExpressions(Table table, List<RefTree> vrefLeft)
            throws StandardException {
        // Fixed before the loop, so sub-references appended below are not decomposed again.
        int nbRefLeft = vrefLeft.size();
        List<RefTree> toRemove = new ArrayList<>();
        Map<Field, Integer> nbDimByCalcField = new HashMap<>();
        for (int n = 0; n < nbRefLeft; n++) {
            RefTree ref = vrefLeft.get(n);
            Field fi = table.getField(ref);
            boolean inIndex = fi != null;
            if (!inIndex) {
                fi = sql.vtable.getField(ref);
            }
            if (fi != null && fi.calcSource != null) {

                // Each calculated field is handled once per table, even when several references
                // point to it.
                if (!nbDimByCalcField.containsKey(fi)) {
                    boolean checkValidExpression = !fi.isDim && fi.calcSource != null && !inIndex;
                    List<RefTree> subReferences = new ArrayList<>();
                    if (fi.calcTree == null) {
                        // The parsed tree is cached on the field and reused by later calls and
                        // other candidates.
                        fi.setCalcTree(parser.parseExpression(fi.calcSource, sql.vtable));
                    }
                    if (checkValidExpression) {
                        fi.calcTree.getDeepReferences(subReferences, subReferences);
                        // Nested calculated references are dropped, leaving plain column
                        // references to check.
                        subReferences.removeIf(refTree -> refTree.field != null && refTree.field.calcSource != null);
                        for (RefTree subRef : subReferences) {
                            Field sfi = table.getExplicitField(subRef);
                            // the sub-reference belongs to the index table but is missing from it
                            if (sfi == null && subRef.isInTable(table.vtable)) {
                                return null;
                            }
                        }
                        toRemove.add(ref);
                    } else {
                        fi.calcTree.getDimReferencesOrRef(table, subReferences, null);
                        int nbDims = (int) subReferences.stream().filter(refTree -> refTree.field != null && refTree.field.isVal).count();
                        nbDimByCalcField.put(fi, nbDims + 1);
                        for (RefTree tree : subReferences) {
                            vrefLeft.add(tree.clone());
                        }
                    }
                }
            }
        }
        vrefLeft.removeAll(toRemove);
        return nbDimByCalcField;
    }
}
