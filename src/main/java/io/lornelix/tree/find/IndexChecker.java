/*
 * Static checks of whether an index table can serve an aggregate, an expression tree or a field.
 * The answer is yes when the table stores the item directly. Otherwise every plain column
 * reference that belongs to the index's virtual table must be explicitly present. References to
 * other virtual tables never block a match.
 */
package io.lornelix.tree.find;

import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.Tree;

import java.util.ArrayList;
import java.util.List;

public class IndexChecker {
    /**
     * True for a null operation or operand, or when the table stores the aggregate under its plain
     * or table-qualified source. Otherwise each operand column must be a field of the table that
     * is neither an aggregate nor a join key.
     */
    public static boolean canUseAggregate(AggregateOp op, Table table) {
        if (op == null || op.getOperand1() == null) {
            return true;
        }

        String source = op.getSource();
        String fullSource = op.getSource(table.getName(), true, false);
        if (table.hasAggregate(source) || table.hasAggregate(fullSource)) {
            return true;
        }
        List<RefTree> references = new ArrayList<>();
        op.getOperand1().getReferences(references, references);
        for (RefTree ref : references) {
            Field field = table.getField(ref);
            if (field != null && !field.isAggregateField() && !field.isJoinKey()) {
                continue;
            }
            return false;
        }
        return true;
    }

    public static boolean canUseTree(Tree t, Table table) {
        List<RefTree> refs = new ArrayList<>();
        t.getReferences(refs, refs);
        for (RefTree subRef : refs) {
            if (!canUseTree(subRef, table)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null field or one present in the table passes. A calculated field passes when its plain
     * sub-references do; nested calculated references are dropped first.
     */
    public static boolean canUseField(Field f, Table table) {
        if (f == null) {
            return true;
        }
        Field found = table.getField(f);
        if (found != null) {
            return true;
        }
        Tree calc = f.getCalculationTree();
        if (calc != null) {
            List<RefTree> subReferences = new ArrayList<>();
            calc.getDeepReferences(subReferences, subReferences);
            subReferences.removeIf(refTree -> refTree.field != null && refTree.field.calcSource != null);
            for (RefTree subRef : subReferences) {
                if (!canUseTree(subRef, table)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A reference outside the table's virtual table passes without a lookup.
     */
    public static boolean canUseTree(RefTree ref, Table table) {
        if (!ref.isInTable(table.getVTable())) {
            return true;
        }
        Field sfi = table.getExplicitField(ref);
        return sfi != null;
    }
}
