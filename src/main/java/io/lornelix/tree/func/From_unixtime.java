/*
 * Formats seconds since the Unix epoch as a UTC string, using the default date-time pattern or an
 * optional pattern in ops[1]. Long.MIN_VALUE and formatting errors yield NULL.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.ValStr;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class From_unixtime extends FuncTree {

	/**
	 * The formatter is resolved on the first evaluation and then reused, so the pattern is taken
	 * from the first row evaluated.
	 */
	protected transient volatile DateTimeFormatter format = null;

	@Override
	public SQL.Type getType() {
		return SQL.Type.STRING;
	}

	@Override
	public Str evalStr(Line arg) {
		if (format == null) {
			if (ops.length == 1) {
				format = DATE_TIME_FORMAT;

			} else if (ops.length > 1) {
				String pattern = ops[1].evalStr(arg).toString();
				// Formatters are cached per pattern in the shared map and are built by
				// Unix_timestamp.createFormatter on a miss.
				DateTimeFormatter df = DATE_FORMATTER_MAP.get(pattern);
				if (df == null) {
					df = Unix_timestamp.createFormatter(pattern);
					DATE_FORMATTER_MAP.put(pattern, df);
				}
				format = df;
			}
		}
		long val = ops[0].evalLong(arg);

		if (val == Long.MIN_VALUE) {
			return ValStr.NULL;
		}
		try {
			// Seconds are scaled to milliseconds, so 90 becomes 90000 ms after the epoch.
			return new Str(format.format(Instant.ofEpochMilli(val * 1000).atZone(ZoneOffset.UTC)));
		} catch (Exception e) {
		}
		return ValStr.NULL;
	}

	@Override
	public long evalLong(Line arg) {
		return 0;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
