/*
 * Converts field values between long, int, short, byte, double, String, Str, byte arrays and
 * Instant. Each type has its own null sentinel: Long.MIN_VALUE, Integer.MIN_VALUE,
 * Short.MIN_VALUE, Byte.MIN_VALUE, NaN, Constants.NULL_STR, and the null checks or NULL_INSTANT
 * used for Instant. Each converter checks its input sentinel first and returns the output
 * sentinel, so a null carried through strToLong and then longToStr comes back as NULL_STR. Str
 * values are parsed straight from their backing byte buffer by the byte-array parsers, without
 * building a String.
 */
package io.lornelix;

import io.lornelix.collection.ByteArray;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.util.TimestampParser;

import java.nio.charset.StandardCharsets;
import java.time.Instant;

/**
 * Class to convert field types between each other and to string.
 */
public class ConvertUtils {

    /**
     * Parses str.length() bytes starting at str.start in the shared buffer; a non-digit byte also
     * yields Long.MIN_VALUE, so it cannot be told apart from NULL_STR.
     */
    public static long strToLong(final Str str) {
        if (str.equals(Constants.NULL_STR)) {
            return Long.MIN_VALUE;
        }
        return ConvertUtils.byteArrayToLong(str.buf, str.start, str.length());
    }

    public static int strToInteger(final Str str) {
        if (str.equals(Constants.NULL_STR)) {
            return Integer.MIN_VALUE;
        }
        return ConvertUtils.byteArrayToInteger(str.buf, str.start, str.length());
    }

    /**
     * An empty data array counts as null; otherwise the whole array is parsed as decimal digits.
     */
    public static long byteToLong(final ByteArray b) {
        if (b.getData().length == 0) {
            return Long.MIN_VALUE;
        }
        return byteArrayToLong(b.getData(), 0, b.getData().length);
    }

    public static double byteToDouble(final ByteArray b) {
        if (b.getData().length == 0) {
            return Double.NaN;
        }
        // Decodes the bytes as UTF-8 and hands them to stringToDouble, which checks again for null
        // markers and empty text.
        return stringToDouble(new String(b.getData(), StandardCharsets.UTF_8));
    }

    public static double strToDouble(final Str str) {
        if (str.equals(Constants.NULL_STR)) {
            return Double.NaN;
        }
        // FIXME parse to directly double
        final String s = str.toString();
        // A Str that is empty but not NULL_STR also maps to NaN instead of making parseDouble
        // throw.
        if (s.length() == 0) {
            return Double.NaN;
        }
        return Double.parseDouble(s);
    }

    /**
     * Unlike the byte-array parsers, text that is not numeric is not mapped to the sentinel:
     * Integer.parseInt throws NumberFormatException.
     */
    public static int stringToInteger(final String s) {
        if (Constants.isNullValue(s) || s.isEmpty()) {
            return Integer.MIN_VALUE;
        }
        return Integer.parseInt(s);
    }

    public static long stringToLong(final String s) {
        if (Constants.isNullValue(s) || s.isEmpty()) {
            return Long.MIN_VALUE;
        }
        return Long.parseLong(s);
    }

    public static double stringToDouble(final String s) {
        if (Constants.isNullValue(s) || s.isEmpty()) {
            return Double.NaN;
        }
        return Double.parseDouble(s);
    }

    /**
     * The sentinel becomes the two-character text backslash followed by N.
     */
    public static String longToString(final long val) {
        if (val == Long.MIN_VALUE) {
            return "\\N";
        }
        return String.valueOf(val);
    }

    public static Str longToStr(final long val) {
        if (val == Long.MIN_VALUE) {
            return Constants.NULL_STR;
        }
        return new Str(String.valueOf(val));
    }

    public static Str doubleToStr(final double val) {
        if (Double.isNaN(val)) {
            return Constants.NULL_STR;
        }
        return new Str(String.valueOf(val));
    }

