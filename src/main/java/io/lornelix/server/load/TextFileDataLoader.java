package io.lornelix.server.load;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.exec.Executor;
import io.lornelix.file.IO;
import io.lornelix.server.Client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * <p>Text data loader.</p>
 *
 */
class TextFileDataLoader extends AbstractFileDataLoader{

	/**
	 * <p>Build the Data loader for a Text file type.</p>
	 *
	 * @param context         the data load context.
	 * @param masterNodeId    the id of the master node owning this load.
	 * @param vTable          the virtual table associated to the store to load data to.
	 * @param uniqueId        the unique loader id.
	 * @param limit           the load limit.
	 * @param user            the user responsible of the load execution.
	 * @param tableName       the table name is not empty string id this load is part of a 'split workflow'.
	 */
	TextFileDataLoader(final LoadContext context, final int masterNodeId, final VTable vTable, int uniqueId, final long limit, final String user, final String tableName) {
		super(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
	}

	@Override
	protected boolean processExecuteLoad() throws IOException {
		var isInterrupted = false;
		final var path = context.getPath();
		// The compression comes from the context, not from the file name.
		try (final var file = IO.getInputStreamCompressed(path)) {
			switch (context.getCompression()) {
				case DEFLATE: {
					try (final var deflate = new InflaterInputStream(file)) {
						// The inflater's own close also closes the file, so loadText must not
						// close it.
						isInterrupted = loadText(deflate, false);
					}
					break;
				}
				case ZIP: {
					// Closing the line reader would close the zip stream and end reading of later
					// entries, hence false.
					try (final var zip = new ZipInputStream(file)) {
						ZipEntry ent;
						while ((ent = zip.getNextEntry()) != null) {
							if (!ent.isDirectory()) {
								// Each non-directory entry is loaded as its own text, so skip is
								// applied again at the start of every entry; interruption flags
								// accumulate across entries.
								isInterrupted |= loadText(zip, false);
							}
						}
					}
					break;
				}
				default:
					// The plain stream is closed by loadText and again by the outer try.
					isInterrupted = loadText(file, true);
			}		
		}
		return isInterrupted;
	}

	/**
	 * <p>Load a file content in the output table.</p>
	 *
	 * @param file  the file content stream.
	 *
	 * @param closeInputStream  whether the inputStream must be closed.
	 *
	 * @return whether the load was interrupted.
	 * @throws IOException Raised in case of IO error during load.
	 */
	private boolean loadText(final InputStream file, boolean closeInputStream) throws IOException {
		var isInterrupted = false;
		var skip = this.context.getParams().getSkip();
		var linePattern = buildLinePattern();
		// The separator is matched literally, so characters such as '|' or '.' carry no regex
		// meaning.
		var pattern = Pattern.compile(context.getSeparator(), Pattern.LITERAL);
		// Decoded as UTF-8 whatever the platform default.
		var in = new BufferedReader(new InputStreamReader(file, StandardCharsets.UTF_8));
		try {
			final Client.LineInsertContext ctx = new Client.LineInsertContext(context.getParams().isNoCheck(), this::doError);
			for (var line = in.readLine(); null != line; line = in.readLine()) {
				// jump until we start to read
				if (skip > 0L) {
					skip -= 1;
					continue;
				}
				// fail fast
				if (cannotSendInsert()) {
					isInterrupted = true;
					break;
				}

				// parse
				try {
					// A limit of -1 keeps trailing empty fields: "a,b,," splits into 4 fields, not
					// 2.
					final Object[] tline = buildLine(linePattern, pattern.split(line,-1));
					// Waits in 100 ms steps with no timeout, so a table that stays busy holds the
					// load here.
					while(vTable.isBusy()) // & do not send if virtual table is busy.
						Executor.pause(100L);

					// send insert
					sendInsertRow(tline, ctx);

				} catch (IOException e) {
					isInterrupted = true;
					doError(e);
					break;
				} catch (Throwable t) {
					// kept going
					doError(t);
				}
			}
		} finally {
			if (closeInputStream){
				// When false, the underlying stream is left open for its owner to close.
				IO.close(in);
			}
		}
		return isInterrupted;
	}

	@Override
	Object extractValueFromNativeType(final Field field, final Object value){
		return value;
	}
}
