/*
 * Answers JSON requests about external JDBC databases: it lists the configured supported
 * databases, lists the tables a remote source exposes, and generates table and schema creation SQL
 * for virtual tables that point at external tables. The static SUPPORTED_DB_MAP is filled once by
 * loadConfigurationAtStartup, from the classpath file supported_dbs.json or from a single hive2
 * default, and supportedDatabases reads it. Loading also registers an SQLDelegation for each new
 * JDBC prefix. Each request method decodes the body, builds a JDBC URL through a fresh Delegate,
 * and checks hasError after every Delegate step. It returns the JSON written so far, or
 * WebUtils.generateError if an exception escapes.
 */
package io.lornelix.monitor.services;

import com.google.common.base.Joiner;

import io.lornelix.Delegate;
import io.lornelix.Schema;
import io.lornelix.VTable;
import io.lornelix.jdbc.Drivers;
import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalShowTable;
import io.lornelix.jdbc.external.sql.SQLDelegation;
import io.lornelix.monitor.WebUtils;
import io.lornelix.util.JsonHelper;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Request;

public class ExternalTableService {

  private static final Logger LOGGER = LogManager.getLogger(ExternalTableService.class);


  /**
   * Keyed by SupportedDb.name, which its constructor lowercases. The concurrent map lets startup
   * loading and request threads share it.
   */
  private static final Map<String, SupportedDb> SUPPORTED_DB_MAP = new ConcurrentHashMap<>();

  static final String HOST_PARAMETER = "host";
  static final String SOURCE_PARAMETER = "source";
  static final String DATABASE_PARAMETER = "database";
  private static final String DEST_SCHEMA_PARAMETER = "destination_schema";

  public static final String SUPPORTED_DB_FILENAME = "supported_dbs.json";

  /**
   * One requested external table. The database and schema are optional, and null means absent; the
   * table name is always set.
   */
  public static class TableInput {

    private final String database;

    private final String schema;

    private final String table;

    private final boolean isDimension;

    public TableInput(JsonObject obj) {
      this.database = obj.getString("database", null);
      this.schema = obj.getString("schema", null);
      // Unlike the other keys, this one has no default, so getString throws when "table" is
      // missing and the whole input is rejected.
      this.table = obj.getString("table");

      // The dimension flag is read from the boolean key "type" and defaults to false.
      this.isDimension = obj.getBoolean("type", false);
    }

    public TableInput(String schema, String table) {
      this(null, schema, table, false);
    }

    public TableInput(String schema, String table, boolean isDimension) {
      this(null, schema, table, isDimension);
    }

    public TableInput(String database, String schema, String table, boolean isDimension) {
      this.database = database;
      this.schema = schema;
      this.table = table;
      this.isDimension = isDimension;
    }

    public boolean hasDatabase() {
      return database != null;
    }

    public boolean hasSchema() {
      return schema != null;
    }

    /**
     * Quotes each present part and joins the parts with dots. For example, database "sales", no
     * schema, table "orders" and quote '"' give "sales"."orders".
     */
    public String getJDBCTableName(char quote) {
      StringBuilder sb = new StringBuilder();
      if (hasDatabase()) {
        sb.append(quote).append(database).append(quote).append('.');
      }

      if (hasSchema()) {
        sb.append(quote).append(schema).append(quote).append('.');
      }

      sb.append(quote).append(table).append(quote);

      return sb.toString();
    }

    public String getDatabase() {
      return database;
    }

    public String getSchema() {
      return schema;
    }

    public String getTable() {
      return table;
    }

    public boolean isDimension() {
      return isDimension;
    }
  }

  /**
   * One database kind the service can connect to. The name and scheme are stored lowercased, and
   * the scheme becomes the JDBC URL prefix.
   */
  public static class SupportedDb {

    private final String name;

    private final String scheme;

    private final boolean onlyPhysical;

    private final boolean enable;

    private final String defaultParameters;

    /**
     * Name-only form: the scheme equals the name, all table kinds are allowed, the entry is
     * enabled, and there are no default parameters.
     */
    public SupportedDb(String name) {
      this(name, name, false, true, "");
    }

