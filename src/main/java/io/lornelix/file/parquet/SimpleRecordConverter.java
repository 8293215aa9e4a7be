/*
 * Turns each Parquet record into an Object array ordered by a given Field array, matching file
 * columns to fields by name. The reader calls start for each record, fetches a converter per file
 * column through getConverter and pushes values into it; each SimplePrimitiveConverter converts
 * its value by field type and stores it in its field's slot of the current record. File columns
 * with no matching field, and all values inside nested groups, go to converters that drop them.
 * Dates, INT96 timestamps and binary decimals are decoded here into strings or BigDecimal.
 */
package io.lornelix.file.parquet;

import io.lornelix.Delegate;
import io.lornelix.Field;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import parquet.io.api.Binary;
import parquet.io.api.Converter;
import parquet.io.api.GroupConverter;
import parquet.io.api.PrimitiveConverter;
import parquet.schema.DecimalMetadata;
import parquet.schema.PrimitiveType;
import parquet.schema.Type;

public class SimpleRecordConverter extends GroupConverter {
    private static final int TIMESTAMP_AS_INT96_LENGTH = 12;
    private static final int TIMESTAMP_AS_DATE_LENGTH = "yyyy-MM-dd".length();
    private static final int TIMESTAMP_AS_DATETIME_LENGTH = "yyyy-MM-dd HH:mm:ss".length();
    private static final String NULL_DATE = "9999-12-31";
    /**
     * Stateless, so one instance is shared by every converter that discards values.
     */
    private static NullPrimitiveConverter NOOP = new NullPrimitiveConverter();
    /**
     * Replaced by a fresh array on every start, so a row returned earlier is not overwritten by
     * the next one.
     */
    private Object[] record;
    private final Converter[] converters;
    /**
     * The formatters and calendar are reused for every value this converter decodes and work in
     * the JVM's default time zone.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
    private Calendar cal = Calendar.getInstance();

    SimpleRecordConverter(List<Type> types, Field[] columns) {
        // Converters are indexed by the file's field order, while each one writes into the slot of
        // its matching Field. Example: file fields id, Name, extra and columns name, id give
        // converters[0] writing slot 1, converters[1] writing slot 0 and converters[2] dropping
        // values; the record has three slots and slot 2 stays null.
        converters = buildConverter(types, columns);

        int n = 0;
        for (Type t : types) {
            int idx = getField(t.getName(), columns);
            if (idx < 0) {
                converters[n] = NOOP;
            } else {
                converters[n] = t.isPrimitive() ?
                        new SimplePrimitiveConverter(columns[idx], idx, t) :
                        new SimpleRecordConverter(t.asGroupType().getFields());
            }
            n++;
        }
    }

    /**
     * Used when the Parquet schema is unknown: columns are mapped by position, assuming the file keeps the
     * same column order as the given fields. Column names from the file are ignored.
     *
     * @param columns the columns from the provided schema.
     */
    SimpleRecordConverter(Field[] columns) {
        converters = new Converter[columns.length];
        for (int n = 0; n < converters.length; n++)
            converters[n] = new SimplePrimitiveConverter(columns[n], n, null);
    }

    private Converter[] buildConverter(List<Type> types, Field[] columns) {
        // Sized to the larger of the two counts so every file field has a converter and every
        // matched column index fits in the record; all entries start as NOOP.
        int converterSize = Math.max(types.size(), columns.length);
        Converter[] result = new Converter[converterSize];
        for (int i = 0; i < result.length; i++) result[i] = NOOP;

        return result;
    }

    /**
     * Builds converters for a nested group that discard every value, recursing into deeper groups
     * so the reader finds a converter at each level.
     */
    private SimpleRecordConverter(List<Type> types) {
        converters = new Converter[types.size()];
        int n = 0;
        for (Type t : types) {
            converters[n] = t.isPrimitive() ?
                    new NullPrimitiveConverter() :
                    new SimpleRecordConverter(t.asGroupType().getFields());
            n++;
        }
    }

