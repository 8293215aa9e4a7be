/*
 * Evaluates a field reference against insert data. When a line carries insertKeys, each typed eval
 * reads one raw object through the private eval helper and converts it to the requested type. A
 * null value becomes that type's null sentinel. Lines without insertKeys fall through to the
 * index-based evaluation inherited from RefTree.
 */
package io.lornelix.tree;

import io.lornelix.ConvertUtils;
import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.util.TimestampParser;

import java.time.Instant;

public class RefAgg extends RefTree {

    public RefAgg(VTable t, TableAlias tableAlias, Field f) {
        super(t, tableAlias, f);
    }

    @Override
    public RefAgg clone() {
        return new RefAgg(getVTable(), tableAlias, getField());
    }

    @Override
    public long evalLong(Line line) {
        if (line.insertKeys != null) {
            Object res = eval(line);
            if (Constants.isNullValue(res)) {
                // Long.MIN_VALUE is the long null sentinel, the same value RefTree returns when a
                // joined row is missing.
                return Long.MIN_VALUE;
            }
            if (res instanceof Byte) {
                return ConvertUtils.byteToLong((Byte) res);
            }
            if (res instanceof Short) {
                return ConvertUtils.shortToLong((Short) res);
            }
            if (res instanceof Integer) {
                return ConvertUtils.intToLong((Integer) res);
            }
            if (res instanceof Long) {
                return (Long) res;
            }
            if (res instanceof Instant) {
                return ConvertUtils.timestampToLong((Instant) res);
            }
            // Fractional values are truncated toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
            if (res instanceof Double || res instanceof Float) {
                return ((Number) res).longValue();
            }
            // Any value not matched by the branches above is cast to String and parsed.
            return ConvertUtils.stringToLong((String) res);
        }
        return super.evalLong(line);
    }

    @Override
    public double evalDouble(Line line) {
        if (line.insertKeys != null) {
            Object res = eval(line);
            if (Constants.isNullValue(res)) {
                return Double.NaN;
            }
            if (res instanceof Number) {
                return ((Number) res).doubleValue();
            }
            return ConvertUtils.stringToDouble((String) res);
        }
        return super.evalDouble(line);
    }

    @Override
    public Str evalStr(Line line) {
        if (line.insertKeys != null) {
            final Object res = eval(line);
            if (Constants.isNullValue(res)) {
                return Constants.NULL_STR;
            }
            return ConvertUtils.convertToStr(res, field);
        }
        return super.evalStr(line);
    }

    @Override
    public Instant evalTimestamp(Line line) {
        if (line.insertKeys != null) {
            Object res = eval(line);
            if (Constants.isNullValue(res)) {
                return Constants.NULL_INSTANT;
            }
            if (res instanceof Instant) {
                return ((Instant) res);
            }

            if (res instanceof Number) {
                // Numbers are read as epoch milliseconds, so 1000 becomes one second after the
                // epoch.
                return Instant.ofEpochMilli(((Number) res).longValue());
            }
            // Any other value is parsed from its text form, with the field handed to the parser.
            return TimestampParser.turnToInstant(res.toString(), getField());
        }
        return super.evalTimestamp(line);
    }

    /**
     * A calculated field is evaluated as an object of this reference's SQL type, even during
     * inserts, because calcTree is checked before insertKeys. Without insert data the stored row
     * is read through RefTree. Otherwise dimensions come from insertKeys by dimension identifier
     * and measures from insertValues by column id.
     */
    private Object eval(Line line) {
        if (field.calcTree != null) {
            return field.calcTree.evalObject(line, getType());
        } else if (line.insertKeys == null) {
            return super.evalObject(line, getType());
        } else {
            return field.isDim ? line.insertKeys[field.getDimIdentifier()] : line.insertValues[field.columnId];
        }
    }

    @Override
    public void visit(TreeVisitor visitor) {
        visitor.visit(this);
    }
}