    public SupportedDb(String name, String scheme, boolean onlyPhysical, boolean enable, String defaultParameters) {
      this.name = name.toLowerCase();
      this.scheme = scheme.toLowerCase();
      this.onlyPhysical = onlyPhysical;
      this.enable = enable;
      this.defaultParameters = defaultParameters;
    }

    /**
     * For example, scheme "hive2" gives "jdbc:hive2". loadConfiguration uses this string as the
     * delegation key.
     */
    public String jdbc() {
      return "jdbc:" + scheme;
    }
  }

  /**
   * Catches Throwable so a bad configuration is only logged and never stops startup. Entries
   * registered before the failure stay in the map.
   */
  public static void loadConfigurationAtStartup() {
    try {
      loadConfiguration();
    } catch (Throwable t) {
      LOGGER.error("Unable to load supported database configuration.", t);
    }
  }

  /**
   * Writes one object per registered database into a JSON array, in the map's unspecified
   * iteration order.
   */
  public String supportedDatabases() {
    StringWriter sw = new StringWriter();
    try (JsonGenerator builder = Json.createGenerator(sw)){

      builder.writeStartArray();

      for (SupportedDb supportedDb: SUPPORTED_DB_MAP.values()) {
        builder.writeStartObject();
        builder.write("name", supportedDb.name);
        builder.write("enable", supportedDb.enable);
        builder.write("scheme", supportedDb.scheme);
        builder.write("only_physical_table", supportedDb.onlyPhysical);
        builder.write("jdbc_parameters", supportedDb.defaultParameters);
        builder.writeEnd();
      }

      builder.writeEnd();

      // Closing the generator completes the JSON in the StringWriter before its buffer is read.
      builder.close();
      sw.flush();
      return sw.getBuffer().toString();
    } catch (Exception exc) {
      return WebUtils.generateError(exc);
    }
  }

  /**
   * Reads host, source, database (default "default"), destination_schema, external (default true)
   * and tables from the body. Returns a "tables" array with the creation SQL for each input and a
   * "schemas" array with the SQL for the distinct schemas they need.
   */
  public String generateCreateTable(Request request) {

    StringWriter sw = new StringWriter();

    try (JsonGenerator builder = Json.createGenerator(sw)){

      JsonObject body = WebUtils.decodeJsonBody(request.body());

      String host = WebUtils.extractJsonMandatory(HOST_PARAMETER, body, builder);
      String source = WebUtils.extractJsonMandatory(SOURCE_PARAMETER, body, builder);
      String database = WebUtils.extractJson(DATABASE_PARAMETER, body, false, "default", builder);
      String destSchema = WebUtils.extractJson(DEST_SCHEMA_PARAMETER, body, false, null, builder);

      boolean isExternalTable = WebUtils.extractBooleanJson(
          "external", body, false, true, builder
      );

      List<TableInput> tables = WebUtils.extractTableInput("tables", body, builder);

      // Blank values are checked only after every extraction has run.
      if( StringUtils.isBlank(host) || StringUtils.isBlank(source)) {
        WebUtils.generateError(builder, "Parameter host and/or source are empty.");
        return sw.getBuffer().toString();
      }

      if (tables == null || tables.isEmpty()) {
        WebUtils.generateError(builder, "There is no tables specified to create.");
        return sw.getBuffer().toString();
      }


      Delegate delegate = new Delegate();

      // extractJDBCParameters is given the names of the body keys this method reads itself.
      String jdbcurl = delegate.generateJDBCURL(
          host,
          source,
          database,
          LoadAssistantService.extractJDBCParameters(body, HOST_PARAMETER, SOURCE_PARAMETER, "tables", "external", DATABASE_PARAMETER, DEST_SCHEMA_PARAMETER)
      );

      if (delegate.hasError()) {
        WebUtils.generateError(builder, delegate.getError());
        return sw.getBuffer().toString();
      }

      // The source's dialect provides the quote character used in the JDBC table names below.
      Dialect dialect = delegate.getDelegatorByType(source).getDialect();

      Set<String> schemas = new HashSet<>();
      builder.writeStartObject();
        builder.writeStartArray("tables");

        for (int i = 0; i < tables.size(); i++) {
          TableInput input = tables.get(i);

          // External tables are never flagged as dimensions; only non-external inputs keep their
          // own flag.
          boolean isDimension = isExternalTable ? false : input.isDimension;

          String schema = input.schema;
          String tableFullName = input.getJDBCTableName(dialect.getQuoteToUse());
          // Only the local table name goes through filterColumnName; the JDBC name keeps the
          // original spelling.
          String tablename = Delegate.filterColumnName(input.table);

          // Schema precedence: destination_schema wins. Otherwise a database gives
          // "database_schema", or just the database when there is no schema. With neither, the
          // schema is "default"; with only a schema, it is kept. For example, database "sales"
          // with schema "public" gives "sales_public".
          if (StringUtils.isNotBlank(destSchema)) {
            schema = destSchema;
          } else if (input.hasDatabase()) {
            schema = input.hasSchema() ? input.database + "_" + input.schema : input.database;
          } else if (!input.hasSchema()) {
            schema = "default";
          }

          // The set collapses duplicate schemas so each is created once.
          schemas.add(schema);

          // The VTable is built with both flags set so that getSource(false) renders its creation
          // statement.
          VTable vTable = new VTable(tablename, new Schema(schema));
          vTable.setJdbcTableName(tableFullName);
          vTable.setJdbcUri(jdbcurl);
          vTable.setFlag(VTable.Flag.EXTERNAL, isExternalTable);
          vTable.setFlag(VTable.Flag.DIMENSION, isDimension);

          builder.writeStartObject();
            builder.write("table_full_name", tableFullName);
            builder.write("schema", schema);
            builder.write("table", tablename);
            builder.write("sql",  vTable.getSource(false));
          builder.writeEnd();
        }

      builder.writeEnd();

      builder.writeStartArray("schemas");
      schemas.removeIf(candidate -> "default".equalsIgnoreCase(candidate)); // We don't need to create default
      Set<String> schemasToCreate = new HashSet<>(schemas);
      for (String schema : schemasToCreate) {
        builder.writeStartObject();

        builder.write("schema", schema);
        // A semicolon is appended to the schema's source SQL.
        builder.write("sql", new Schema(schema).getSource() + ";");

        builder.writeEnd();
      }

      builder.writeEnd();

      builder.writeEnd();

      builder.close();
      sw.flush();
      return sw.getBuffer().toString();
    } catch (Exception exc) {
      return WebUtils.generateError(exc);
    }
  }

