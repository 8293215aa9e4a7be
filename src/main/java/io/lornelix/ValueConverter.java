/*
 * Converts raw column values from input lines into typed objects for a Table's dimensions and
 * values, and serializes such objects as tagged binary records. extractDims and extractValues walk
 * the table's fields beside the line, send each value through extractValue and convertValue or
 * convertStoreValue, and leave slots for calc fields. updateDimAndValuesFromCalcFields or
 * computeCalc fill those slots afterwards. An optional per-converter cache keyed by field name is
 * shared by all these steps. The static writeOne/readOne pair writes and reads a one-byte type tag
 * followed by its payload, chosen through the WRITERS and READERS tables.
 */
package io.lornelix;

import io.lornelix.collection.Constants;
import io.lornelix.conf.ConfSecurityOptions;
import io.lornelix.exception.LoadColumnException;
import io.lornelix.tree.Line;
import io.lornelix.util.TimestampParser;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Convert raw input to a structured values and manage Serialize/deserialize
 */
public class ValueConverter {

	private static final Object[] EMPTY_ARRAY = new Object[0];

	/**
	 * Each tag is written as the first byte of a serialized value, and readOne uses it to pick the
	 * matching reader.
	 */
	private static final byte BYTE_TYPE = 'B';
	private static final byte SHORT_TYPE = 'S';
	private static final byte INT_TYPE = 'I';
	private static final byte LONG_TYPE = 'L';
	private static final byte FLOAT_TYPE = 'F';
	private static final byte DOUBLE_TYPE = 'D';
	private static final byte STRING_TYPE = 'C';
	private static final byte NULL_TYPE = 'N';
	private static final byte INSTANT_TYPE = 'T';

	/**
	 * Maps field name to its last converted result; null when caching is off. Once a field has an
	 * entry, later lines reuse it instead of converting their own value.
	 */
	private final Map<String, Object> converted;

	/**
	 * When set, a NumberFormatException during conversion yields NULL_VALUE instead of failing the
	 * load.
	 */
	private final boolean noCheck;

	private final boolean noCalcFields;

	/**
	 * Forces store conversions in extractValue even for non-dimension values.
	 */
	private boolean fromStore = false;

	private final Table addIndexSourceTable;

	private final boolean impersonate;

	private final FloatingDecimalParser floatingDecimalParser;

	@FunctionalInterface
	interface ObjectWriter {
		void write(DataOutput dataOutput, Object obj) throws IOException;
	}

	@FunctionalInterface
	interface ObjectReader {
		Object read(DataInputStream ds) throws IOException;
	}

	/**
	 * Lookup is by exact runtime class, so a subclass of a registered type misses and falls back
	 * to the string form in writeOne.
	 */
	private static final Map<Class, ObjectWriter> WRITERS = new HashMap<>();
	private static final Map<Byte, ObjectReader> READERS = new HashMap<>();

	private static final FloatingDecimalParser DEFAULT_FLOATING_DECIMAL_PARSER = new FloatingDecimalParser() {

		@Override
		public float parseFloat(String s) throws NumberFormatException {
			return Float.parseFloat(s);
		}

		@Override
		public double parseDouble(String s) throws NumberFormatException {
			return Double.parseDouble(s);
		}

	};

	static {
		// writer byte
		WRITERS.put(Byte.class, (ds, v) -> write(ds, (Byte) v));
		READERS.put(BYTE_TYPE, ds -> readByte(ds));

		// writer short
		WRITERS.put(Short.class, (ds, v) -> write(ds, (Short) v));
		READERS.put(SHORT_TYPE, ds -> readShort(ds));
		// writer int
		WRITERS.put(Integer.class, (ds, v) -> write(ds, (Integer) v));
		READERS.put(INT_TYPE, ds -> readInteger(ds));
		// writer long
		WRITERS.put(Long.class, (ds, v) -> write(ds, (Long) v));
		READERS.put(LONG_TYPE, ds -> readLong(ds));
		// writer float
		WRITERS.put(Float.class, (ds, v) -> write(ds, (Float) v));
		READERS.put(FLOAT_TYPE, ds -> readFloat(ds));
		// writer double
		WRITERS.put(Double.class, (ds, v) -> write(ds, (Double) v));
		READERS.put(DOUBLE_TYPE, ds -> readDouble(ds));
		// writer string
		WRITERS.put(String.class, (ds, v) -> write(ds, (String) v));
		READERS.put(STRING_TYPE, ds -> readString(ds));
		// writer NULL
		WRITERS.put(Constants.class, (ds, v) -> ds.writeByte(NULL_TYPE));
		READERS.put(NULL_TYPE, ds -> Constants.NULL_VALUE);
		// writer Instant
		WRITERS.put(Instant.class, (ds, v) -> write(ds, (Instant) v));
		READERS.put(INSTANT_TYPE, ds -> readInstant(ds));

	}

