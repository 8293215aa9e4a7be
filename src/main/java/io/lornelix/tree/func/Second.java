/*
 * Extracts the second within the minute (0 to 59) from a time operand as a long. The inherited
 * evalLong does the work with ChronoField.SECOND_OF_MINUTE. The analyser hints mark the function
 * as low cardinality and costly.
 */
package io.lornelix.tree.func;

import io.lornelix.admin.AnalyserFunctionCostHint;
import io.lornelix.admin.AnalyserFunctionHint;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTime;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.time.temporal.ChronoField;

public class Second extends FuncTime {

    public Second() {
    }

    /**
     * Sets the given tree as operand 0 so the node can be built directly, without the no-argument
     * constructor and a later setOperand call.
     */
    public Second(Tree tree) {
        setOperand(0, tree);
    }

    @Override
    public AnalyserFunctionHint getFunctionHint() {
        return AnalyserFunctionHint.LOW_CARDINALITY;
    }

    @Override
    public AnalyserFunctionCostHint getFunctionCostHint() {
        return AnalyserFunctionCostHint.COSTLY;
    }

    @Override
    public SQL.Type getType() {
        return SQL.Type.LONG;
    }

    @Override
    public long evalLong(Line line) {
        return evalLong(line, ChronoField.SECOND_OF_MINUTE);
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }
}
