/*
 * BETWEEN predicate that returns 1 or 0 after testing op1 against the inclusive range op2 to op3.
 * When isDateComparison holds, all three operands are read as Instants and compared in epoch
 * seconds through a three-argument doEvalTimestamp; the inherited two-argument form throws if
 * reached. Otherwise doEvalLong compares by the node's type field: LONG, DOUBLE, or Str ordering
 * for any other type.
 */
package io.lornelix.tree;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;

import java.time.Instant;

public class Between extends OpBool {
    /**
     * @return true if the comparison is done with dates
     */
    @Override
    protected boolean isDateComparison() {
        // Needs OpBool's own date check and also an upper bound that is DATE, TIMESTAMP or
        // constant.
        boolean op3date = op3.getFieldType() == Field.Type.DATE || op3.getFieldType() == Field.Type.TIMESTAMP;
        return super.isDateComparison() && (op3date || op3.isConstant());
    }


    @Override
    public long evalLong(Line line) {
        if (isDateComparison()) {
            Instant l1 = op1.evalTimestamp(line);
            Instant l2 = op2.evalTimestamp(line);
            Instant l3 = op3.evalTimestamp(line);
            // All three null counts as a match (1); any mix of null and non-null yields 0.
            if (Constants.isNullValue(l2) && Constants.isNullValue(l1) && Constants.isNullValue(l3))
                return 1L;
            if ((Constants.isNullValue(l2) || Constants.isNullValue(l1) || Constants.isNullValue(l3)))
                return 0L;

            return doEvalTimestamp(l1, l2, l3);
        } else {
            return doEvalLong(line);
        }
    }

    @Override
    protected long doEvalTimestamp(Instant l1, Instant l2) {
        throw new UnsupportedOperationException("Not to be used.");
    }

    protected long doEvalTimestamp(Instant l1, Instant l2, Instant l3) {
        // Only whole seconds are compared, so 10:00:00.9 lies within a range ending at 10:00:00.1,
        // both having the same epoch second.
        return (l2.getEpochSecond() <= l1.getEpochSecond() && l3.getEpochSecond() >= l1.getEpochSecond()) ? 1L : 0L;
    }


    @Override
    public long doEvalLong(Line line) {
        // Any type besides LONG and DOUBLE, not only STRING, falls to the Str comparison.
        switch (type) {
            case LONG:
                long longValue = op1.evalLong(line);
                return (op2.evalLong(line) <= longValue && op3.evalLong(line) >= longValue) ? 1L : 0L;
            case DOUBLE:
                double doubleValue = op1.evalDouble(line);
                return (op2.evalDouble(line) <= doubleValue && op3.evalDouble(line) >= doubleValue) ? 1L : 0L;
            default:
                Str str = op1.evalStr(line);
                return (op2.evalStr(line).compareTo(str) <= 0 && op3.evalStr(line).compareTo(str) >= 0) ? 1L : 0L;
        }
    }

    @Override
    public String getName() {
        return "BETWEEN";
    }

    /**
     * Rendered as a BETWEEN b AND c, without surrounding parentheses.
     */
    @Override
    public void getSource(StringBuilder sb, SourceGeneration generation) {
        op1.getSource(sb, generation);
        sb.append(' ').append(getName()).append(' ');

        op2.getSource(sb, generation);
        sb.append(" AND ");
        op3.getSource(sb, generation);
    }

    @Override
    public SQL.Type getType() {
        return type;
    }

    /**
     * Overridden to implement the visitor pattern.
     *
     * @param visitor implementation of a ConverterVisitor
     */
    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }
}
