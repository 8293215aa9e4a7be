package io.lornelix.jdbc.external;

import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValNum;

/**
 * Maps GROUP BY entries to SELECT columns or positions for the target dialect. detect runs once in
 * the constructor, so the flags reflect the group-by at construction.
 */
public class DelegateGroupBy {
    private final SQL sql;
    private final Dialect dialect;
    private final boolean onlyAggregate;
    /**
     * Set false by detect when there is no GROUP BY; the public methods then return null or -1.
     */
    private boolean hasGroupBy = true;
    private boolean isPowerBI;
    private boolean isTableau;

    public DelegateGroupBy(SQL sql, Dialect dialect, boolean onlyAggregate) {
        this.sql = sql;
        this.dialect = dialect;
        this.onlyAggregate = onlyAggregate;
        detect();
    }

    /**
     * Return the node on which to operate.
     */
    public Tree getGroupByField(Tree tree) {
        if (!hasGroupBy) {
            return null;
        }
        return replacePositionByAlias(tree);
    }

    /**
     * Use the tree during processing. The return can be the same as the
     * parameter.
     */
    private Tree replacePositionByAlias(Tree tree) {
        if (!(tree instanceof ValNum)) {
            return tree;
        }
        // this is a position so we must return the SELECT column it applies to.
        if (onlyAggregate) {
            // With onlyAggregate set, a positional entry yields null.
            return null;
        }
        Number position = ((ValNum) tree).getNumber();
        int selectPosition = position.intValue();
        // PowerBI-style grouping is shifted by one, e.g. GROUP BY 0 becomes position 1.
        if (isPowerBI) {
            selectPosition++;
        }
        // For Tableau-style grouping the position becomes the first non-aggregate column, 1-based;
        // if every column is an aggregate the position is left as computed.
        if (isTableau) {
            // use the first non-aggregate field
            for (int i = 0; i < sql.select.length; i++) {
                if (!sql.select[i].isAggregate()) {
                    selectPosition = i + 1;
                    break;
                }
            }
        }
        // if in the bounds, replace it by the proper field or alias
        if (selectPosition >= 1 && selectPosition <= sql.select.length) {
            if (dialect.supportGroupByOnConstant()) {
                return new ValNum(Integer.valueOf(selectPosition));
            } else {
                selectPosition--;
                // return the tree on which to operate
                return sql.select[selectPosition];
            }
        }
        throw new IllegalArgumentException("GROUP BY on " + selectPosition + " is not in the bound of the SELECT arguments");
    }

    /**
     * Return the new name or null
     */
    public String getGroupByName(int groupByIndex) {
        if (!hasGroupBy) {
            return null;
        }
        SQL.GroupByIndex[] groups = sql.getGroups();
        return groupByIndex < groups.length ? groups[groupByIndex].name() : null;
    }

    /**
     * Return the position in the SELECT or -1
     */
    public int getGroupBySelectPosition(Tree tree, int groupByIndex) {
        if (!hasGroupBy) {
            return -1;
        }
        // replace the proper field or alias (as the alias might be computed)
        tree = getGroupByField(tree);
        if (tree != null && tree instanceof ValNum) {
            // The constant's value is the position itself.
            return (int) tree.evalLong(null);
        }
        SQL.GroupByIndex[] groups = sql.getGroups();
        int index = groupByIndex < groups.length ? groups[groupByIndex].selectIndex() : -1;
        if (-1 == index) {
            return -1;
        }
        // selectIndex is 0-based: +1 makes it 1-based, e.g. index 0 gives
        // 1.
        return index + 1;
    }

    private boolean isPowerBiGroupBy(Tree[] group) {
        for (Tree tree : group) {
            // A constant 0 anywhere in the GROUP BY marks PowerBI style.
            if (tree.isConstant() && tree instanceof ValNum) {
                ValNum number = (ValNum) tree;
                if (number.evalLong(null) == 0L) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isTableauGroupBy(Tree[] group) {
        if (group.length != 1) {
            return false;
        }
        // Consider only one Double in the GroupBy
        return group[0].getType() == SQL.Type.DOUBLE;
    }

    /*
     * Detect PowerBI and Tableau style GROUP BY clauses.
     */
    private void detect() {
        Tree[] groupBy = sql.getGroupBy();
        if (groupBy == null || groupBy.length == 0) {
            hasGroupBy = false;
            return;
        }
        isPowerBI = isPowerBiGroupBy(groupBy);
        isTableau = isTableauGroupBy(groupBy);
    }
}
