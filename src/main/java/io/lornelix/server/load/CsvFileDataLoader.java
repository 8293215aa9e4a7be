/*
 * Streams a possibly compressed UTF-8 CSV file record by record through opencsv and sends each
 * complete record as an insert, using the loading machinery inherited from AbstractFileDataLoader.
 * processExecuteLoad drops the first skip records and stops when cannotSendInsert reports true. It
 * reports short records as column errors and carries on, but ends the load on an IOException from
 * building or sending a row. Parsed values are already strings, so extractValueFromNativeType
 * hands them back unchanged.
 */
package io.lornelix.server.load;

import au.com.bytecode.opencsv.CSVReader;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.exception.LoadColumnException;
import io.lornelix.file.IO;
import io.lornelix.server.Client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Parse a CSV using opencsv.
 */
class CsvFileDataLoader extends AbstractFileDataLoader {
    CsvFileDataLoader(LoadContext context, int masterNodeId, VTable vTable, int uniqueId, long limit, String user, String tableName) {
        super(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
    }

    @Override
    protected boolean processExecuteLoad() throws IOException {
        // Becomes true only when the loop stops early, on a refused insert or an IOException; a
        // file read to its end returns false.
        boolean isInterrupted = false;

        String path = context.getPath();
        long skip = context.getParams().getSkip();
        // Only the first character of the configured separator is used, so a separator such as
        // ";;" parses the same as ";".
        char sep = context.getSeparator().charAt(0);
        LinePattern linePattern = buildLinePattern();

        try (InputStream in = IO.getInputStreamCompressed(path);
             CSVReader reader = new CSVReader(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)), sep)) {
            String[] nextLine;
            Client.LineInsertContext ctx = new Client.LineInsertContext(context.getParams().isNoCheck(), this::doError);
            while ((nextLine = reader.readNext()) != null) {
                // The skip counts parsed records, not physical lines, so a quoted value spanning
                // several lines is skipped as one record.
                if (skip > 0) {
                    skip--;
                    continue;
                }
                if (cannotSendInsert()) {
                    isInterrupted = true;
                    break;
                }
                // Only missing values are checked here. A record shorter than the pattern is
                // reported with the placeholder field name "'No Field'" and skipped, while extra
                // values pass on to buildLine.
                if (nextLine.length < linePattern.expectedReadLength()) {
                    IllegalArgumentException exception = new IllegalArgumentException("Incomplete line in CSV file '" + path + "'");
                    handleLoadColumnException(new LoadColumnException(vTable.getFullName(), "'No Field'", exception));
                    continue;
                }
                try {
                    Object[] line = buildLine(linePattern, nextLine);
                    sendInsertRow(line, ctx);
                } catch (IOException e) {
                    isInterrupted = true;
                    doError(e);
                    break;
                } catch (Throwable e) {
                    doError(e);
                }
            }
        }
        return isInterrupted;
    }

    @Override
    Object extractValueFromNativeType(Field field, Object value) {
        return value;
    }

}
