package io.lornelix.server.load;

import io.lornelix.Table;
import io.lornelix.ValueConverter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>File data loader internal class to send insert directly to another instance.</p>
 *
 */
class RemoteNodeSession implements LoadSession.NodeSession {

	/** the output stream result of the establised connection. */
	private final OutputStream outputStream;

	/**
	 * <p>Build the remote node load session for this DataLoader.</p>
	 *
	 * @param outputStream  the output stream result of the established connection.
	 */
	RemoteNodeSession(final OutputStream outputStream) {
		// Closing this session also closes the wrapped connection stream.
		this.outputStream = new BufferedOutputStream(outputStream);
	}

	/**
	 * <p>Send insert data to the remote node.</p>
	 *
	 * @param table          the virtual table receptor of the next sql insert.
	 * @param tableId        the table id data will be inserted into.
	 * @param ipart          the target part id.
	 * @param dims           the dimension values.
	 * @param values         the lines values to be inseted.
	 * @param aggregates     optional values to bulk insert aggregate values if expected.
	 * @param countDistinct  optional values to merge count distinct
	 * @param nbRows         the number of rows to be inserted.
	 *
	 * @throws IOException	Raised in case of IO exception Oversend insert to the remote node.
	 */
	@Override
	public void sendInsert(Table table, int tableId, int ipart, Object[] dims, Object[] values, Object[] aggregates, Object[] countDistinct, long nbRows) throws IOException {
		// The message is built in memory first, so a failure while encoding writes nothing partial
		// to the connection.
		try (var ba = new ByteArrayOutputStream(1024)) {
			try (var wo = new DataOutputStream(ba)) {
				// remote insert message marker
				wo.write(1);
				wo.writeInt(tableId);
				wo.writeInt(ipart);
				ValueConverter.write(wo, dims);
				ValueConverter.write(wo, values);
				ValueConverter.write(wo, aggregates);
				ValueConverter.write(wo, countDistinct);
				wo.writeLong(nbRows);
			}
			// Nothing is flushed here; bytes stay buffered until the buffer fills or the session
			// is closed.
			ba.writeTo(outputStream);
		}
	}

	@Override
	public void close() throws IOException {
		outputStream.close();
	}

}
