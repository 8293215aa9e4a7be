/*
 * Serves the web console's table preview. selectTop100 refuses while the cluster is restarting,
 * resolves the qualified table name and checks the caller's SELECT privilege. It then runs a LIMIT
 * 100 query as that user and streams the column names and rows as JSON to the response. Errors
 * come back as the returned string from WebUtils.generateError, while success writes the body
 * directly. Row values pass through HiveBooleanConverter, so BOOLEAN columns go out as JSON
 * booleans rather than numbers.
 */
package io.lornelix.monitor.services.data;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.admin.privilege.Privilege;
import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.monitor.WebUtils;
import io.lornelix.server.Cluster;
import io.lornelix.server.Master;
import io.lornelix.server.Request;
import io.lornelix.tree.SQL;
import io.lornelix.util.JsonHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.json.stream.JsonGenerator;

import spark.Response;

/**
 * Webservice to query data as seen in the web console
 */
public class DataService {

    public String selectTop100(Response response, String identity, String sourceIp, String qualifiedTable) throws
            IOException {
        if (Cluster.getInstance().getStatus().isRestarting()) {
            return WebUtils.generateError("Cluster is initializing, please wait a moment...");
        }

        // The name is resolved to a schema table first, and the VTable is looked up from it; a
        // null VTable below is the not-found case.
        Schemas.SchemaTable tbl = Schemas.getTableFromName(qualifiedTable);
        VTable vTable = Schemas.getVTable(tbl);

        if (null == vTable) {
            return WebUtils.generateError("Unable to execute SELECT on table: '" + qualifiedTable + "', table not found");
        }

        // A non-null result means the privilege check failed, and its reason is appended to the
        // error text.
        Privilege.NoPrivilegeOn noPrivilegeOn = PrivilegeEntryPoint.checkRights(identity, SQL.Operation.SELECT, vTable);
        if (null != noPrivilegeOn) {
            return WebUtils.generateError("User: " + identity + " is not allowed to perform a SELECT on table: " + qualifiedTable + " (" + noPrivilegeOn.getReason() + ")");
        }

        // The query runs under the caller's identity and source IP, so the preview runs as that
        // user.
        SelectTop100Info selectTop100Info = requestTop100(identity, sourceIp, vTable);
        writeJsonResponse(response, selectTop100Info);

        // On success the JSON has already been written to the response stream, so the returned
        // string is empty rather than carrying the body.
        return "";
    }

    private static SelectTop100Info requestTop100(String user, String ip, VTable vTable) throws IOException {
        // The quoted full name comes from the resolved VTable, not from the raw request text, and
        // LIMIT caps the result at 100 rows.
        String query = "SELECT * FROM " + vTable.getQuotedFullName() + " LIMIT 100";
        Master master = Master.get();
        Request request = master.createRequest(query, user, "", ip, false);
        List<Object[]> result = master.executeFetchAndCleanRequest(request);

        // The schema is read from the request after execution; each entry is a column definition
        // whose index 0 is the column name and index 1 the type.
        return buildTop100Info(request.getSchema(), result);
    }

    private static SelectTop100Info buildTop100Info(String[][] schema, List<Object[]> values) {
        // The column names keep the schema's order, so they line up with the cell positions in
        // each row array.
        List<String> columns = Arrays.stream(schema).map(columnDefinition -> columnDefinition[0]).collect(Collectors.toList());
        SelectTop100Info info = new SelectTop100Info(columns, values);
        // Rewrites BOOLEAN cells of the row arrays in place, for example a stored 1 becomes true
        // and 0 becomes false.
        HiveBooleanConverter.convert(schema, values);

        return info;
    }

    private static void writeJsonResponse(Response response, SelectTop100Info selectTop100Info) throws IOException {
        // Try-with-resources closes the generator before the output stream, so the JSON is
        // finished and flushed before the stream closes.
        try (OutputStream out = WebUtils.getOutputStream(response);
             JsonGenerator jg = WebUtils.buildJsonGenerator(out)) {

            // The body has the form {"columns":[...],"values":[[...],...]}, one inner array per
            // row.
            jg.writeStartObject();
            appendColumns(jg, selectTop100Info.getColumns());
            appendValues(jg, selectTop100Info.getValues());
            jg.writeEnd();
        }
    }

    private static void appendColumns(JsonGenerator jg, List<String> columns) {
        jg.writeStartArray("columns");
        columns.forEach(jg::write);
        jg.writeEnd();
    }

    private static void appendValues(JsonGenerator jg, List<Object[]> rows) {
        jg.writeStartArray("values");
        rows.forEach(row -> {
            jg.writeStartArray();
            // Each cell goes through JsonHelper.writeValue, which picks the JSON form for the
            // cell's Java type.
            Arrays.stream(row).forEach(value -> JsonHelper.writeValue(jg, value));
            jg.writeEnd();
        });
        jg.writeEnd();
    }

}
