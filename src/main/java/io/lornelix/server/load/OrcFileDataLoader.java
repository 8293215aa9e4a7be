/*
 * Streams the rows of an ORC file into the target table and converts each column value from its
 * Hadoop writable wrapper into a plain Java value. The load loop applies the row skip with one
 * seek before reading, then builds and sends each row until the reader is exhausted or sending is
 * no longer allowed. Numbers and booleans are unwrapped. Timestamp and date values are turned into
 * instants whose wall-clock time is read in the system zone and kept as the same local time in
 * Constants.DEFAULT_ZONE.
 */
package io.lornelix.server.load;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.collection.Constants;
import io.lornelix.file.OrcReader;
import io.lornelix.server.Client;
import io.lornelix.util.TimestampParser;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import org.apache.hadoop.hive.serde2.io.DateWritable;
import org.apache.hadoop.hive.serde2.io.TimestampWritable;
import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.ByteWritable;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.ShortWritable;
import org.apache.hadoop.io.VIntWritable;
import org.apache.hadoop.io.VLongWritable;

/**
 * <p>Orc data loader.</p>
 *
 */
class OrcFileDataLoader extends AbstractFileDataLoader {

	/**
	 * <p>Build the Data loader for an Orc file type.</p>
	 *
	 * @param context         the data load context.
	 * @param masterNodeId    the id of the master node owning this load.
	 * @param vTable          the virtual table associated to the store to load data to.
	 * @param uniqueId        the unique loader id.
	 * @param limit           the load limit.
	 * @param user            the user responsible of the load execution.
	 * @param tableName       the table name is not empty string id this load is part of a 'split workflow'.
	 */
	OrcFileDataLoader(final LoadContext context, final int masterNodeId, final VTable vTable, int uniqueId, final long limit, final String user, final String tableName) {
		super(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
	}

	@Override
	protected boolean processExecuteLoad() throws IOException {
		var isInterrupted = false;
		var skip = context.getParams().getSkip();
		var linePattern = buildLinePattern();
		// The reader is closed on every exit path, including a break out of the loop.
		try (var reader = OrcReader.open(context.getPath())) {
			final Client.LineInsertContext ctx = new Client.LineInsertContext(context.getParams().isNoCheck(), this::doError);
			if (0 < skip) {
				// Skipping is done by seeking, so skipped rows are never built or sent.
				reader.seekToRow(skip);
			}
			while (reader.hasNext()) {
				// fail fast
				if (cannotSendInsert()) {
					isInterrupted = true;
					break;
				}
				try {
					final Object[] line = buildLine(linePattern, reader::get, reader.getLineSize());
					sendInsertRow(line, ctx);
				} catch (IOException e) {
					isInterrupted = true;
					doError(e);
					break;
				} catch (Throwable t) {
					doError(t);
				}
			}
		}
		return isInterrupted;
	}

	@Override
	Object extractValueFromNativeType(final Field field, final Object value){
		// A NullWritable wrapper is treated the same as a missing value.
		if (null == value || value instanceof NullWritable)
			return null;
		switch (field.getType()) {
			case TINYINT:
			case SMALLINT:
			case INT:
			case BIGINT:
			case FLOAT:
			case DOUBLE:
				// All numeric column types share one unwrap, so the Java type follows the writable
				// and not the column: an IntWritable in a BIGINT column gives an Integer.
				return extractNumber(value);
			case BOOLEAN:
				// A boolean column that holds a numeric writable yields the number, not a Boolean.
				return extractBoolean(value);
			case TIMESTAMP:
				return extractTimestamp(field, value);
			case DATE:
				return extractDate(value);
			default:
				return value.toString();
		}
	}

	private static Object extractNumber(final Object value) {
		if (value instanceof ByteWritable)
			return ((ByteWritable) value).get();
		if (value instanceof ShortWritable)
			return ((ShortWritable) value).get();
		if (value instanceof IntWritable)
			return ((IntWritable) value).get();
		if (value instanceof VIntWritable)
			return ((VIntWritable) value).get();
		if (value instanceof LongWritable)
			return ((LongWritable) value).get();
		if (value instanceof VLongWritable)
			return ((VLongWritable) value).get();
		if (value instanceof FloatWritable)
			return ((FloatWritable) value).get();
		if (value instanceof DoubleWritable)
			return ((DoubleWritable) value).get();
		// Values that are not a known writable are passed through unchanged.
		return value;
	}

	private static Object extractBoolean(final Object value) {
		if (value instanceof BooleanWritable)
			return ((BooleanWritable)value).get();
		return extractNumber(value);
	}


	private static Object extractTimestamp(final Field field, final Object value) {
		if (value instanceof TimestampWritable) {
			Timestamp timestamp = ((TimestampWritable)value).getTimestamp();
			// atZoneSimilarLocal keeps the local date-time and changes only the zone, so 10:00 in
			// the system zone becomes 10:00 in DEFAULT_ZONE before it is truncated to the field's
			// precision.
			return TimestampParser.truncatedTo(OffsetDateTime.ofInstant(timestamp.toInstant(), ZoneId.systemDefault()).atZoneSimilarLocal(Constants.DEFAULT_ZONE).toInstant(), field.getTimestampPrecision());
		}
		if (value instanceof DateWritable) {
			final int days = ((DateWritable)value).getDays();
			// The day count is measured from the epoch, so days = 1 gives midnight on 1970-01-02
			// in DEFAULT_ZONE.
			final ZonedDateTime zonedDateTime = LocalDate.ofEpochDay(days).atStartOfDay(Constants.DEFAULT_ZONE);
			return TimestampParser.truncatedTo(zonedDateTime, field.getTimestampPrecision()).toInstant();
		}
		return value;
	}

	private static Object extractDate(final Object value) {
		// A timestamp is shifted the same way as in extractTimestamp and then cut to midnight of
		// its day in DEFAULT_ZONE.
		if (value instanceof TimestampWritable)
			return OffsetDateTime.ofInstant(((TimestampWritable)value).getTimestamp().toInstant(), ZoneId.systemDefault()).atZoneSimilarLocal(Constants.DEFAULT_ZONE).truncatedTo(ChronoUnit.DAYS).toInstant();
		if (value instanceof DateWritable)
			return LocalDate.ofEpochDay(((DateWritable)value).getDays()).atStartOfDay(Constants.DEFAULT_ZONE).toInstant();
		return value;
	}

}
