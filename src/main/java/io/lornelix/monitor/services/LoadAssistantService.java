/*
 * Builds the JSON answers and SQL text behind the data-loading assistant. listSources reports
 * which storage protocols the warehouse configuration enables. listPath lists the contents of a
 * directory for one protocol. createCommand and createLoadFromJDBC read a JSON request body and
 * return LOAD DATA statements for a file path or for a JDBC source. Each public method writes into
 * a JsonGenerator over a StringWriter and returns the buffer. When a mandatory field comes back
 * null, the method stops early and returns whatever the generator holds at that point. The private
 * helpers add path prefixes, quote table names and append LIMIT/SKIP clauses.
 */
package io.lornelix.monitor.services;

import io.lornelix.Delegate;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.file.IO;
import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.monitor.WebUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;
import javax.json.stream.JsonGenerator;

import spark.Request;

/**
 * Creates the assistance for the loading of data from different sources.
 */
public class LoadAssistantService {

  /**
   * Writes one object keyed by protocol display name, in a fixed order of local, HDFS, ADL, GS and
   * S3. Any exception becomes an error string instead of propagating.
   */
  public String listSources(Request req) {

    StringWriter sw = new StringWriter();
    try (JsonGenerator builder = Json.createGenerator(sw)) {
      builder.writeStartObject();
      // Only the local protocol is reported with file capability true.
      check(builder, WarehouseConfiguration.Protocol.LOCAL, WarehouseConfiguration.getInstance().isLocalFS(), true);
      check(builder, WarehouseConfiguration.Protocol.HDFS, WarehouseConfiguration.getInstance().isHDFS(), false);
      check(builder, WarehouseConfiguration.Protocol.ADL, WarehouseConfiguration.getInstance().isAzureDataLake(), false);
      check(builder, WarehouseConfiguration.Protocol.GS, WarehouseConfiguration.getInstance().isGS(), false);
      check(builder, WarehouseConfiguration.Protocol.S3, WarehouseConfiguration.getInstance().isS3(), false);
      builder.writeEnd();
      builder.close();
      sw.flush();
      return sw.getBuffer().toString();
    } catch (Exception exc) {
      return WebUtils.generateError(exc);
    }
  }

  /**
   * Emits a nested object such as {"enable": true, "file-capability": false} under the protocol's
   * display name.
   */
  private void check(JsonGenerator builder, WarehouseConfiguration.Protocol p, boolean enable, boolean supportFile) {
    builder.writeStartObject(p.getDisplayName());
    builder.write("enable", enable);
    builder.write("file-capability", supportFile);
    builder.writeEnd();
  }

  /**
   * The source must be an exact Protocol constant name, because an unknown name makes valueOf
   * throw IllegalArgumentException, which this method does not catch.
   */
  public String listPath(Request req) throws IOException {

    StringWriter sw = new StringWriter();
    try (JsonGenerator builder = Json.createGenerator(sw)) {
      JsonObject body = WebUtils.decodeJsonBody(req.body());
      String protocol = WebUtils.extractJsonMandatory("source", body, builder);
      if (protocol == null) {
        return sw.getBuffer().toString();
      }
      WarehouseConfiguration.Protocol p = WarehouseConfiguration.Protocol.valueOf(protocol);
      String path = WebUtils.extractJsonMandatory("path", body, builder);

      if (path == null) {
        return sw.getBuffer().toString();
      }

      path = configure(path, p);

      List<IO.FileSpec> files = new ArrayList<>();
      // Files and directories are gathered into one list and later split by two filters, giving
      // {"files":[...],"directories":[...]}, each in listing order.
      IO.listFiles(path, IO.Listing.FILES_AND_DIRECTORIES, files);

      builder.writeStartObject();
      builder.writeStartArray("files");
      files.stream().filter(f -> !f.isDirectory()).forEach(f -> {
        builder.write(f.getName());
      });
      builder.writeEnd();
      builder.writeStartArray("directories");
      files.stream().filter(f -> f.isDirectory()).forEach(f -> {
        builder.write(f.getName());
      });
      builder.writeEnd();
      builder.writeEnd();
      builder.flush();
      return sw.getBuffer().toString();
    }
  }

