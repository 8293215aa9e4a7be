/*
 * Returns the sign of the first operand as -1.0, 0.0 or 1.0 through Math.signum. The analyser
 * hints mark the function as low cardinality and cheap.
 */
package io.lornelix.tree.func;

import io.lornelix.admin.AnalyserFunctionCostHint;
import io.lornelix.admin.AnalyserFunctionHint;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

public class Sign extends FuncTree {

    @Override
    public AnalyserFunctionHint getFunctionHint() {
        return AnalyserFunctionHint.LOW_CARDINALITY;
    }

    @Override
    public AnalyserFunctionCostHint getFunctionCostHint() {
        return AnalyserFunctionCostHint.CHEAP;
    }

    @Override
    public SQL.Type getType() {
        return SQL.Type.DOUBLE;
    }

    @Override
    public long evalLong(Line line) {
        // The cast truncates, so the long form is -1, 0 or 1; a NaN operand stays NaN through
        // signum and becomes 0 after the cast.
        return (long) evalDouble(line);
    }

    @Override
    public double evalDouble(Line line) {
        return Math.signum(ops[0].evalDouble(line));
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }
}
