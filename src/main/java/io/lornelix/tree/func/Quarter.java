/*
 * Computes the quarter of the year (1 to 4) of a date operand as a long. The inherited
 * evalFieldTime reads the ISO quarter-of-year field. The analyser hints mark the function as low
 * cardinality and costly, and visitors are dispatched to their Quarter overload.
 */
package io.lornelix.tree.func;

import io.lornelix.admin.AnalyserFunctionCostHint;
import io.lornelix.admin.AnalyserFunctionHint;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncDate;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

import java.time.temporal.IsoFields;

public class Quarter extends FuncDate {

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
        return evalFieldTime(line, IsoFields.QUARTER_OF_YEAR);
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }
}