  /**
   * Returns three statements to run in order: truncate, load and commit on the same table.
   */
  public String createLoadFromJDBC(Request req) {
    StringWriter sw = new StringWriter();
    StringBuilder sql = new StringBuilder();
    try (JsonGenerator builder = Json.createGenerator(sw)) {

      JsonObject body = WebUtils.decodeJsonBody(req.body());
      String host = WebUtils.extractJsonMandatory("host", body, builder);
      String source = WebUtils.extractJsonMandatory("source", body, builder);
      // When database is absent, "default" is passed to the JDBC URL builder.
      String databaseOrWarehouse = WebUtils.extractJson("database", body, false, "default", builder);
      String targetTable = WebUtils.extractJsonMandatory("target", body, builder);

      if (host == null || source == null || targetTable == null) {
        return sw.getBuffer().toString();
      }

      Delegate delegate = new Delegate();
      // Every body field that this method uses itself is stripped, so only the remaining fields
      // become JDBC URL parameters.
      String jdbcurl = delegate.generateJDBCURL(host, source, databaseOrWarehouse,
              extractJDBCParameters(body, "host", "database", "source", "target", "schema", "table", "limit", "skip"));

      if (delegate.hasError()) {
        WebUtils.generateError(builder, delegate.getError());
        return sw.getBuffer().toString();
      }

      // The generated JDBC URL takes the place a file path would hold, inside single quotes.
      sql.append("LOAD DATA INPATH '").append(jdbcurl).append("' INTO TABLE ");
      String tableFullName = formatTable(builder, body);
      if (tableFullName == null) {
        return sw.getBuffer().toString();
      }
      sql.append(tableFullName);
      // The select text is placed inside single quotes in QUERY '...', and its limit comes from
      // the same "limit" field that is also appended as a LIMIT clause below.
      String query = getSelect(delegate, targetTable, source, body, builder);
      sql.append(" QUERY '").append(query).append("'");

      // The order matters: LIMIT is appended before SKIP, and each is added only when positive.
      appendLimitOrSkip(sql, "limit", builder, body);
      appendLimitOrSkip(sql, "skip", builder, body);

      builder.writeStartObject();
      builder.write("truncate", "TRUNCATE TABLE " + tableFullName);
      builder.write("load", sql.toString());
      builder.write("commit", "COMMIT " + tableFullName);
      builder.writeEnd();

      builder.flush();
      return sw.getBuffer().toString();
    }
  }

  /**
   * Uses -1 as the limit when "limit" is absent and passes it to the source-specific
   * createSelectStar.
   */
  private String getSelect(Delegate delegate, String tablename, String source, JsonObject body,
                                  JsonGenerator builder) {
    JDBCDelegation delegation = delegate.getDelegatorByType(source);
    int limit = WebUtils.extractIntegerJson("limit", body, false, -1, builder);
    return delegation.createSelectStar(tablename, limit);
  }

  /**
   * Flattens the top-level scalar fields of the body into strings. Null, array and object values
   * are skipped. For example {"host":"h","ssl":true,"port":5432} with "host" removed gives
   * {ssl="true", port="5432"}.
   */
  public static Map<String, String> extractJDBCParameters(JsonObject body, String... headersToRemove) {
    Map<String, String> parameters = new HashMap<>();

    for (String key : body.keySet()) {
      JsonValue jsonValue = body.get(key);
      switch (jsonValue.getValueType()) {
        case STRING:
          parameters.put(key, body.getString(key));
          break;
        case NUMBER:
          // getInt keeps only the integer part of a JSON number, so 2.5 becomes "2".
          parameters.put(key, Integer.toString(body.getInt(key)));
          break;
        case TRUE:
        case FALSE:
          parameters.put(key, Boolean.toString(body.getBoolean(key)));
          break;
      }
    }

    for (String toRemove : headersToRemove) {
      parameters.remove(toRemove);
    }

    return parameters;
  }