    /**
     * Any value other than NaN is truncated toward zero by the narrowing cast, so 2.9 gives 2 and
     * -2.9 gives -2.
     */
    public static long doubleToLong(final double val) {
        if (Double.isNaN(val)) {
            return Long.MIN_VALUE;
        }
        return (long) val;
    }

    public static Str timestampToStr(final Instant t) {
        if (Constants.isNullValue(t)) {
            return Constants.NULL_STR;
        }
        return new Str(TimestampParser.formatDateTime(t));
    }

    public static Str dateToStr(final Instant t) {
        if (Constants.isNullValue(t)) {
            return Constants.NULL_STR;
        }
        return new Str(TimestampParser.formatDate(t));
    }

    /**
     * Treats ts as milliseconds since the epoch.
     */
    public static Instant convertTimestamp(final long ts) {
        if (Constants.isNullValue(ts)) {
            return Constants.NULL_INSTANT;
        }
        return Instant.ofEpochMilli(ts);
    }

    public static Instant convertTimestamp(final double ts) {
        if (Constants.isNullValue(ts)) {
            return Constants.NULL_INSTANT;
        }
        // The cast drops any fractional milliseconds before the Instant is built.
        return Instant.ofEpochMilli((long) ts);
    }

    /**
     * Formats an Instant as a date alone only when the field type is DATE, and as a date-time
     * otherwise; every other value goes through toString, so v must not be null.
     */
    public static Str convertToStr(final Object v, final Field f) {
        if (v instanceof Instant) {
            if (f.getType() == Field.Type.DATE) {
                return new Str(TimestampParser.formatDate((Instant) v));
            } else {
                return new Str(TimestampParser.formatDateTime((Instant) v));
            }
        } else {
            return new Str(v.toString());
        }
    }

    /**
     * takes a byteArray and parse it to a long.
     */
    public static long byteArrayToLong(final byte[] dims, int offset, final int length) {
        // Builds the value left to right as result * 10 + digit. For "-42", the '-' is skipped,
        // then 4 and 42 are accumulated, and -42 is returned. The first non-digit byte returns
        // Long.MIN_VALUE at once.
        long result = 0;
        boolean negative = false;
        // end is computed before offset moves past a '-', so the sign byte counts toward length.
        int end = offset + length;
        if (dims[offset] == (byte) '-') {
            negative = true;
            offset++;
        }
        for (int i = offset; i < end; i++) {
            final byte ch = dims[i];
            result *= 10L;
            final int digit = Character.digit(ch, 10);
            if (digit == -1) {
                return Long.MIN_VALUE;
            }
            result += digit;
        }
        return (negative) ? -result : result;
    }

    /**
     * Same digit loop and sign handling as the long version, with Integer.MIN_VALUE returned on
     * the first non-digit byte.
     */
    public static int byteArrayToInteger(final byte[] dims, int offset, final int length) {
        int result = 0;
        boolean negative = false;
        int end = offset + length;
        if (dims[offset] == (byte) '-') {
            negative = true;
            offset++;
        }
        for (int i = offset; i < end; i++) {
            final byte ch = dims[i];
            result *= 10;
            final int digit = Character.digit(ch, 10);
            if (digit == -1) {
                return Integer.MIN_VALUE;
            }
            result += digit;
        }
        return (negative) ? -result : result;
    }

