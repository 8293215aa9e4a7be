/*
 * Truncates the first operand's timestamp to the start of its day. The result is exposed three
 * ways: as an Instant, as formatted date text, and as epoch milliseconds. Each form recomputes the
 * truncation through TimestampParser, so they agree for the same row.
 */
package io.lornelix.tree.func;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.util.TimestampParser;

import java.time.Instant;

public class To_date extends FuncTree {
    @Override
    public SQL.Type getType() {
        return SQL.Type.STRING;
    }

    @Override
    public Str evalStr(Line line) {
        Instant t = TimestampParser.truncatedTo(ops[0].evalTimestamp(line), Field.TimeStampPrecision.DAY);
        // A null timestamp maps to Constants.NULL_STR and is never passed to formatDate.
        if (Constants.isNullValue(t)) {
            return Constants.NULL_STR;
        }
        return new Str(TimestampParser.formatDate(t));
    }

    @Override
    public Instant evalTimestamp(Line line) {
        return TimestampParser.truncatedTo(ops[0].evalTimestamp(line), Field.TimeStampPrecision.DAY);
    }

    @Override
    public long evalLong(Line line) {
        Instant t = TimestampParser.truncatedTo(ops[0].evalTimestamp(line), Field.TimeStampPrecision.DAY);
        // A null timestamp becomes Long.MIN_VALUE, the same value Unix_timestamp and Width_bucket
        // return for input they cannot use.
        if (Constants.isNullValue(t)) {
            return Long.MIN_VALUE;
        }
        return t.toEpochMilli();
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }
}
