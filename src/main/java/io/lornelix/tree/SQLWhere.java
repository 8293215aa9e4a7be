package io.lornelix.tree;

import com.foundationdb.sql.StandardException;

import io.lornelix.Field;
import io.lornelix.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Store and parse where clauses
 *
 * It can extract different elements from where clause
 *
 */
public class SQLWhere {
    // where clause itself
    public Tree where;
    // where clause containing where on dimension and/or joins
    private Tree dimensions;
    // where clause containing where only on dimension
    private Tree dimensionsFrom;
    // where clause containing where on joins
    private Tree dimensionsJoins;
    // where with column instead of dimension
    private Tree whereCol;

    public Tree getTree() {
        return where;
    }

    public void setTree(Tree where) {
        this.where = where;
    }

    public Tree getDimensions() {
        return dimensions;
    }

    public void setDimensions(Tree whereDim) {
        dimensions = whereDim;
    }

    public Tree getDimensionsFrom() {
        return dimensionsFrom;
    }

    public void setDimensionsFrom(Tree whereDimFrom) {
        dimensionsFrom = whereDimFrom;
    }

    public Tree getDimensionsJoins() {
        return dimensionsJoins;
    }

    public void setDimensionsJoins(Tree whereDimFromJoins) {
        dimensionsJoins = whereDimFromJoins;
    }

    public Tree getColumns() {
        return whereCol;
    }

    public void setColumns(Tree whereCol) {
        this.whereCol = whereCol;
    }

    public boolean hasWhere() {
        return where != null;
    }

    /**
     * Only the split parts are read; where and dimensions are not. Left and right references go
     * into one list.
     */
    public void getReferences(List<RefTree> refs) {
        if (dimensionsFrom != null) {
            dimensionsFrom.getReferences(refs, refs);
        }
        if (dimensionsJoins != null) {
            dimensionsJoins.getReferences(refs, refs);
        }
        if (whereCol != null) {
            whereCol.getReferences(refs, refs);
        }
    }

    /**
     * parse the where clause
     * dispatch and separate where clause into different element
     * (dimension, dimension from, dimension from join...)
     * Once it's done, it also replaces/link non materialized view with proper subselect
     *
     * @param tree the where clause to parse
     * @param list the 'breakdown' as a list of all AND of the where statement
     * @param sql sql where we parse the where
     * @throws StandardException
     */
    public void parseWhere(Tree tree, List<Tree> list, SQL sql) throws StandardException  {
        List<Tree> listDimFrom = new ArrayList<>();
        List<Tree> listDimJoin = new ArrayList<Tree>();
        List<Tree> listCol = new ArrayList<Tree>();
        // Classification order matters. A condition needing storage goes to the column list even
        // if it also has right-side references.
        for (Tree t : list) {
            List<RefTree> vfLeft = new ArrayList<RefTree>();
            List<RefTree> vfRight = new ArrayList<RefTree>();
            t.getReferences(vfLeft, vfRight);
            if (needStore(vfLeft, sql)) {
                listCol.add(t);
                continue;
            }
            if (vfRight.size() > 0) {
                listDimJoin.add(t);
                continue;
            }
            listDimFrom.add(t);
        }
        // dimensions holds the dimension-only conditions first, then the join conditions.
        List<Tree> all = new ArrayList<>();
        all.addAll(listDimFrom);
        all.addAll(listDimJoin);

        this.where = tree;
        this.dimensions = getBoolAnds(all);
        this.dimensionsFrom = getBoolAnds(listDimFrom);
        this.dimensionsJoins = getBoolAnds(listDimJoin);
        this.whereCol = getBoolAnds(listCol);

        // This must run after where is assigned, because resolveViews reads it.
        resolveViews();

    }

    /**
     * An empty list gives null and a single condition is returned as is. Larger lists are wrapped
     * without copying.
     */
    private static Tree getBoolAnds(List<Tree> list) {
        if (list.isEmpty()) return null;
        if (list.size() == 1) return list.get(0);
        BoolAnds ands = new BoolAnds();
        ands.ops = list;
        return ands;
    }

    /**
     * check if all elements that are needed for a calculation are materialized
     * if any of these elements are not materialized
     * @param vfLeft
     * @param sql
     * @return
     * @throws StandardException
     */
    private static boolean needStore(List<RefTree> vfLeft, SQL sql) throws StandardException {
        // Dimension fields never need storage. A non-dimension field without a calculation source
        // does. A calculated field needs storage if anything its calculation references does.
        for (RefTree ref : vfLeft) {
            Field f = ref.getField();
            if (!f.isDim) {
                if (f.calcSource == null) {
                    return true;
                } else {
                    List<RefTree> cfLeft = new ArrayList<>();
                    // The calculation tree is parsed once and kept on the field, so later calls
                    // reuse it.
                    if (f.calcTree == null) {
                        Parser createParser = new Parser(sql.vtable);
                        Tree tree = createParser.parseExpression(f.calcSource, sql.vtable);
                        f.setCalcTree(tree);
                    }
                    ref.field.calcTree.getReferences(cfLeft, null);
                    boolean needStore = needStore(cfLeft, sql);
                    if (needStore)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * check if all <code>rightTable</code> sources that are referenced in the <code>where</code> clause
     * are non-materialized and replace them by their corresponding field
     *
     * @throws StandardException
     */
    private void resolveViews() throws StandardException {
        List<RefTree> vfLeft = new ArrayList<>();
        List<RefTree> vfRight = new ArrayList<>();
        where.getReferences(vfLeft, vfRight);
        // Right-side references into a View are rewritten in place to the view's select expression
        // at that field's position. The original join identifier is kept.
        for (RefTree r : vfRight) {
            if (r.getVTable() instanceof View) {
                View v = (View)r.getVTable();
                int position = v.getFieldPosition(r.getField().getName());
                // The view's select expression is copied so that changing the join identifier does
                // not alter the view definition.
                RefTree vTree = (RefTree) v.getSQL().select[position].clone();
                vTree.setJoinIdentifier(r.getJoinIdentifier());
                r.init(vTree);
            }
        }
    }
}
