package io.lornelix.tree;

import io.lornelix.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the subquery that will be pushed up by the parser in top query
 * this class will be used as a 'transfer' medium that will be moved and extented by each sql processing
 * until it is down in sql tree
 *
 */
class SubQueryPushUp {
    // all flag
    private boolean isAll;

    // where elements of the subquery
    private final List<Tree> where;
    // elements for the join
    private final List<Join> joins;
    // elements for the prejoin
    private final List<RefTree> prejoinUpdates;
    // elements for the select
    private final List<Tree> select;
    /**
     * These lists run parallel to select. Entry i of each describes select element i, so they must
     * always grow together.
     */
    private final List<Boolean> selectDim;
    private final List<SQL.Type> selectType;
    private final List<Field.Type> selectFieldType;
    private final List<String> selectName;

    SubQueryPushUp(boolean isAll, Tree where, List<Join> joins, List<Tree> select,
                   List<Boolean> selectDim, List<SQL.Type> selectType, List<Field.Type> selectFieldType,
                   List<String> selectName, List<RefTree> prejoinUpdates) {
        this.isAll = isAll;
        // The where clause gets its own list so that add can append to it. A null where gives an
        // empty list.
        this.where = new ArrayList<>();
        if (where != null) {
            this.where.add(where);
        }
        // The other lists are stored by reference. add appends into them, so the caller's lists
        // grow as well.
        this.joins = joins;
        this.select = select;
        this.selectDim = selectDim;
        this.selectType = selectType;
        this.selectFieldType = selectFieldType;
        this.selectName = selectName;
        this.prejoinUpdates = prejoinUpdates;
    }

    /**
     * Because of parsing complexity, we do update some fields during pushup and restore them set back to
     * proper state
     */
    public void restorePrejoinUpdates() {
        // This puts back every RefTree that was changed during push-up; call it once push-up is
        // finished.
        prejoinUpdates.stream().forEach(t -> t.restore());
    }


    /**
     * isAll stays true only if both parts are all. The parallel select lists are extended together
     * to keep their indexes aligned. Joins are not merged.
     */
    void add(SubQueryPushUp pushUp) {
        this.isAll &= pushUp.isAll;
        where.addAll(pushUp.where);
        select.addAll(pushUp.select);
        selectDim.addAll(pushUp.selectDim);
        selectType.addAll(pushUp.selectType);
        selectFieldType.addAll(pushUp.selectFieldType);
        selectName.addAll(pushUp.selectName);
        prejoinUpdates.addAll(pushUp.prejoinUpdates);
    }

    // simple getters
    public boolean isAll() {
        return isAll;
    }

    List<Tree> where() {
        return where;
    }

    List<Join> joins() {
        return joins;
    }

    List<Tree> select() {
        return select;
    }

    List<Boolean> selectDim() {
        return selectDim;
    }

    List<SQL.Type> selectType() {
        return selectType;
    }

    List<Field.Type> selectFieldType() {
        return selectFieldType;
    }

    List<String> selectName() {
        return selectName;
    }
}
