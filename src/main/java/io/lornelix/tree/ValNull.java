/*
 * NULL literal: every evaluation and cast returns a shared null sentinel (Long.MIN_VALUE, NaN,
 * Constants.NULL_STR or Constants.NULL_INSTANT), and its source renders as bare NULL.
 */
package io.lornelix.tree;

import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;

import java.time.Instant;

/**
 * This class is used to represent NULL value
 */
public class ValNull extends Constant {

    @Override
    public SQL.Type getType() {
        // Its type is STRING, which is why Tree.getType(t1, t2) detects a NULL operand by class
        // rather than by type when widening.
        return SQL.Type.STRING;
    }

    @Override
    public Str evalStr(Line line) {
        return Constants.NULL_STR;
    }

    @Override
    public long evalLong(Line line) {
        return Long.MIN_VALUE;
    }

    @Override
    public double evalDouble(Line line) {
        return Double.NaN;
    }

    @Override
    public Instant evalTimestamp(Line line) {
        return Constants.NULL_INSTANT;
    }

    @Override
    public void getSource(StringBuilder sb, SourceGeneration generation) {
        sb.append("NULL");
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public Str castToString() {
        return Constants.NULL_STR;
    }

    @Override
    public long castToLong() {
        return Long.MIN_VALUE;
    }

    @Override
    public double castToDouble() {
        return Double.NaN;
    }

    @Override
    public Instant castToInstant(boolean isDateTime) {
        return Constants.NULL_INSTANT;
    }

    @Override
    public boolean castToBoolean() {
        // Returns false, so NULL is falsy wherever a boolean is needed.
        return false;
    }

}
