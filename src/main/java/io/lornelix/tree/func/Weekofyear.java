/*
 * Extracts the week number of a date operand as a long through the inherited evalFieldTime, using
 * a week definition built once in a static field. The analyser hints mark the function as low
 * cardinality and costly, and visitors are dispatched to their Weekofyear overload.
 */
package io.lornelix.tree.func;

import io.lornelix.admin.AnalyserFunctionCostHint;
import io.lornelix.admin.AnalyserFunctionHint;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncDate;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.time.DayOfWeek;
import java.time.temporal.TemporalField;
import java.time.temporal.WeekFields;

/**
 * weekofyear (ISO-8601) extracts week nr from date
 * - first week with at least 4 days, starting on Monday
 * - week nr could be between 1 and 53
 */

public class Weekofyear extends FuncDate {

    /**
     * weekOfWeekBasedYear numbers weeks within the week-based year, so days near New Year can
     * carry another year's week. E.g. if January 1 is a Friday, January 1 to 3 fall in the last
     * week (52 or 53) of the prior year.
     */
    private static final TemporalField FIELD = WeekFields.of(DayOfWeek.MONDAY,4).weekOfWeekBasedYear();

    public Weekofyear() {
    }

    /**
     * Sets the given tree as operand 0 for direct construction.
     */
    public Weekofyear(Tree tree) {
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
        return evalFieldTime(line, FIELD);
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }
}
