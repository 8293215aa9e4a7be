/*
 * Builds JSON answers for a monitoring interface about a single table: a full overview, per-column
 * cardinality percentages, and drop or truncate actions. The two read methods first run
 * checkPrivileges, then stream JSON into a StringWriter through a JsonGenerator, and both call
 * printTableColumns to emit the "columns" array. Drop and truncate share executeCommand, which
 * checks rights for the requested operation and sends SQL text to the Master. Failures come back
 * as error strings from WebUtils.generateError rather than as exceptions, and a successful command
 * returns "{}".
 */
package io.lornelix.monitor.services;

import io.lornelix.Field;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.View;
import io.lornelix.admin.AnalyserFactory;
import io.lornelix.admin.CardinalityComputer;
import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.conf.ConfAnalyserOptions;
import io.lornelix.jdbc.Drivers;
import io.lornelix.monitor.WebUtils;
import io.lornelix.monitor.services.memory.AggregatedMemoryService;
import io.lornelix.monitor.services.memory.response.TableInfo;
import io.lornelix.server.Master;
import io.lornelix.server.Request;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import javax.json.Json;
import javax.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class OverviewService {

    private static final Logger LOGGER = Logger.getLogger(MetadataService.class);
    private static final MemoryService memory = new MemoryService();

    /**
     * The privilege check in executeCommand uses DROP itself, not SELECT.
     */
    public Object dropTable(final String table, final String user, final String ip) {
        return executeCommand(table, SQL.Operation.DROP, user, ip);
    }

    public Object truncateTable(final String table, final String user, final String ip) {
        return executeCommand(table, SQL.Operation.TRUNCATE, user, ip);
    }

    /**
     * Cardinality is only computed here, because printTableColumns receives true and so builds a
     * sample of the table's data.
     */
    public Object getTableCardinalities(final String table, final String user) {
        String error = checkPrivileges(table, user);
        if (error != null) {
            return error;
        }

        StringWriter sw = new StringWriter();
        Schemas.SchemaTable tableFromName = Schemas.getTableFromName(table);
        VTable vtable = Schemas.getVTable(tableFromName);
        // The generator writes into sw, so sw holds the finished document only after writeEnd and
        // flush have run.
        try (JsonGenerator builder = Json.createGenerator(sw)) {
            builder.writeStartObject();

            printTableColumns(vtable, builder, true, user);

            builder.writeEnd();
            builder.flush();
            builder.close();
            sw.flush();
            return sw.getBuffer().toString();
        } catch (Exception e) {
            return WebUtils.generateError(e);
        }
    }

    /**
     * Any failure after the privilege check is turned into an error string, so callers never
     * receive a partial document.
     */
    public Object getTableOverview(final String table, final String user, final String ip) {
        String error = checkPrivileges(table, user);
        if (error != null) {
            return error;
        }

        StringWriter sw = new StringWriter();
        Schemas.SchemaTable tableFromName = Schemas.getTableFromName(table);
        VTable vtable = Schemas.getVTable(tableFromName);
        TableInfo tableInfo = null;
        try {
            // Memory figures come from the aggregated memory report, looked up by schema and table
            // name.
            tableInfo = getTableInfo(vtable, user, ip);
        } catch (IOException e) {
            error = "Unable to get memory infos for table " + vtable.getFullName();
            LOGGER.error(error, e);
            return WebUtils.generateError(error);
        }
        // The table is reported as ALIAS when the requested name equals the table's alias name,
        // even though it resolves to the same VTable.
        boolean isAlias = tableFromName.getTable().equalsIgnoreCase(vtable.getAliasName());
        try (JsonGenerator builder = Json.createGenerator(sw)) {
            builder.writeStartObject();
            builder.write("name", vtable.getName());
            builder.write("schema", vtable.getSchema().getName());
            // The view-specific keys appear only when the table is a View, so a client must treat
            // them as optional.
            builder.write("created", vtable.getCreationTimeStamp());
            builder.write("memory", tableInfo.getTotalSize());
            boolean isView = vtable.isView();
            builder.write("view", isView);
            if (isView) {
                View view = (View) vtable;
                builder.write("view_query", view.getStatement());
                builder.write("view_subtable_name", view.getVTable().getName());
                builder.write("view_subtable_schema", view.getVTable().getSchema().getName());
            }
            builder.write("type", (isAlias) ? VTable.Type.ALIAS.name() : vtable.getTableType().name());
            builder.write("indexes", vtable.getIndexCount());
            builder.write("views", vtable.getViewCount());
            // recompute() is called before reading the count, so "rows" reflects the memory state
            // at request time.
            builder.write("rows", vtable.getMemory().recompute().getRowCount());
            builder.write("disk", tableInfo.getBucketSize());
            LocalDateTime lastAnalyze = vtable.getLastAnalyze();
            if (lastAnalyze != null) {
                // The local date-time is read as UTC and sent as epoch seconds, and the key is
                // omitted when the table has never been analysed.
                builder.write("last_analyze",
                              lastAnalyze.atZone(ZoneOffset.UTC).toEpochSecond());
            }
            builder.write("smart_table_enable", ConfAnalyserOptions.isSmartTableEnable());
            if (StringUtils.isNotEmpty(vtable.getJdbcUri())) {
                // The driver name is resolved from the URI only for external tables, while any
                // non-empty URI is still sent with its password masked.
                if (vtable.isExternal()) {
                    builder.write("database", Drivers.find(vtable.getJdbcUri()).name());
                }
                builder.write("uri", Drivers.maskPassword(vtable.getJdbcUri()));
            }
            // Each filter becomes an object holding its name and source, and a table without
            // filters yields an empty array.
            builder.writeStartArray("filters");
            for (VTable.Filter filter : vtable.getFilters()) {
                builder.writeStartObject();
                builder.write("name", filter.name);
                builder.write("source", filter.source);
                builder.writeEnd();
            }
            builder.writeEnd();
            printTableColumns(vtable, builder, false, user);

            builder.writeEnd();
            builder.flush();
            builder.close();
            sw.flush();
            return sw.getBuffer().toString();
        } catch (Exception e) {
            return WebUtils.generateError(e);
        }

    }

    /**
     * Returns null when access is allowed, or a ready-made JSON error string otherwise. The schema
     * is checked before the table so that a missing schema gets its own message, and rights are
     * checked against SELECT because the callers only read.
     */
    private String checkPrivileges(final String table, final String user) {
        Schemas.SchemaTable tableFromName = Schemas.getTableFromName(table);
        if (Schemas.get(tableFromName.getSchema()) == null) {
            return WebUtils.generateError("Schema %s does not exist.", tableFromName.getSchema());
        }
        VTable vtable = Schemas.getVTable(tableFromName);
        if (vtable == null) {
            return WebUtils.generateError("Table %s does not exist.", table);
        }
        // A non-null result from checkRights means the right is refused.
        if (PrivilegeEntryPoint.checkRights(user, SQL.Operation.SELECT, vtable) != null) {
            return WebUtils.generateError("You do not have enough privileges to see this table.");
        }
        return null;
    }

    /**
     * Appends the "columns" array to an object that the caller has already opened. With
     * displayCardinality false, no sample is created and sample stays null.
     */
    private void printTableColumns(final VTable vtable,
                                   final JsonGenerator builder,
                                   final boolean displayCardinality,
                                   final String user) {
        CardinalityComputer sample = null;
        double numberOfSamples = 0;
        if (displayCardinality) {
            sample = AnalyserFactory.createSample(vtable, "overview-", user);
            // The requested sample count is the divisor for every column's percentage.
            numberOfSamples = sample.getNumberOfRequestedSamples();
        }
        builder.writeStartArray("columns");
        for (Field field : vtable.getFields()) {
            builder.writeStartObject();
            builder.write("name", field.getName());
            builder.write("type", field.getType().toString());

            if (displayCardinality) {
                double cardinality = sample.getCardinality(field);
                // The value is a percentage of the sample. For example, 250 distinct values over
                // 1000 requested samples gives 25.0. Because the arithmetic uses doubles, a sample
                // count of zero yields Infinity or NaN rather than an exception.
                builder.write("cardinality", cardinality / numberOfSamples * 100);

            }
            // Comment and source are written only when present, so these keys are optional per
            // column.
            if (field.getComment() != null) {
                builder.write("comment", field.getComment());
            }
            if (field.getCalculationSource() != null) {
                builder.write("source", field.getCalculationSource());
            }
            builder.writeEnd();
        }
        builder.writeEnd();
    }

    /**
     * Validates the same way as checkPrivileges, but against the requested operation. On success
     * it returns an empty JSON object, and only IOException is mapped to an error.
     */
    private Object executeCommand(final String table,
                                  final SQL.Operation operation,
                                  final String user,
                                  final String ip) {
        Schemas.SchemaTable tableFromName = Schemas.getTableFromName(table);
        if (Schemas.get(tableFromName.getSchema()) == null) {
            return WebUtils.generateError("Schema %s does not exist.", tableFromName.getSchema());
        }
        VTable vtable = Schemas.getVTable(tableFromName);
        if (vtable == null) {
            return WebUtils.generateError("Table %s does not exist.", table);
        }
        if (PrivilegeEntryPoint.checkRights(user, operation, vtable) != null) {
            // The message is built from the lowercased operation name, for example "truncate".
            return WebUtils.generateError("You do not have enough privileges to " +
                                          operation.name().toLowerCase() +
                                          " this table.");
        }
        // The operation's string form becomes the SQL verb, so DROP gives "DROP TABLE " followed
        // by the table's full name.
        String command = operation + " TABLE " + vtable.getFullName();
        try {
            Master master = Master.get();
            // The request is created with an empty string as its fourth argument and false as its
            // last, and executeAndCleanRequest both runs it and releases it.
            Request request = master.createRequest(command, user, "", ip, false);
            master.executeAndCleanRequest(request);
            return "{}";
        } catch (IOException e) {
            return WebUtils.generateError(e);
        }
    }

    /**
     * Scans the aggregated memory report for the schema and then the table, matching names
     * case-insensitively and taking the first hit. If nothing matches, it throws
     * IllegalArgumentException, which is not an IOException, so getTableOverview's memory-error
     * branch does not handle that case.
     */
    private TableInfo getTableInfo(final VTable vtable,
                                   final String user,
                                   final String ip) throws IOException {

        return AggregatedMemoryService.getMemoryUsage(user, ip)
                                      .filter(schemaInfo -> schemaInfo.getName()
                                                                      .equalsIgnoreCase(vtable.getSchema()
                                                                                              .getName()))
                                      .flatMap(schemaInfo -> schemaInfo.getTables().stream())
                                      .filter(tableInfo -> tableInfo.getName()
                                                                    .equalsIgnoreCase(vtable.getName()))
                                      .findFirst()
                                      .orElseThrow(IllegalArgumentException::new);
    }

}