	/**
	 * @param useCache if true, build a map to cache conversions
	 * @param table source table in addIndex mode, or null
	 * @param floatingDecimalParser parser used for floating point strings
	 */
	public ValueConverter(boolean useCache, boolean noCheck, boolean noCalcFields, Table table, FloatingDecimalParser floatingDecimalParser) {
		// ConcurrentHashMap lets several threads share one converter's cache.
		converted = useCache ? new ConcurrentHashMap<>() : null;
		this.noCheck = noCheck;
		this.noCalcFields = noCalcFields;
		addIndexSourceTable = table;
		this.floatingDecimalParser = floatingDecimalParser;
		// Read once here, so later changes to the option do not affect an existing converter.
		this.impersonate = ConfSecurityOptions.IMPERSONATION.getBoolean();
	}

	/**
	 * @param useCache if true, build a map to cache conversions
	 * @param table source table in addIndex mode, or null
	 */
	public ValueConverter(boolean useCache, boolean noCheck, boolean noCalcFields, Table table) {
		this(useCache, noCheck, noCalcFields, table, DEFAULT_FLOATING_DECIMAL_PARSER);
	}



	public ValueConverter(boolean useCache, boolean noCheck) {
		this(useCache, noCheck, false, null, DEFAULT_FLOATING_DECIMAL_PARSER);
	}

	/**
	 * set to true when loading data from store; values are then converted with the store types.
	 * 
	 * @param fromStore the fromStore to set
	 */
	public void setFromStore(boolean fromStore) {
		this.fromStore = fromStore;
	}

	static void write(DataOutput dataOutput, Byte v) throws IOException {
		dataOutput.writeByte(BYTE_TYPE);
		dataOutput.writeByte(v);
	}

	static Object readByte(DataInputStream ds) throws IOException {
		return ds.readByte();
	}

	/**
	 * A Short is stored in four bytes; readShort casts the int back, so the round trip keeps the
	 * value.
	 */
	static void write(DataOutput dataOutput, Short v) throws IOException {
		dataOutput.writeByte(SHORT_TYPE);
		dataOutput.writeInt(v);
	}

	static Object readShort(DataInputStream ds) throws IOException {
		return (short) ds.readInt();
	}

	static void write(DataOutput dataOutput, Integer v) throws IOException {
		dataOutput.writeByte(INT_TYPE);
		dataOutput.writeInt(v);
	}

	static Object readInteger(DataInputStream ds) throws IOException {
		return ds.readInt();
	}

	static void write(DataOutput dataOutput, Long v) throws IOException {
		dataOutput.writeByte(LONG_TYPE);
		dataOutput.writeLong(v);
	}

	static Object readLong(DataInputStream ds) throws IOException {
		return ds.readLong();
	}

	static void write(DataOutput dataOutput, Float v) throws IOException {
		dataOutput.writeByte(FLOAT_TYPE);
		dataOutput.writeFloat(v);
	}

	static Object readFloat(DataInputStream ds) throws IOException {
		return ds.readFloat();
	}

	static void write(DataOutput dataOutput, Double v) throws IOException {
		dataOutput.writeByte(DOUBLE_TYPE);
		dataOutput.writeDouble(v);
	}

	static Object readDouble(DataInputStream ds) throws IOException {
		return ds.readDouble();
	}

	/**
	 * Only epoch milliseconds are stored, so sub-millisecond precision is lost on a round trip.
	 */
	static void write(DataOutput dataOutput, Instant t) throws IOException {
		dataOutput.writeByte(INSTANT_TYPE);
		dataOutput.writeLong(t.toEpochMilli());
	}

	static Object readInstant(DataInputStream ds) throws IOException {
		return Instant.ofEpochMilli(ds.readLong());
	}

