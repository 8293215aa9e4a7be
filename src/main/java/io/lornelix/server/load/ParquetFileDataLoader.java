package io.lornelix.server.load;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.file.parquet.ParReader;
import io.lornelix.server.Client;

import java.io.IOException;

/**
 * <p>Parquet data loader.</p>
 *
 */
class ParquetFileDataLoader extends AbstractFileDataLoader {

	/**
	 * <p>Build the Data loader for Parquet file type.</p>
	 *
	 * @param context         the data load context.
	 * @param masterNodeId    the id of the master node owning this load.
	 * @param vTable          the virtual table associated to the store to load data to.
	 * @param uniqueId        the unique loader id.
	 * @param limit           the load limit.
	 * @param user            the user responsible of the load execution.
	 * @param tableName       the table name is not empty string id this load is part of a 'split workflow'.
	 */
	ParquetFileDataLoader(final LoadContext context, final int masterNodeId, final VTable vTable, int uniqueId, final long limit, final String user, final String tableName) {
		super(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
	}

	@Override
	protected boolean processExecuteLoad() throws IOException {
		var isInterrupted = false;
		var skip = context.getParams().getSkip();
		var linePattern = buildLinePattern();
		// Only the columns after the pattern prefix are asked from the reader, so row[i] matches
		// vTable.fields[prefixLength + i].
		Field[] columns = new Field[linePattern.expectedReadLength()];
		for (var i = 0; i < linePattern.expectedReadLength(); i++) {
			columns[i] = vTable.fields[linePattern.prefixLength() + i];
		}

		try (ParReader reader = ParReader.openAll(context.getPath(), vTable.getName(), columns)) {
			final Client.LineInsertContext ctx = new Client.LineInsertContext(context.getParams().isNoCheck(), this::doError);
			Object[] row;
			while((row = reader.read()) != null) {
				// jump until we start to read
				if (skip > 0L) {
					skip -= 1;
					continue;
				}

				if (cannotSendInsert()) {
					isInterrupted = true;
					break;
				}

				try {
					final Object[]line = buildLine(linePattern, row);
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

	/**
	 * The reader already returns values typed for the columns it was opened with, so they pass
	 * through unchanged.
	 */
	@Override
	Object extractValueFromNativeType(final Field field, final Object value){
		return value;
	}
}
