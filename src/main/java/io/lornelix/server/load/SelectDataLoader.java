package io.lornelix.server.load;

import io.lornelix.VTable;
import io.lornelix.file.IO;
import io.lornelix.server.Client;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Cte data loader.</p>
 *
 */
class SelectDataLoader extends AbstractDataLoader {

	/** cte return data stream. */
	private final InputStream inputStream;

	/**
	 * <p>Build the Data loader from a Common Table Expression.</p>
	 *
	 * @param context         the data load context.
	 * @param masterNodeId    the id of the master node owning this load.
	 * @param vTable          the virtual table associated to the store to load data to.
	 * @param uniqueId        the unique loader id.
	 * @param limit           the load limit.
	 * @param user            the user responsible of the load execution.
	 * @param tableName       the table name is not empty string id this load is part of a 'split workflow'.
	 * @param inputStream     the CTE generated data stream.
	 */
	SelectDataLoader(final LoadContext context, final int masterNodeId, final VTable vTable, int uniqueId, final long limit, final String user, final String tableName, final InputStream inputStream) {
		super(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
		this.inputStream = inputStream;
	}

	/**
	 * Any error aborts this load, whatever the load parameters say.
	 */
	@Override
	protected boolean isErrorFatal() {
		return true;
	}

	@Override
	protected boolean processExecuteLoad() {
		var isInterrupted = false;
		// Checks are always on here, unlike the file loaders which take the no-check flag from the
		// parameters.
		Client.LineInsertContext ctx = new Client.LineInsertContext(false, this::doError);
		try (var dataInput = new DataInputStream(new BufferedInputStream(inputStream))){
			String[] dataLine;
			while (null != (dataLine  = readDataLine(dataInput))) {
				// fail fast
				if (cannotSendInsert()) {
					isInterrupted = true;
					break;
				}
				sendInsertRow(dataLine, ctx);
			}
		}
		catch (Throwable t) {
			doError(t, FileLoadStatus.Reason.LOAD_EXCEPTION);
		}
		return isInterrupted;
	}

	/**
	 * <p>Read one data line.</p>
	 *
	 * @param dataInput  the input stream over the file to load.
	 *
	 * @return the data line, or null at end of stream.
	 * @throws IOException Raised in case of IO error while reading.
	 */
	private static String[] readDataLine(final DataInputStream dataInput) throws IOException {
		// Each record is one ignored leading byte, an int count, then that many strings. End of
		// stream is only clean at a record boundary; a truncated record throws. A count of zero
		// gives an empty line.
		if (-1 != dataInput.read()) {
			final int length = dataInput.readInt();
			final String[] dataLine = new String[length];
			for (var i = 0; length > i; i++) {
				dataLine[i] = IO.loadString(dataInput);
			}
			return dataLine;
		}
		return  null;
	}

	@Override
	protected boolean impersonateExecution() {
		return false;
	}
}