  /**
   * Lists the tables of a remote source as sorted JSON. The user is passed on to
   * Delegate.showTables.
   */
  public String showTables(Request request, final String user) {

    StringWriter sw = new StringWriter();

    try (JsonGenerator builder = Json.createGenerator(sw)){
      JsonObject body = WebUtils.decodeJsonBody(request.body());

      String host = WebUtils.extractJsonMandatory(HOST_PARAMETER, body, builder);
      String source = WebUtils.extractJsonMandatory(SOURCE_PARAMETER, body, builder);
      String database = WebUtils.extractJson(DATABASE_PARAMETER, body, false, "default", builder);

      if( StringUtils.isBlank(host) || StringUtils.isBlank(source)) {
        WebUtils.generateError(builder, "Parameter host and/or source are empty.");
        return sw.getBuffer().toString();
      }

      Delegate delegate = new Delegate();

      // The delegation is resolved before the URL is built because its dialect decides the
      // database fallback below.
      JDBCDelegation delegatorByType = delegate.getDelegatorByType(source);
      if (delegate.hasError()) {
        WebUtils.generateError(builder, delegate.getError());
        return sw.getBuffer().toString();
      }

      // An empty database falls back to "default" only when the dialect does not show databases.
      if (StringUtils.isEmpty(database) && !delegatorByType.getDialect().shouldShowDatabases()) {
        database = "default";
      }

      String jdbcurl = delegate.generateJDBCURL(
          host,
          source,
          database,
          LoadAssistantService.extractJDBCParameters(body, HOST_PARAMETER, SOURCE_PARAMETER, DATABASE_PARAMETER, DEST_SCHEMA_PARAMETER)
      );

      if (delegate.hasError()) {
        WebUtils.generateError(builder, delegate.getError());
        return sw.getBuffer().toString();
      }

      List<ExternalShowTable> tables = delegate.showTables(jdbcurl, source, database, user);

      if (delegate.hasError()) {
        WebUtils.generateError(builder, delegate.getError());
        return sw.getBuffer().toString();
      }

      // Sorted by ExternalShowTable's natural ordering.
      Collections.sort(tables);

      builder.writeStartObject();

      // Each row gets a "database" field only when the delegation supports databases, and
      // "has_database" tells the client which case applies.
      boolean supportDatabase = delegatorByType.hasDatabaseSupport();

      builder.write("has_database", supportDatabase);

      builder.writeStartArray("tables");

      for (ExternalShowTable externalShowTable : tables) {
        builder.writeStartObject();

          if (supportDatabase) {
            builder.write("database", externalShowTable.getDatabase());
          }
          builder.write("schema", externalShowTable.getSchema());
          builder.write("table", externalShowTable.getTable());
          builder.write("is_view", externalShowTable.isView());

        builder.writeEnd();
      }

      builder.writeEnd();

      builder.writeEnd();

      builder.close();
      sw.flush();
      return sw.getBuffer().toString();
    } catch (Exception exc) {
      return WebUtils.generateError(exc);
    }
  }