    /**
     * Parses digits from offset up to the end of the array or the first zero
     * byte; returns Long.MIN_VALUE on a non-digit or on overflow.
     */
    public static long byteArrayToLong(final byte[] dims, int offset) {
        // Accumulates the number as a negative value (result * 10 - digit) and flips its sign at
        // the end. For "123" the steps are -1, -12, -123, and 123 is returned.
        long result = 0;
        boolean negative = false;
        if (dims[offset] == (byte) '-') {
            negative = true;
            offset++;
        }
        for (int i = offset; i < dims.length; i++) {
            final byte ch = dims[i];
            // Bytes after the first zero are never examined, even if they are not digits.
            if (ch == 0) {
                break; // we can finish here (padding)
            }
            try {
                // multiplyExact and addExact throw when the running value would leave the long
                // range; that case is returned as the Long.MIN_VALUE sentinel.
                result = Math.multiplyExact(result, 10L);
            } catch (final ArithmeticException e) {
                return Long.MIN_VALUE;
            }
            final int digit = Character.digit(ch, 10);
            if (digit == -1) {
                return Long.MIN_VALUE;
            }
            try {
                result = Math.addExact(result, -digit);
            } catch (final ArithmeticException e) {
                return Long.MIN_VALUE;
            }
        }
        // The value is already negative, so it is returned as is for a '-' input and negated
        // otherwise.
        return (negative) ? result : -result;
    }
    /**
     * Byte.MIN_VALUE (-128) is the byte null and maps to the long null; every other byte widens
     * unchanged.
     */
    public static long byteToLong(final byte val) {
        if (val == Byte.MIN_VALUE) {
            return Long.MIN_VALUE;
        }
        return val;
    }

    /**
     * Values other than the sentinel keep only their low 8 bits, so 300 becomes 44.
     */
    public static byte longToByte(final long val) {
        if (val == Long.MIN_VALUE) {
            return Byte.MIN_VALUE;
        }
        return (byte) val;
    }

    public static long shortToLong(final short val) {
        if (val == Short.MIN_VALUE) {
            return Long.MIN_VALUE;
        }
        return val;
    }

    /**
     * Values other than the sentinel keep only their low 16 bits, so 70000 becomes 4464.
     */
    public static short longToShort(final long val) {
        if (val == Long.MIN_VALUE) {
            return Short.MIN_VALUE;
        }
        return (short) val;
    }

    public static long intToLong(final int val) {
        if (val == Integer.MIN_VALUE) {
            return Long.MIN_VALUE;
        }
        return val;
    }

    /**
     * Values other than the sentinel keep only their low 32 bits through the int cast.
     */
    public static int longToInt(final long val) {
        if (val == Long.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) val;
    }

    public static double longToDouble(final long val) {
        if (val == Long.MIN_VALUE) {
            return Double.NaN;
        }
        return val;
    }

    /**
     * A null double is written as the text NULL.
     */
    public static String doubleToString(final double val) {
        if (Constants.isNullValue(val)) {
            return "NULL";
        }
        return String.valueOf(val);
    }

    /**
     * Returns whole seconds since the epoch, so any sub-second part of the Instant is dropped.
     */
    public static long timestampToLong(final Instant res) {
        if (Constants.isNullValue(res)) {
            return Long.MIN_VALUE;
        }
        return res.getEpochSecond();
    }

    /**
     * Boxes the parse result and turns Long.MIN_VALUE, whether it came from a null or from a
     * non-digit, into a Java null.
     */
    public static Long byteArrayToLongObject(final byte[] dims, final int offset, final int length) {
        final long val = byteArrayToLong(dims, offset, length);
        return (val == Long.MIN_VALUE) ? null : val;
    }

    public static Str strToDate(final Str str) {
        if (str.equals(Constants.NULL_STR)) {
            return str;
        }
        // The value is returned unchanged when it is exactly 10 characters long, or when character
        // 10 is a space, meaning a date followed by a time.
        int lg = str.length();
        if (lg == 10 || (lg > 10 && str.charAt(10) == ' ')) {
            return str;
        }
        // Only text with exactly three '-'-separated parts is rebuilt, passing the second and
        // third parts through Index.formatNum; any other text is returned as it is.
        String[] ymd = str.toString().split("-");
        if (ymd.length != 3) {
            return str;
        }
        return new Str(ymd[0] + '-' + Index.formatNum(ymd[1]) + '-' + Index.formatNum(ymd[2]));
    }
}