  /**
   * Builds LOAD DATA INPATH '<path>' INTO TABLE `schema`.`table` FORMAT <fmt> SEPARATOR '<sep>'
   * [LIMIT n] [SKIP n]. The fields are checked in order source, path, schema, table, fileFormat,
   * separator, and the first missing one ends the method.
   */
  public String createCommand(Request req) {
    StringWriter sw = new StringWriter();
    StringBuilder sql = new StringBuilder();
    try (JsonGenerator builder = Json.createGenerator(sw)) {

      JsonObject body = WebUtils.decodeJsonBody(req.body());
      String protocol = WebUtils.extractJsonMandatory("source", body, builder);
      if (protocol == null) {
        return sw.getBuffer().toString();
      }
      WarehouseConfiguration.Protocol p = WarehouseConfiguration.Protocol.valueOf(protocol);
      String path = WebUtils.extractJsonMandatory("path", body, builder);
      if (path == null) {
        return sw.getBuffer().toString();
      }
      path = configure(path, p);
      sql.append("LOAD DATA INPATH ");
      sql.append("'").append(path).append("'");
      sql.append(" INTO TABLE ");
      String schema = WebUtils.extractJsonMandatory("schema", body, builder);
      if (schema == null) {
        return sw.getBuffer().toString();
      }
      sql.append("`").append(schema).append("`.");
      String table = WebUtils.extractJsonMandatory("table", body, builder);
      if (table == null) {
        return sw.getBuffer().toString();
      }
      sql.append("`").append(table).append("`");
      String fileFormat = WebUtils.extractJsonMandatory("fileFormat", body, builder);
      if (fileFormat == null) {
        return sw.getBuffer().toString();
      }
      String separator = WebUtils.extractJsonMandatory("separator", body, builder);
      if (separator == null) {
        return sw.getBuffer().toString();
      }
      sql.append(" FORMAT ").append(fileFormat);
      sql.append(" SEPARATOR '").append(separator);
      sql.append("'");

      appendLimitOrSkip(sql, "limit", builder, body);
      appendLimitOrSkip(sql, "skip", builder, body);

      builder.writeStartObject()
              .write("query", sql.toString())
              .writeEnd();
      builder.flush();
      return sw.getBuffer().toString();
    }
  }

  /**
   * Returns the backquoted name, for example schema "s" and table "t" give `s`.`t`. Returns null
   * as soon as either field is missing, and schema is checked first.
   */
  private String formatTable(JsonGenerator builder, JsonObject body) {
    StringBuilder tableFullName = new StringBuilder();
    String schema = WebUtils.extractJsonMandatory("schema", body, builder);
    if (schema == null) {
      return null;
    }
    tableFullName.append("`").append(schema).append("`.");
    String table = WebUtils.extractJsonMandatory("table", body, builder);
    if (table == null) {
      return null;
    }
    tableFullName.append("`").append(table).append("`");
    return tableFullName.toString();
  }

  private void appendLimitOrSkip(StringBuilder sql, String parameter, JsonGenerator builder, JsonObject body) {
    // The default of 0 means an absent field adds nothing. The null check covers the helper
    // returning null. For example, limit 100 appends " LIMIT 100", while 0 or a negative value is
    // omitted.
    Integer skipOrLimit = WebUtils.extractIntegerJson(parameter, body, false, 0, builder);
    if (skipOrLimit != null && skipOrLimit > 0) {
      sql.append(' ').append(parameter.toUpperCase()).append(' ');
      sql.append(skipOrLimit);
    }
  }

  private String configure(String path, WarehouseConfiguration.Protocol p) {
    switch (p) {
      case HDFS:
        return addPrefixIfMissing(path, "hdfs://");
      case S3:
        return addPrefixIfMissing(path, "s3a://");
      case LOCAL:
        return addPrefixIfMissing(path, "/");
      case ADL:
        return addPrefixIfMissing(path, "adl://");
      case GS:
        return addPrefixIfMissing(path, "gs://");
    }
    return path;
  }

  /**
   * Only a leading match counts, so a path that already carries the prefix is returned as is and
   * is not doubled.
   */
  private String addPrefixIfMissing(String path, String prefix) {
    if (!path.startsWith(prefix)) {
      return prefix + path;
    }
    return path;
  }
}
