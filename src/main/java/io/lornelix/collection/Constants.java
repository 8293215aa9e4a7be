/*
 * Defines the per-type sentinel values that stand for null. Integer types use their minimum value,
 * floating types use NaN, Instant uses `Instant.MIN`, and text uses "NULL" (any case) or the
 * legacy "\N". `isNullValue(Object)` first checks for a real null or the `NULL_VALUE` singleton,
 * then dispatches on the value's exact runtime class through `NULL_CHECKERS`. Classes without a
 * checker are never null. `getNativeNull` picks a sentinel from a field's declared type.
 */
package io.lornelix.collection;

import io.lornelix.Field;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Constants {

    public static final Locale DEFAULT_LOCALE = Locale.getDefault();
    public static final ZoneId DEFAULT_ZONE = ZoneId.of("UTC");

    public static final Object NULL_VALUE = NullValue.INSTANCE;

    public static final String LEGACY_CR = "\\N";
    public static final Str NULL_STR = new Str("NULL");
    public static final String NULL_STRING = "NULL";
    public static final byte[] NULL_BYTES = NULL_STRING.getBytes(StandardCharsets.UTF_8);

	public static final byte NULL_BYTE = Byte.MIN_VALUE;
    public static final short NULL_SHORT = Short.MIN_VALUE;
    public static final int NULL_INT = Integer.MIN_VALUE;
    public static final long NULL_LONG = Long.MIN_VALUE;
    /**
     * 0.0/0.0 is NaN, and NaN never equals itself, so checks must use `isNaN` rather than `==`.
     */
    public static final double NULL_DOUBLE = 0.0/0.0;
    public static final float NULL_FLOAT = 0f/0f;
    public static final Instant NULL_INSTANT = Instant.MIN;

    /**
     * Looked up with `getClass()`, so only the exact classes registered here are matched.
     */
    private static final Map<Class, NullCheck> NULL_CHECKERS;

    static {
        NULL_CHECKERS = new HashMap<>();
        // Each lambda unboxes the value before comparing it with the primitive sentinel.
        NULL_CHECKERS.put(Byte.class, (NullCheck) v -> (Byte) v == NULL_BYTE);
        NULL_CHECKERS.put(Short.class, (NullCheck) v -> (Short) v == NULL_SHORT);
        NULL_CHECKERS.put(Integer.class, (NullCheck) v -> (Integer) v == NULL_INT);
        NULL_CHECKERS.put(Long.class, (NullCheck) v -> (Long) v == NULL_LONG);
        NULL_CHECKERS.put(Float.class, (NullCheck) v -> Float.isNaN((Float) v));
        NULL_CHECKERS.put(Double.class, (NullCheck) v -> Double.isNaN((Double) v));
        NULL_CHECKERS.put(Str.class, (NullCheck) v -> ((Str) v).equals(NULL_STR));
        NULL_CHECKERS.put(String.class, (NullCheck) v -> isNullValue((String) v));
        NULL_CHECKERS.put(Instant.class, (NullCheck) v -> isNullValue((Instant) v));
    }

    private Constants() {
    }

    public static boolean isNullValue(Object s) {
    	if (s == null || s == NULL_VALUE) {
    	    return true;
    	}
    	// A value of any other type, such as a Boolean, falls through to false.
    	NullCheck checker = NULL_CHECKERS.get(s.getClass());
    	if (checker != null) {
    	    return checker.isNull(s);
        }
    	return false;
    }

    public static boolean isNullValue(Instant v) {
        // A null Instant passed here gives false, because `equals(null)` is false.
        return NULL_INSTANT.equals(v);
    }

    public static boolean isNullValue(int v) {
        return v == NULL_INT;
    }

    public static boolean isNullValue(long v) {
        return v == NULL_LONG;
    }

    public static boolean isNullValue(double v) {
        return Double.isNaN(v);
    }

    public static boolean isNullValue(String s) {
        return s == null || s == NULL_VALUE || nullString(s);
    }

    private static boolean nullString(String s) {
    	// "\N" must match exactly, while "null" matches in any letter case.
    	return s.equals(LEGACY_CR) || s.equalsIgnoreCase(NULL_STRING);
	}

	/**
	 * BOOLEAN shares the byte sentinel. STRING, TIMESTAMP, DATE and any other type all fall back
	 * to the string "NULL".
	 */
	public static Object getNativeNull(Field field) {
        // get the field type
        // return null based on the type
        switch (field.getType()) {
            case TINYINT: { return NULL_BYTE; }
            case SMALLINT: { return NULL_SHORT; }
            case INT: { return NULL_INT; }
            case BIGINT: { return NULL_LONG; }
            case FLOAT: { return NULL_FLOAT; }
            case BOOLEAN: { return NULL_BYTE; }
            case DOUBLE: { return NULL_DOUBLE; }
            case STRING:
            case TIMESTAMP:
            case DATE:
            { return NULL_STRING; }
            default: { return NULL_STRING; }
        }
    }

    @FunctionalInterface
    interface NullCheck {
        boolean isNull(Object value);
    }

    /**
     * A serializable singleton: `readResolve` swaps any deserialized copy for `INSTANCE`, so
     * identity checks against `NULL_VALUE` keep working.
     */
    private static final class NullValue implements Serializable {

		private static final NullValue INSTANCE = new NullValue();

		private static final long	serialVersionUID	= -7417911350959360988L;

		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}

		@Override
		public String toString() {
			return NULL_STRING;
		}
	}

}