  /**
   * Used only when supported_dbs.json is absent.
   */
  private static void loadDefaultConfiguration() {
    // We have at least hive support
    SUPPORTED_DB_MAP.put("hive2", new SupportedDb("hive2"));
  }

  /**
   * Each entry of "supported_dbs" needs name, only_physical_table and driver. jdbc_parameters
   * defaults to "" and scheme defaults to the name. A file that is present replaces the hive2
   * default rather than adding to it.
   */
  private static void loadConfiguration() {
    InputStream document = ExternalTableService.class.getClassLoader().getResourceAsStream(SUPPORTED_DB_FILENAME);

    if (document == null) {
      loadDefaultConfiguration();
      LOGGER.warn("No " + SUPPORTED_DB_FILENAME + " found. Keep support for databases : " + SUPPORTED_DB_MAP.keySet());
      return;
    }

    JsonObject jobj;
    try (JsonReader jsonReader = JsonHelper.createReader(document)) {
      jobj = jsonReader.readObject();
    }

    Set<String> notSupportedDbs = new HashSet<>();

    for (JsonValue v : jobj.getJsonArray("supported_dbs")) {
      JsonObject opt = v.asJsonObject();
      try {
        String name = opt.getString("name");
        boolean onlyPhysicalTable = opt.getBoolean("only_physical_table");
        String driverClass = opt.getString("driver");
        String parameters = opt.getString("jdbc_parameters", "");
        String jdbcUrlScheme = opt.getString("scheme", name);
        boolean enableDriver = true;


        // An entry with an empty driver is left out of the map entirely and only reported in the
        // warning.
        if (StringUtils.isEmpty(driverClass)) {
          notSupportedDbs.add(name);
          continue;
        }

        // Try to load if it fails, we don't enable it but it
        // will be visible so the user know that his db is not supported.
        if (!Delegate.loadDriver(driverClass, false)) {
          // An entry whose driver class cannot be loaded is still listed, but disabled.
          notSupportedDbs.add(name);
          enableDriver = false;
        }

        SupportedDb supportedDb = new SupportedDb(name, jdbcUrlScheme, onlyPhysicalTable, enableDriver, parameters);

        // For lornelix, we use SQL Delegation
        String jdbc = supportedDb.jdbc();
        // A delegation is registered once per JDBC prefix, even when the driver failed to load.
        if (!Delegate.hasDelegation(jdbc)) {
          Drivers driver = Drivers.find(jdbc);

          // Register the connector to lornelix, connector + driver are coupled
          Delegate.addDelegation(jdbc, new SQLDelegation(driver));
        }

        SUPPORTED_DB_MAP.put(supportedDb.name, supportedDb);
      } catch (Exception exc) {
        // A malformed entry, such as one missing only_physical_table, is logged and skipped, and
        // the other entries still load.
        LOGGER.error("Error while parsing a supported database definition : " + v.toString(), exc);
      }
    }

    // The warning lists names with an empty driver together with those whose driver failed to
    // load.
    if (!notSupportedDbs.isEmpty()) {
      LOGGER.warn("Some databases can't be loaded from " + SUPPORTED_DB_FILENAME + " because the driver doesn't exist : "
          + Joiner.on(',').join(notSupportedDbs));
    }
  }

}
