/*
 * Numeric constant holding a Number and a fixed SQL type. setNumber precomputes the Str text that
 * evalStr, castToString and getSource return, while the numeric evaluations convert the stored
 * Number on each call.
 */
package io.lornelix.tree;

import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;

import java.time.Instant;
import java.util.Objects;

/**
 * This class is used to represent a numeric constant
 */
public class ValNum extends Constant {
    /**
     * These are the null sentinels for numbers; ValStr also returns them when parsing fails.
     */
    public static final long NULL_LONG = Long.MIN_VALUE;
    public static final double NULL_DOUBLE = Double.NaN;
    public static final ValNum ONE = new ValNum(1);
    public static final Double DOUBLE_ZERO = new Double(0);
    public static final Double DOUBLE_ONE = new Double(1);
    public static final Double DOUBLE_NAN = new Double(Double.NaN);

    /**
     * Package-private so that ValBoolean can read the stored value directly.
     */
    Number number;
    private Str str;
    private final SQL.Type type;

    public ValNum(Number number) {
        // Only an Integer argument yields LONG; any other Number subclass, Long included, is typed
        // DOUBLE unless the two-argument constructor is used.
        this.type = number instanceof Integer ? SQL.Type.LONG : SQL.Type.DOUBLE;
        setNumber(number);
    }

    public ValNum(Number number, SQL.Type t) {
        this.type = t;
        setNumber(number);
    }

    public Number getNumber() {
        return number;
    }

    public boolean isBoolean() {
        return false;
    }

    /**
     * Branches on type, so type must be set first, which both constructors do. E.g. a LONG 42
     * caches "42", a DOUBLE 42 caches "42.0", and values that Constants.isNullValue flags cache
     * Constants.NULL_STR.
     */
    public void setNumber(Number number) {
        this.number = number;
        if (type == SQL.Type.LONG) {
            long l = number.longValue();
            str = Constants.isNullValue(l)
                    ? Constants.NULL_STR : new Str(Long.toString(l));
        }
        else {
            double d = number.doubleValue();
            str = Constants.isNullValue(d)
                    ? Constants.NULL_STR : new Str(Double.toString(d));
        }
    }

    @Override
    public SQL.Type getType() {
        return type;
    }

    @Override
    public long evalLong(Line line) {
        return number.longValue();
    }

    @Override
    public double evalDouble(Line line) {
        return number.doubleValue();
    }

    @Override
    public Str evalStr(Line line) {
        return str;
    }

    @Override
    public Instant evalTimestamp(Line line) {
        return castToInstant(true);
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void getSource(StringBuilder sb, SourceGeneration generation) {
        sb.append(str);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ValNum valNum = (ValNum) o;

        // Compares the boxed Numbers, so Integer 1 and Long 1 differ and the SQL type is ignored.
        // This replaces Tree's comparison by source text.
        return number.equals(valNum.number);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(number);
    }

    @Override
    public Str castToString() {
        return str;
    }

    @Override
    public long castToLong() {
        return number.longValue();
    }

    @Override
    public double castToDouble() {
        return number.doubleValue();
    }

    @Override
    public Instant castToInstant(boolean isDateTime) {
        // Reads the number as epoch milliseconds, truncating any fraction and ignoring isDateTime.
        return Instant.ofEpochMilli(number.longValue());
    }

    @Override
    public boolean castToBoolean() {
        // Tests the truncated long, so 0.5 gives false and 1.5 gives true.
        return number.longValue() != 0;
    }

}
