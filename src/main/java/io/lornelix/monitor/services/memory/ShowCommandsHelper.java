/*
 * Runs the server statements SHOW MEMORY ALL and SHOW DICTIONARIES ALL for a given user and client
 * address. Each returned Object[] row becomes a ShowMemoryRow or ShowDictionariesRow by column
 * position. Callers can then drop summary rows with the rowIsNotATotal overloads, which test the
 * schema column for the "Total for" prefix. getTables separately works out which virtual tables a
 * user may see for an operation: either one named table or all of them, optionally ignoring
 * privileges.
 */
package io.lornelix.monitor.services.memory;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.server.Master;
import io.lornelix.server.Request;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class ShowCommandsHelper {
    /**
     * Prefix in the schema column that marks a summary row rather than a per-table row.
     */
    private static final String TOTAL_FOR_PREFIX = "Total for";

    private ShowCommandsHelper() {
    }

    /**
     * Shortcut for the privilege-checked form, with bypassPrivileges set to false.
     */
    static Collection<ShowMemoryRow> showMemoryAll(String user, String ip) throws IOException {
        return showMemoryAll(user, ip, false);
    }

    static Collection<ShowMemoryRow> showMemoryAll(String user, String ip, boolean bypassPrivileges) throws IOException {
        final Master master = Master.get();

        // The request carries the statement text, the user, an empty string argument and the
        // client ip; bypassPrivileges is passed through unchanged.
        final Request request = master.createRequest("SHOW MEMORY ALL", user, "", ip, bypassPrivileges);

        // Rows are collected eagerly into a list, so a single malformed row makes the whole call
        // throw instead of returning a partial result.
        return master.executeFetchAndCleanRequest(request)
                .stream().map(ShowCommandsHelper::parseShowMemoryRow).collect(Collectors.toList());
    }

    static Collection<ShowDictionariesRow> showDictionariesAll(String user, String ip) throws IOException {
        return showDictionariesAll(user, ip, false);
    }

    static Collection<ShowDictionariesRow> showDictionariesAll(String user, String ip, boolean bypassPrivileges)
        throws IOException {
        final Master master = Master.get();

        final Request request = master.createRequest("SHOW DICTIONARIES ALL", user, "", ip, bypassPrivileges);

        return master.executeFetchAndCleanRequest(request)
                .stream().map(ShowCommandsHelper::parseShowDictionariesRow).collect(Collectors.toList());
    }

    /**
     * Cells 0-4 are kept as text, 5-8 are parsed as long and 9-10 as boolean. A null cell becomes
     * the text "null", which makes Long.parseLong throw NumberFormatException in a numeric column.
     * Boolean.parseBoolean yields false for anything but "true" in any case. A row shorter than 11
     * cells throws ArrayIndexOutOfBoundsException.
     */
    private static ShowMemoryRow parseShowMemoryRow(final Object[] objects) {
        return new ShowMemoryRow(
                String.valueOf(objects[0]),
                String.valueOf(objects[1]),
                String.valueOf(objects[2]),
                String.valueOf(objects[3]),
                String.valueOf(objects[4]),
                Long.parseLong(String.valueOf(objects[5])),
                Long.parseLong(String.valueOf(objects[6])),
                Long.parseLong(String.valueOf(objects[7])),
                Long.parseLong(String.valueOf(objects[8])),
                Boolean.parseBoolean(String.valueOf(objects[9])),
                Boolean.parseBoolean(String.valueOf(objects[10]))
        );
    }

    /**
     * Same scheme over seven cells: 0-3 as text, 4-5 as long, 6 as boolean.
     */
    private static ShowDictionariesRow parseShowDictionariesRow(final Object[] objects) {
        return new ShowDictionariesRow(
                String.valueOf(objects[0]),
                String.valueOf(objects[1]),
                String.valueOf(objects[2]),
                String.valueOf(objects[3]),
                Long.parseLong(String.valueOf(objects[4])),
                Long.parseLong(String.valueOf(objects[5])),
                Boolean.parseBoolean(String.valueOf(objects[6]))
        );
    }

    /**
     * Schema is never null for parsed rows, since String.valueOf turns null into "null", so
     * startsWith cannot throw here. Example: "Total for node1" is a total and "sales" is not.
     */
    static boolean rowIsNotATotal(final ShowMemoryRow showMemoryRow) {
        final String schema = showMemoryRow.schema();
        return !schema.startsWith(TOTAL_FOR_PREFIX);
    }

    static boolean rowIsNotATotal(ShowDictionariesRow showDictionariesRow) {
        final String schema = showDictionariesRow.schema();
        return !schema.startsWith(TOTAL_FOR_PREFIX);
    }

    /**
     * A null or empty tablename selects every table: all non-dummy tables when bypassing
     * privileges, otherwise Schemas.getAllowedVTables. A named table yields a one-element list, or
     * an empty list when the lookup returns null. Those single-table results are fixed-size or
     * immutable, so callers must not add to them.
     */
    public static List<VTable> getTables(final SQL.Operation operation, final String user, final String tablename, boolean bypassPrivileges ) {
        if(StringUtils.isEmpty(tablename)) {
            return bypassPrivileges ? getAllTables() : Schemas.getAllowedVTables(user, operation);
        }
        final VTable allowedVTable = bypassPrivileges ? Schemas.getVTable(tablename) : Schemas.isAllowedVTable(user, operation, tablename);
        return allowedVTable != null ? Arrays.asList(allowedVTable) : Collections.emptyList();
    }

    public static List<VTable> getAllTables() {
        return Schemas.getVTablesWithoutDummy();
    }
}
