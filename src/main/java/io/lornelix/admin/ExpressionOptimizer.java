/*
 * Breaks an expression into the smallest sub-expressions whose children all have a LOW_CARDINALITY
 * hint, recursively, and returns the expression itself when it cannot be split. For example, f(a,
 * b) with both children low gives [a, b]. With optimisation NONE, or any child hinted UNKNOWN, the
 * result is [expression].
 */
package io.lornelix.admin;

import io.lornelix.tree.Tree;

import java.util.ArrayList;
import java.util.List;

public class ExpressionOptimizer {
    private final Tree expression;
    private final AnalyserParameters.ExpressionOptimisation optimiser;


    public ExpressionOptimizer(Tree expression, AnalyserParameters params) {
        this.expression = expression;
        optimiser = params.getOptimiser();
    }

    public List<Tree> optimize() {
        List<Tree> list = new ArrayList<>();
        if (!optimize(expression, list)) {
            list.add(expression);
        }
        return list;
    }

    private boolean optimize(Tree expression, List<Tree> list) {
        if (optimiser == AnalyserParameters.ExpressionOptimisation.NONE) {
            return false;
        }
        // On analyse le hint de l'expression
        expression.getFunctionHint();

        List<Tree> children = expression.getChildren();

        if (children.isEmpty()) {
            return false;
        }

        boolean oneUnknown = children.stream().anyMatch(t -> t.getFunctionHint() == AnalyserFunctionHint.UNKNOWN);

        if (oneUnknown) {
            return false;
        }

        boolean allLow = children.stream().allMatch(t -> t.getFunctionHint() == AnalyserFunctionHint.LOW_CARDINALITY);

        if (allLow) {
            for (Tree t : children) {
                // A low child that cannot be split further is added as it is, so every child of a
                // split node ends up in the list.
                if (!optimize(t, list)) {
                    list.add(t);
                }
            }
            return true;
        }

        return false;
    }


}
