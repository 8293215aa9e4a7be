/*
 * Constant wrapping an Instant whose SQL type is STRING, while its field type is TIMESTAMP or DATE
 * depending on isDateTime. Numeric evaluations return epoch milliseconds, and string evaluation
 * formats the instant through TimestampParser. An instant that Constants.isNullValue flags maps to
 * the sentinels Long.MIN_VALUE, NaN and Constants.NULL_STR.
 */
package io.lornelix.tree;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.util.TimestampParser;

import java.time.Instant;

public class ValInstant extends Constant {
    private final Instant time;
    private final boolean isDateTime;

    public ValInstant(Instant time, boolean isDateTime) {
        this.time = time;
        this.isDateTime = isDateTime;
    }

    @Override
    public long evalLong(Line line) {
        return castToLong();
    }

    @Override
    public double evalDouble(Line line) {
        return castToDouble();
    }

    @Override
    public Str evalStr(Line line) {
        return castToString();
    }

    @Override
    public Instant evalTimestamp(Line line) {
        return time;
    }

    @Override
    public void getSource(StringBuilder sb, SourceGeneration generation) {
        Str s = castToString();
        // A null value is written as bare NULL; any other value is its formatted text between
        // single quotes.
        if (Constants.isNullValue(s)) {
            sb.append("NULL");
        }
        else {
            sb.append('\'');
            sb.append(s.toString());
            sb.append('\'');
        }
    }

    @Override
    public SQL.Type getType() {
        return SQL.Type.STRING;
    }

    @Override
    public Field.Type getFieldType() {
        return isDateTime ? Field.Type.TIMESTAMP : Field.Type.DATE;
    }

    @Override
    public Str castToString() {
        if (Constants.isNullValue(time)) {
            return Constants.NULL_STR;
        }
        // isDateTime chooses between the date-time format and the date format.
        return isDateTime ? new Str(TimestampParser.formatDateTime(time))
                : new Str(TimestampParser.formatDate(time));
    }

    @Override
    public long castToLong() {
        if (Constants.isNullValue(time)) {
            return Long.MIN_VALUE;
        }
        return time.toEpochMilli();
    }

    @Override
    public double castToDouble() {
        if (Constants.isNullValue(time)) {
            return Double.NaN;
        }
        // Returns the epoch milliseconds widened to a double; a flagged null instant gives NaN
        // instead.
        return time.toEpochMilli();
    }

    @Override
    public Instant castToInstant(boolean isDateTime) {
        // Ignores the isDateTime argument and returns the stored instant unchanged.
        return time;
    }

    @Override
    public boolean castToBoolean() {
        // Returns true for every value, including a flagged null instant.
        return true;
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);

    }

}