    /**
     * Returns the index of the first Field whose name equals, ignoring case, either the raw file
     * name or the trimmed name passed through Delegate.filterColumnName; -1 when none does.
     */
    private int getField(String name, Field[] columns) {
        int idx = 0;
        String formattedName = Delegate.filterColumnName(name.trim());
        for (Field f : columns) {
            if (name.equalsIgnoreCase(f.getName())
                    || formattedName.equalsIgnoreCase(f.getName())) {
                return idx;
            }
            idx++;
        }
        return -1;
    }

    Object[] getRecord() {
        return record;
    }

    @Override
    public void start() {
        record = new Object[converters.length];
    }

    @Override
    public void end() {
    }

    @Override
    public Converter getConverter(int n) {
        // Indices past the end get NOOP, so extra columns are ignored instead of failing.
        return n < converters.length ? converters[n] : NOOP;
    }

    class SimplePrimitiveConverter extends PrimitiveConverter {
        private final Field field;
        private final int icol;
        private final int precision;
        private final int scale;

        SimplePrimitiveConverter(Field field, int n, Type t) {
            icol = n;
            this.field = field;
            // Decimal precision and scale come from the file type's decimal metadata; both are -1
            // when there is none or when no primitive type is given, as in the positional
            // constructor.
            if (t instanceof PrimitiveType) {
                DecimalMetadata md = ((PrimitiveType) t).getDecimalMetadata();
                precision = md != null ? md.getPrecision() : -1;
                scale = md != null ? md.getScale() : -1;
            } else {
                precision = -1;
                scale = -1;
            }
        }

        @Override
        public void addInt(int value) {
            if (field.type == Field.Type.DATE) {
                // DATE values count days from 1970-01-01; 1 becomes 1970-01-02.
                cal.clear();
                cal.set(1970, Calendar.JANUARY, 1);
                cal.add(Calendar.DAY_OF_MONTH, value);
                record[icol] = formatDate.format(cal.getTime());
            } else {
                record[icol] = value;
            }
        }

        @Override
        public void addFloat(float value) {
            record[icol] = value;
        }

        @Override
        public void addLong(long value) {
            record[icol] = value;
        }

        @Override
        public void addDouble(double value) {
            record[icol] = value;
        }

        @Override
        public void addBoolean(boolean value) {
            // Booleans are stored as Integer 1 or 0.
            record[icol] = value ? 1 : 0;
        }

        @Override
        public void addBinary(Binary value) {
            // Order matters: DOUBLE and TIMESTAMP are checked before the field's own scale, and
            // UTF-8 text is the fallback. A DOUBLE without decimal metadata is read as text.
            if (field.type == Field.Type.DOUBLE && scale != -1) {
                record[icol] = binaryToDecimal(value, precision, scale);
                return;
            }
            if (field.type == Field.Type.TIMESTAMP) {
                record[icol] = parseTimestamp(value);
                return;
            }

            if (field.scale != -1) {
                // The bytes are read as a big-endian two's complement integer and scaled by the
                // Field's own scale; bytes 0x04 0xD2 with scale 2 give 12.34.
                BigInteger b = new BigInteger(value.getBytes());
                record[icol] = new BigDecimal(b, field.scale);
                return;
            }

            record[icol] = value.toStringUsingUTF8();
        }
    }

    private Object parseTimestamp(Binary value) {
        // A 12-byte value is decoded as INT96; a value as long as the date or the date-time
        // pattern is kept as text unless it begins with NULL_DATE, which becomes null; any other
        // length yields null.
        int length = value.length();
        if (length == TIMESTAMP_AS_INT96_LENGTH) {
            return parseTimestampAsInt96(value.getBytes());
        } else if (length == TIMESTAMP_AS_DATE_LENGTH
                || length == TIMESTAMP_AS_DATETIME_LENGTH) {
            String obj = value.toStringUsingUTF8();
            return obj.startsWith(NULL_DATE) ? null : obj;
        }

        return null;
    }

