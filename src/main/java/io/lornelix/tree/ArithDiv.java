/*
 * Division node that can also stand for AVG: when isAvg is set it counts as an aggregate, renders
 * as AVG(op1) and evaluates 0 over 0 to 0. Its type is always DOUBLE.
 */
package io.lornelix.tree;

import io.lornelix.Field;

public class ArithDiv extends Arith {
    /* treat the div as an average */
    private boolean isAvg = false;

    @Override
    public boolean isAverage() {
        return isAvg;
    }

    public void setIsAverage(boolean isAvg) {
        this.isAvg = isAvg;
    }

    /**
     * getFieldType is always DOUBLE, so each operand, op3 included, is cast to DOUBLE after
     * OpTree's own casting.
     */
    @Override
    public void implicitCast() {
        super.implicitCast();
        Field.Type type = getFieldType();
        op1 = getImplicitCast(op1, type);
        op2 = getImplicitCast(op2, type);
        op3 = getImplicitCast(op3, type);
    }

    @Override
    public SQL.Type getType() {
        return SQL.Type.DOUBLE;
    }

    @Override
    public Field.Type getFieldType() {
        return Field.Type.DOUBLE;
    }

    /**
     * Long.MIN_VALUE in either operand is passed through as a sentinel; otherwise integer division
     * truncates, e.g. 7 / 2 gives 3, and a zero divisor makes Java throw ArithmeticException.
     */
    @Override
    public long evalLong(Line line) {
        long v1 = op1.evalLong(line);
        long v2 = op2.evalLong(line);
        if ((v1 == Long.MIN_VALUE) || (v2 == Long.MIN_VALUE))
            return Long.MIN_VALUE;
        return v1 / v2;
    }

    @Override
    public boolean isAggregate() {
        return isAvg;
    }

    @Override
    public double evalDouble(Line line) {
        double op1Val = op1.evalDouble(line);
        double op2Val = op2.evalDouble(line);
        // We have an average and we are dividing 0 by 0
        if (isAverage() && op1Val == 0 && op2Val == 0)
            return 0.;
        return op1Val / op2Val;
    }

    @Override
    public void getSource(StringBuilder sb, SourceGeneration generation) {
        // Only op1 is rendered, so op2 does not appear in the AVG text.
        if (isAvg) {
            // we have an average and not a division
            sb.append("AVG(");
            if (op1 != null) op1.getSource(sb, generation);
            sb.append(')');
        } else {
            super.getSource(sb, generation);
        }
    }

    @Override
    public String getName() {
        return "/";
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }
}
