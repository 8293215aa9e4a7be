/*
 * Turns a date-time string into seconds since the epoch, reading it as UTC, or returns the current
 * time in seconds when there are no operands. The parse pattern comes from the second operand or,
 * with one operand, from that operand's field type. The pattern is looked up in, or added to,
 * DATE_FORMATTER_MAP and then kept on the node for later rows. Text that cannot be parsed gives
 * Long.MIN_VALUE.
 */
package io.lornelix.tree.func;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

import java.text.ParsePosition;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;

public class Unix_timestamp extends FuncTree {

    /**
     * Set on the first evaluation with operands and then never changed. It is volatile so other
     * threads see the assigned formatter, and transient so it is null again after deserialization
     * and gets re-resolved.
     */
    protected transient volatile DateTimeFormatter format = null;

    /**
     * The operand-less form reports itself as constant but not cachable; any form with operands is
     * cachable and not constant.
     */
    @Override
    public boolean isConstant() {
        return ops.length == 0;
    }

    @Override
    public SQL.Type getType() {
        return SQL.Type.LONG;
    }

    @Override
    public boolean isCachable() {
        return ops.length > 0;
    }

    /**
     * Parsing is case-insensitive and lenient, and hour, minute and second default to 0, so a
     * date-only pattern such as yyyy-MM-dd still yields a full LocalDateTime. The formatter is
     * stored in DATE_FORMATTER_MAP under its pattern text.
     */
    static DateTimeFormatter createFormatter(String fmt) {
        DateTimeFormatter dtf = new DateTimeFormatterBuilder().parseCaseInsensitive()
                .parseLenient()
                .appendPattern(fmt)
                .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
                .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
                .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
                .toFormatter(Constants.DEFAULT_LOCALE);
        DATE_FORMATTER_MAP.put(fmt, dtf);
        return dtf;
    }

    @Override
    public long evalLong(Line line) {
        if (ops.length == 0) {
            // Integer division drops the milliseconds, e.g. 12999 ms becomes 12 s.
            return System.currentTimeMillis() / 1000;
        }

        String data = ops[0].evalStr(line).toString();

        if (format == null) {
            // formatter is resolved once and then reused
            String fmt;
            // A DATE field uses yyyy-MM-dd, and any other type uses yyyy-MM-dd HH:mm:ss. With two
            // operands the pattern is taken from the second as evaluated on the first row only.
            if (ops.length == 1) {
                Field.Type t = ops[0].getFieldType();
                fmt = t == Field.Type.DATE ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
            } else {
                fmt = ops[1].evalStr(line).toString();
            }
            format = DATE_FORMATTER_MAP.get(fmt);
            if (format == null) {
                // init format
                format = createFormatter(fmt);
            }
        }

        try {
            // Parsing from position 0 does not require the whole text to be consumed, so trailing
            // characters are ignored; a parse failure, or fields too few to build a LocalDateTime,
            // lands in the catch.
            ParsePosition pp = new ParsePosition(0);
            TemporalAccessor lta = format.parse(data, pp);
            return LocalDateTime.from(lta).toInstant(ZoneOffset.UTC).getEpochSecond();
        } catch (Exception e) {
            return Long.MIN_VALUE;
        }
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }
}