    /**
     * Decodes an INT96 timestamp: the last four bytes hold the Julian day number, converted here to a
     * Gregorian date, and the first eight bytes hold the nanoseconds within that day.
     */
    private Object parseTimestampAsInt96(byte[] buf) {
        // Bytes 8 to 11 form the day number in little-endian order; bytes 0 to 7 below form the
        // nanoseconds the same way.
        int J = (buf[11] & 0xff) << 24
                | (buf[10] & 0xff) << 16
                | (buf[9] & 0xff) << 8
                | (buf[8] & 0xff);

        final int y = 4716;
        final int j = 1401;
        final int m = 2;
        final int n = 12;
        final int r = 4;
        final int p = 1461;
        final int v = 3;
        final int u = 5;
        final int s = 153;
        final int w = 2;
        final int B = 274277;
        final int C = -38;

        int f = J + j + (((((4 * J + B) / 146097) * 3) / 4) + C);
        int e = r * f + v;
        int g = (e % p) / r;
        int h = u * g + w;
        int day = ((h % s) / u) + 1;
        int month = ((h / s + m) % n) + 1;
        int year = (e / p) - y + ((n + m - month) / n);
        long nano = ((long) buf[7] & 0xFF) << 56
                | ((long) buf[6] & 0xFF) << 48
                | ((long) buf[5] & 0xFF) << 40
                | ((long) buf[4] & 0xFF) << 32
                | ((long) buf[3] & 0xFF) << 24
                | ((long) buf[2] & 0xFF) << 16
                | ((long) buf[1] & 0xFF) << 8
                | (long) buf[0] & 0xFF;

        // The time of day is carried wholly in the seconds argument; a lenient calendar, the
        // default, rolls values past 59 into minutes and hours.
        cal.clear();
        // Only whole seconds are set, so any fraction of a second is dropped.
        cal.set(year, month - 1, day, 0, 0, (int) (nano / 1000000000));
        return format.format(cal.getTime());
    }

    /**
     * Converts a binary big-endian two's complement unscaled value into a decimal with the given scale.
     */
    public static BigDecimal binaryToDecimal(Binary value, int precision, int scale) {
        // Up to precision 18 the unscaled value is assembled byte by byte in a long; wider
        // precisions go through BigInteger.
        if (precision <= 18) {
            ByteBuffer buffer = value.toByteBuffer();
            byte[] bytes = buffer.array();
            int start = buffer.arrayOffset() + buffer.position();
            int end = buffer.arrayOffset() + buffer.limit();
            long unscaled = 0L;
            int i = start;
            while (i < end) {
                unscaled = (unscaled << 8 | bytes[i] & 0xff);
                i++;
            }
            int bits = 8 * (end - start);
            // Shifting left and then arithmetically right sign-extends the value from its byte
            // width: bytes 0xFF 0x85 give 65413 with 16 bits, which becomes -123, and with scale 2
            // that is -1.23.
            long unscaledNew = (unscaled << (64 - bits)) >> (64 - bits);
            if (unscaledNew <= -Math.pow(10, 18) || unscaledNew >= Math.pow(10, 18)) {
                return new BigDecimal(unscaledNew);
            } else {
                return BigDecimal.valueOf(unscaledNew, scale);
            }
        } else {
            return new BigDecimal(new BigInteger(value.getBytes()), scale);
        }
    }

    /**
     * Accepts every value and stores nothing.
     */
    private static class NullPrimitiveConverter extends PrimitiveConverter {
        @Override
        public void addInt(int value) {
        }

        @Override
        public void addFloat(float value) {
        }

        @Override
        public void addLong(long value) {
        }

        @Override
        public void addDouble(double value) {
        }

        @Override
        public void addBoolean(boolean value) {
        }

        @Override
        public void addBinary(Binary value) {
        }
    }
}