	/**
	 * The length is a byte count, not a char count: "hé" is written as tag 'C', the int 3, then 3
	 * bytes.
	 */
	static void write(DataOutput dataOutput, String v) throws IOException {
		dataOutput.writeByte(STRING_TYPE);
		final byte[] bytes = v.getBytes(StandardCharsets.UTF_8);
		dataOutput.writeInt(bytes.length);
		dataOutput.write(bytes);
	}

	static Object readString(DataInputStream ds) throws IOException {
		final int size = ds.readInt();
		final byte[] data = new byte[size];
		ds.readFully(data);
		return new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * 
	 * @return the table to sniff for addindex mode
	 */
	public Table getIndexSourceTable() {
		return addIndexSourceTable;
	}

	/**
	 * 
	 * @return true if in addIndex mode
	 */
	public boolean isAddIndex() {
		return addIndexSourceTable != null;
	}

	/**
	 * 
	 * @return the noCheck
	 */
	public boolean isNoCheck() {
		return noCheck;
	}

	/**
	 * @return impersonate mode
	 */
	public boolean isImpersonate() {
		return impersonate;
	}

	private Object getCached(final Field f) {
		return converted != null ? converted.get(f.name) : null;
	}

	private void setCached(final Field f, final Object o) {
		if (converted != null) {
			converted.put(f.name, o);
		}
	}

	/**
	 * True only in addIndex mode when the source table has this field as a dimension, in which
	 * case the value is read from the line rather than computed.
	 */
	public boolean isDimFromAnotherIndex(Field field) {
		if (addIndexSourceTable == null) {
			// normal loading: no source table to take dimensions from
			return false;
		}
		Field fieldFromIndexSource = addIndexSourceTable.getField(field);
		// the source table already holds this dimension
		return (fieldFromIndexSource != null && fieldFromIndexSource.isDimension());

	}

	/**
	 * Assumes line[n] belongs to fields[n]; dims gets one slot per dimension field, in field
	 * order.
	 */
	public Object[] extractDims(Table t, Object[] line) {
		final Object[] dims = new Object[t.getDimCount()];

		int pdim = 0;
		final Field[] fields = t.getFieldArray();
		for (int n = 0; n < line.length; n++) {
			final Field f = fields[n];
			if (f.isDim) {
				// calc fields are left for later unless taken from another index
				if (f.calcSource != null && !noCalcFields && !isDimFromAnotherIndex(f)) {
					// The slot stays null so updateDimAndValuesFromCalcFields can fill it later.
					pdim++;
				} else {
					try {
						Object o = null;
						if (f.type == Field.Type.STRING) {
							// String dims skip both cache and conversion: null becomes "NULL" and
							// "\\N" becomes "NULL" through filterString.
							o = line[n] != null ? filterString(line[n].toString()) : "NULL";
						} else {
							o = getCached(f);
							if (o == null) {
								// isDim forces store conversion, so integer dims become Long and
								// boolean dims 0L/1L.
								o = extractValue(f, line[n], true);
							}
						}
						dims[pdim++] = o;
					} catch (Exception e) {
						// Wraps any failure with the table and field name.
						throw new LoadColumnException(t.getName(), f.getName(), e);
					}
				}
			}
		}
		return dims;
	}

	// identify field between the one in the table and the one
	// contained in the line
	// same as for dims
	public Object[] extractValues(Table t, Object[] line) {
		return extractValues(t, line, false);
	}

	/**
	 * Slots for calc values and skipped join keys keep NULL_VALUE. With updateTimestamp, converted
	 * timestamps are written back into line as strings.
	 */
	public Object[] extractValues(Table t, Object[] line, boolean updateTimestamp) {

		final int nbValues = t.getValueCount();
		if (nbValues == 0) {
			return EMPTY_ARRAY;
		}

		final Object[] values = new Object[nbValues];
		t.getValueFieldArray();

		for (int i = 0; i < values.length; i++) {
			// Pre-filling means a slot that is never assigned reads as NULL_VALUE, not null.
			values[i] = Constants.NULL_VALUE;
		}

		int n, pval;

		final Field[] fields = t.getFieldArray();
		int fieldIndex = 0;
		pval = 0;

		// when lengths differ, the line has no entries for join key fields
		final boolean computeExternal = fields.length != line.length;

		for (n = 0; n < line.length; n++) {
			Field f = fields[fieldIndex];
			while (f.isJoinKey() && computeExternal) {
				fieldIndex++;
				pval++;
				f = fields[fieldIndex];
			}
			if (!f.isDim) {
				if (f.calcSource != null) {
					// Calc values are left for updateDimAndValuesFromCalcFields.
					pval++;
				} else {
					try {
						Object o = null;
						if (f.type == Field.Type.STRING) {
							o = line[n] != null ? filterString(line[n].toString()) : "NULL";
						} else {
							o = getCached(f);
							if (o == null) {							

								// isDim is false, so normal types apply unless fromStore is set.
								o = extractValue(f, line[n], false);
								if (updateTimestamp && f.type == Field.Type.TIMESTAMP) {
				                    if (o != null && !o.equals(line[n])) {
				                        // Rewrites the caller's line with the Instant's ISO-8601
				                        // text when it differs from the raw value. Skipped when
				                        // the value came from the cache.
				                        line[n] = o.toString();
				                    }
				                }
							}
							
						}
						values[pval++] = o;
					} catch (Exception e) {
						throw new LoadColumnException(t.getName(), f.getName(), e);
					}
				}
			}
			fieldIndex++;
		}
		return values;
	}

	// update dimensions from calcfields
	public void updateDimAndValuesFromCalcFields(Table t, Object[] dims, Object[] values) {
		// Computes calc dims then calc values from a Line that wraps the same arrays, so dims
		// filled first are visible to the value expressions.
		if (!t.hasCalcfield() || noCalcFields) {
			return;
		}

		final Line line = new Line();
		line.insertKeys = dims;
		line.insertValues = values;
		// dimensions
		for (Field fi : t.getDimFieldArray()) {
			// Dims taken from another index were already read from the line in extractDims.
			if (fi.calcTree != null && !isDimFromAnotherIndex(fi)) {
				Object o = getCached(fi);
				if (o == null) {
					o = fi.evalObject(line);
					// With a cache, the first result is reused for every later line on this
					// converter.
					setCached(fi, o);
				}
				dims[fi.getDimIdentifier()] = o;
			}
		}
		// values
		for (Field fi : t.getValueFieldArray()) {
			if (fi.calcTree != null) {
				Object o = getCached(fi);
				if (o == null) {
					o = fi.evalObject(line);
					setCached(fi, o);
				}
				values[fi.columnId] = o;
			}
		}
	}

	// update calc
	public void computeCalc(Table t, Object[] dims, Object[] values, Object[] row) {
		if (!t.hasCalcfield() || noCalcFields) {
			return;
		}
		final Line line = new Line();
		line.insertKeys = dims;
		line.insertValues = values;

		int idx = 0;
		// all fields of the table
		for (Field fi : t.fields) {
			if (fi.calcTree != null) {
				Object o = getCached(fi);
				if (o == null) {
					o = fi.evalObject(line);
					setCached(fi, o);
				}
				row[idx] = o;
			}
			idx++;
		}

	}

	private String filterString(String val) {
		if (val.equals("\\N")) {
			return "NULL";
		}
		return val;
	}

	/**
	 * Empty text and "\\N" both become "NULL"; otherwise the formatted text is cached under the
	 * field name.
	 */
	private String filterTimeStamp(Field field, String val) {
		if (val.equals("\\N") || val.isEmpty()) {
			return "NULL";
		}
		final String s = TimestampParser.format(val, field.getTimestampPrecision());
		setCached(field, s);
		return s;
	}

	private String filterDate(Field field, String val) {
		if (val.equals("\\N") || val.isEmpty()) {
			return "NULL";
		}
		final String s = TimestampParser.formatDate(val);
		setCached(field, s);
		return s;
	}
	
	/**
	 * Fails fast on null-like input. On a NumberFormatException the result is NULL_VALUE when
	 * noCheck is set, and nothing is cached; otherwise the exception propagates.
	 */
	public Object extractValue(Field f, Object value, boolean isDim) {
		if (Constants.isNullValue(value)) {
			return Constants.NULL_VALUE;
		}
		Object o = Constants.NULL_VALUE;
		try {					
			o = fromStore || isDim ? convertStoreValue(f, value) : convertValue(f, value);
		} catch (NumberFormatException exc) {
			if (noCheck) {
				return Constants.NULL_VALUE;
			} else {
				throw exc;
			}
		}
		setCached(f, o);
		return o;		
	}
		
	

	/**
	 * Keeps the declared width for integers. FLOAT is widened to Double like DOUBLE. Unlisted
	 * types become NULL_VALUE.
	 */
	private Object convertValue(Field f, Object value) {
		if (Constants.isNullValue(value)) {
			return Constants.NULL_VALUE;
		}
		switch (f.type) {
		case TINYINT:
			return convertTinyInt(value);
		case BOOLEAN:
			return convertBoolean(value, 0, 1);
		case SMALLINT:
			return convertSmallInt(value);
		case INT:
			return convertInt(value);
		case BIGINT:
			return convertBigInt(value);
		case FLOAT:
			return convertDouble(value);
		case DOUBLE:
			return convertDouble(value);
		case STRING:
			return filterString(value.toString());
		case TIMESTAMP:
			return convertTimestamp(f, value);
		case DATE:
			return convertDate(f, value);
		default:
			return Constants.NULL_VALUE;
		}
	}

	/**
	 * Store form collapses every integer type to Long and booleans to 0L/1L, so for example a
	 * TINYINT 7 becomes 7L.
	 */
	private Object convertStoreValue(Field f, Object value) {
		if (Constants.isNullValue(value)) {
			return Constants.NULL_VALUE;
		}
		switch (f.type) {
		case TINYINT:
		case SMALLINT:
		case INT:
		case BIGINT:
			return convertBigInt(value);
		case BOOLEAN:
			return convertBoolean(value, 0L, 1L);
		case FLOAT:
		case DOUBLE:
			return convertDouble(value);
		case STRING:
			return filterString(value.toString());
		case TIMESTAMP:
			return convertTimestamp(f, value);
		case DATE:
			return convertDate(f, value);
		default:
			return Constants.NULL_VALUE;
		}
	}

	/**
	 * LocalDateTime is read in DEFAULT_ZONE. An empty string gives NULL_INSTANT, and other text is
	 * parsed by TimestampParser using the field's settings.
	 */
	private Instant convertTimestamp(Field field, Object value) {
		if (value instanceof Instant) {
			return (Instant) value;
		}
		if (value instanceof LocalDateTime) {
			return ((LocalDateTime) value).atZone(Constants.DEFAULT_ZONE).toInstant();
		}
		if (value instanceof Number) {
			// numbers are taken as epoch milliseconds
			long v = ((Number) value).longValue();
			return Instant.ofEpochMilli(v);
		}
		final String s = value.toString();
		if (s.isEmpty()) {
			return Constants.NULL_INSTANT;
		}
		return TimestampParser.turnToInstant(s, field);
	}

	/**
	 * A LocalDate becomes its start of day in DEFAULT_ZONE. Numbers are epoch milliseconds, as for
	 * timestamps.
	 */
	private Instant convertDate(Field field, Object value) {
		if (value instanceof Instant) {
			return (Instant) value;
		}
		if (value instanceof LocalDate) {
			return ((LocalDate) value).atStartOfDay(Constants.DEFAULT_ZONE).toInstant();
		}
		if (value instanceof Number) {
			long v = ((Number) value).longValue();
			return Instant.ofEpochMilli(v);
		}
		final String s = value.toString();
		if (s.isEmpty()) {
			return Constants.NULL_INSTANT;
		}
		return TimestampParser.turnToDate(s);
	}

	private Object convertTinyInt(Object value) {
		if (value instanceof Byte) {
			return value;
		}
		// Narrowing keeps the low 8 bits: an Integer 300 becomes 44. The string "300" instead
		// throws NumberFormatException.
		if (value instanceof Number) {
			return ((Number) value).byteValue();
		}
		final String s = value.toString();
		if (s.isEmpty()) {
			return Constants.NULL_VALUE;
		}
		return Byte.parseByte(s);
	}

	/**
	 * zero and one let callers choose Integer or Long results.
	 */
	private Object convertBoolean(Object value, Number zero, Number one) {
		if (value instanceof Boolean) {
			return ((Boolean) value) ? one : zero;
		}
		if (value instanceof Number) {
			// Any non-zero number maps to one.
			return ((Number) value).doubleValue() != 0 ? one : zero;
		}
		final String s = value.toString();
		if (s.isEmpty()) {
			return Constants.NULL_VALUE;
		}
		if (s.equalsIgnoreCase("true")) {
			return one;
		}
		if (s.equalsIgnoreCase("false")) {
			return zero;
		}
		// Other text must parse as a byte: "2" maps to one, while "yes" throws
		// NumberFormatException.
		return Byte.parseByte(s) != 0 ? one : zero;
	}

	private Object convertSmallInt(Object value) {
		if (value instanceof Short) {
			return value;
		}
		if (value instanceof Number) {
			// Narrowing keeps the low 16 bits: 70000 becomes 4464.
			return ((Number) value).shortValue();
		}
		final String s = value.toString();
		if (s.isEmpty()) {
			return Constants.NULL_VALUE;
		}
		return Short.parseShort(s);
	}

	private Object convertInt(Object value) {
		if (value instanceof Integer) {
			return value;
		}
		if (value instanceof Number) {
			// Narrowing keeps the low 32 bits: the Long 3000000000 becomes -1294967296.
			return ((Number) value).intValue();
		}
		final String s = value.toString();
		if (s.isEmpty()) {
			return Constants.NULL_VALUE;
		}
		return Integer.parseInt(s);
	}

	private Object convertBigInt(Object value) {
		if (value instanceof Long) {
			return value;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		final String s = value.toString();
		if (s.isEmpty()) {
			return Constants.NULL_VALUE;
		}
		return Long.parseLong(s);
	}

	/**
	 * Parses text with the pluggable floatingDecimalParser, like convertDouble.
	 */
	private Object convertFloat(Object value) {
		if (value instanceof Float) {
			return value;
		}
		if (value instanceof Number) {
			return ((Number) value).floatValue();
		}
		final String s = value.toString();
		if (s.isEmpty()) {
			return Constants.NULL_VALUE;
		}
		return floatingDecimalParser.parseFloat(s);

	}

	private Object convertDouble(Object value) {
		if (value instanceof Double) {
			return value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		final String s = value.toString();
		if (s.isEmpty()) {
			return Constants.NULL_VALUE;
		}
		// The injected parser decides which formats are accepted, for example locale-specific
		// decimals.
		return floatingDecimalParser.parseDouble(s);

	}

	/**
	 * Writes one object value to a DataOutput.
	 * 
	 * @param obj
	 * @throws IOException
	 */

	public static void writeOne(DataOutput dataOutput, Object obj) throws IOException {
		// The type is looked up from the runtime class. Unregistered types such as Boolean are
		// written as their toString text under the string tag.
		ObjectWriter ow = WRITERS.get(obj.getClass());
		if (ow != null) {
			ow.write(dataOutput, obj);
		} else {
			// fall back make it STRING
			write(dataOutput, obj.toString());
		}
	}

	/**
	 * Writes an array of objects to a DataOutput.
	 * 
	 * @param values
	 * @throws IOException
	 */
	public static void write(final DataOutput dataOutput, Object[] values) throws IOException {
		// A null array is written as count 0, so it reads back as an empty array, not null.
		if (values == null) {
			dataOutput.writeInt(0);
		} else {
			dataOutput.writeInt(values.length);
			for (final Object s : values) {
				writeOne(dataOutput, s);
			}
		}
	}

	/**
	 * Reads a value from a DataInputStream
	 * 
	 * @throws IOException
	 */
	public static Object readOne(final DataInputStream in) throws IOException {
		// An unknown tag is read as a string payload, which matches the string fallback in
		// writeOne.
		final byte t = in.readByte();
		ObjectReader reader = READERS.get(t);
		if (reader != null) {
			return reader.read(in);
		}
		// fall back make it STRING
		return readString(in);
	}

	/**
	 * Reads an array of objects
	 * 
	 * @throws IOException
	 */
	public static Object[] read(final DataInputStream in) throws IOException {
		// The count is trusted as read and sizes the array directly.
		final Object[] tab = new Object[in.readInt()];
		for (int n = 0; n < tab.length; n++) {
			tab[n] = readOne(in);
		}
		return tab;
	}

	/**
	 * Lets callers swap the parsing of floating-point text; the default delegates to
	 * Float.parseFloat and Double.parseDouble.
	 */
	public static interface FloatingDecimalParser {

		public float parseFloat(String s) throws NumberFormatException;

		public double parseDouble(String s) throws NumberFormatException;

	}

}
