package io.lornelix.monitor.services;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.SmartOptimizer;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.admin.AbstractAnalyser;
import io.lornelix.admin.AbstractReq;
import io.lornelix.admin.AnalyserFactory;
import io.lornelix.admin.AnalyserParameters;
import io.lornelix.memory.TableMemory;
import io.lornelix.monitor.WebUtils;
import io.lornelix.server.Cluster;
import io.lornelix.server.Master;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import spark.Request;

public class IndexesService
{
  /** Logger. */
  private static final Logger LOGGER = Logger.getLogger(IndexesService.class);


  /**
   * Creates an index on a table.
   * Json keys in the request body:
   * <ul>
   *   <li>schema: optional, database schema, default value: 'default'</li>
   *   <li>table: mandatory, table name</li>
   *   <li>index: mandatory, fields name separated by a comma</li>
   *   <li>joins: optional, join proposal</li>
   *   <li>main: optional, true to create a main index, default value false</li>
   * </ul>
   * @param request Json request.
   * @param user User needing access.
   * @param ip User 's ip for loggins
   * @param securityOn True when security checks are enabled.
   * @return Status of request.
   */
  public Object createIndex(Request request, String user, String ip, boolean securityOn)
  {
    // check access
    if (WebUtils.isLimitedUser(user))
      return WebUtils.generateError(user + " can't create indexes");


    // A null user is replaced only after the limited-user check, so that check sees the raw value
    // while IndexHelper and createRequest always get a non-null string.
    if (null == user)
      user = "";

    StringWriter sw = new StringWriter();
    try (JsonGenerator builder = Json.createGenerator(sw))
    {
      // get master
      Master master = Master.get();

      // decode json
      JsonObject body = WebUtils.decodeJsonBody(request.body());

      // index
      String index = WebUtils.extractJsonMandatory("index", body, builder);
      // A null result means the helper has already reported the missing key through builder, so
      // the text gathered in sw is the response.
      if (index == null)
        return sw.getBuffer().toString();

      // joins
      String joins = WebUtils.extractJson("joins", body, false, "", builder);

      // schema
      String schema = WebUtils.extractJson("schema", body, false, "default", builder);

      // table
      String table = WebUtils.extractJsonMandatory("table", body, builder);
      if (table == null)
        return sw.getBuffer().toString();

      // main
      Boolean main = WebUtils.extractBooleanJson("main", body, false, false, builder);

      // A single create or drop uses a helper built without a table. The optimize path passes its
      // table instead.
      IndexHelper indexHelper = new IndexHelper(null, user, ip, securityOn);
      String sql = indexHelper.createIndex(schema, table, index, joins, main);

      // The last argument is the negation of securityOn, so it is true only when security checks
      // are turned off for this service.
      io.lornelix.server.Request requ = master.createRequest(sql, user, "", ip, !securityOn);
      Master.get().executeAndCleanRequest(requ);

      String errMess = requ.getErrorMessage();
      // A null or an empty error message both count as success.
      if (errMess != null && !errMess.isEmpty())
        WebUtils.generateError(builder, errMess);
      else
        WebUtils.generateSuccess(builder);

      return sw.getBuffer().toString();
    }
    catch (Exception ex)
    {
      // Any exception, including a body that cannot be decoded, is turned into an error response,
      // and the partial builder output is dropped.
      return WebUtils.generateError(ex);
    }
  }


  /**
   * Drops an index on a table.
   * @param request Json request.
   * @param user User needing access.
   * @param ip User 's ip for loggins
   * @param securityOn True when security checks are enabled.
   * @return Status of request.
   */
  public Object dropIndex(Request request, String user, String ip, boolean securityOn)
  {
    // check access
    if (WebUtils.isLimitedUser(user))
      return WebUtils.generateError(user + " can't drop indexes");

    if (null == user)
      user = "";

    StringWriter sw = new StringWriter();
    try (JsonGenerator builder = Json.createGenerator(sw))
    {
      // get master
      Master master = Master.get();

      // index to drop
      String index = WebUtils.decodeString("index", request, builder);
      if (index == null)
        return sw.getBuffer().toString();

      // schema
      String schema = WebUtils.decodeOptionalString("schema", request, builder, "default");

      // table
      String table = WebUtils.decodeString("table", request, builder);
      if (table == null)
        return sw.getBuffer().toString();

      IndexHelper indexHelper = new IndexHelper(null, user, ip, securityOn);
      String sql = indexHelper.dropIndex(schema, table, index);

      io.lornelix.server.Request requ = master.createRequest(sql, user, "", ip, !securityOn);
      Master.get().executeAndCleanRequest(requ);

      String errMess = requ.getErrorMessage();
      if (errMess != null && !errMess.isEmpty())
        WebUtils.generateError(builder, errMess);
      else
        WebUtils.generateSuccess(builder);

      return sw.getBuffer().toString();
    }
    catch (Exception ex)
    {
      return WebUtils.generateError(ex);
    }
  }


  /**
   * Gets indexes.
   * Example:
   * <pre><code>{
    "schemas": [
      {
        "schema": "default",
        "tables": [
          {
            "name": "country",
            "indexes": [
              {
                "name": "main",
                "count": 21,
                "size": 668,
                "main": true
              }
            ]
          },
          {
            "name": "department",
            "indexes": [
              {
                "name": "main",
                "count": 7285,
                "size": 206556,
                "main": true
              },
              {
                "name": "region",
                "count": 7285,
                "size": 65224,
                "main": false
              }
            ]
          },
         ...
 * </code></pre>
   */
  public String getIndexes(String user)
  {
    // check cluster is initializing
    if (Cluster.getInstance().getStatus().isRestarting())
      return WebUtils.generateError("Cluster is initializing, please wait a moment...");

    StringWriter sw = new StringWriter();
    try (final JsonGenerator builder = Json.createGenerator(sw))
    {
      // root
      builder.writeStartObject().writeStartArray("schemas");

      for (Schema schema : Schemas.getAll())
      {
        builder.writeStartObject();
        builder.write("schema", schema.getName());

        // tables
        builder.writeStartArray("tables");

        // An empty or null user lists every table with no permission filter. Otherwise only the
        // tables this user may see under SHOW_MEMORY are listed.
        Collection<VTable> vtables = StringUtils.isEmpty(user) ? schema.getAllVTables()
                                                               : schema.getAllowedVTables(user,
                                                                                          SQL.Operation.SHOW_MEMORY);
        for (VTable vtable : vtables)
        {
          // Dummy tables are left out of the listing.
          if (vtable.isDummy())
            continue;

          TableMemory memory = vtable.getMemory();

          builder.writeStartObject();
          builder.write("name", vtable.getName());
          builder.write("dico", vtable.getDicoMemorySize());

          // indexes
          builder.writeStartArray("indexes");

          for (Table index : vtable.tables)
          {
            builder.writeStartObject();
            builder.write("name", index.name);

            // An index with no recorded count or size is written as 0, so every index entry always
            // carries both keys.
            Long number = memory.getCountByIndex().get(index.name);
            builder.write("count", number != null ? number.longValue() : 0L);

            number = memory.getMemoryByIndex().get(index.name);
            builder.write("size", number != null ? number.longValue() : 0L);

            // An index counts as main only when it is in the table's main set.
            builder.write("main", vtable.getMains().contains(index));

            builder.writeEnd();
          }

          // This closes the indexes array first and then the table object.
          builder.writeEnd();

          builder.writeEnd();
        }

        // This closes the tables array first and then the schema object.
        builder.writeEnd();
        builder.writeEnd();
      }

      // This closes the schemas array first and then the root object.
      builder.writeEnd();
      builder.writeEnd();
      // The generator is closed before the buffer is read, so all written JSON has reached sw.
      builder.close();
      sw.flush();
      return sw.getBuffer().toString();
    }
    catch (Exception exc)
    {
      return WebUtils.generateError(exc);
    }
  }


  /**
   * Defines the optimizer for a table.
   * Json request keys:
   * <ul>
   *   <li>optimizer: name of the optimizer to use</li>
   * </ul>
   * @param request Json request.
   * @param tableName Table name.
   * @return Status of the request.
   */
  public String defineOptimizer(Request request, String tableName)
  {
    // get schema
    Schemas.SchemaTable schemaTable = Schemas.getTableFromName(tableName);
    Schema schema = Schemas.get(schemaTable.getSchema());
    // The schema is checked first, so an unknown schema gets its own message instead of the table
    // one.
    if (schema == null)
      return WebUtils.generateError("Schema %s does not exist.", schemaTable.getSchema());

    // get table
    VTable table = Schemas.getVTable(schemaTable);
    if (table == null)
      return WebUtils.generateError("Table %s does not exist.", tableName);

    StringWriter sw = new StringWriter();
    try (final JsonGenerator builder = Json.createGenerator(sw))
    {
      // decode json
      JsonObject body = WebUtils.decodeJsonBody(request.body());

      // get type
      String optimizerName = WebUtils.extractJsonMandatory("optimizer", body, builder);
      if (optimizerName == null)
        return sw.getBuffer().toString();

      // The name is checked before it is stored, so an unknown optimizer never reaches the table
      // or its metadata.
      if (!SmartOptimizer.isValidOptimizer(optimizerName))
      {
        WebUtils.generateError(builder, "Unknown optimizer " + optimizerName);
        return sw.getBuffer().toString();
      }

      // optimizer
      table.setSmartOptimizer(optimizerName);

      // save metadata
      try
      {
        // The optimizer set above stays on the table in memory even when this save fails.
        table.saveMetadata(false);
      }
      catch (IOException ex)
      {
        LOGGER.error("Unable to save table metadata.", ex);
        WebUtils.generateError(builder, "Unable to save table metadata.");
        return sw.getBuffer().toString();
      }

      // generate result
      WebUtils.generateSuccess(builder);
      sw.flush();
      return sw.getBuffer().toString();
    }
    catch (Exception ex)
    {
      return WebUtils.generateError(ex);
    }
  }


  /**
   * Gets the list of available optimizers.
   * @param user User needing access.
   * @param tableName Table name, may be null.
   * @return List of optimizers and, for a table, the current selection.
   */
  public String getOptimizeList(String user, String tableName)
  {
    // get table
    VTable table = null;
    if (tableName != null)
    {
      // get schema
      Schemas.SchemaTable schemaTable = Schemas.getTableFromName(tableName);
      Schema schema = Schemas.get(schemaTable.getSchema());
      if (schema == null)
        return WebUtils.generateError("Schema %s does not exist.", schemaTable.getSchema());

      table = Schemas.getVTable(schemaTable);
      if (table == null)
        return WebUtils.generateError("Table %s does not exist.", tableName);
    }

    StringWriter sw = new StringWriter();
    try (final JsonGenerator builder = Json.createGenerator(sw))
    {
      // root
      builder.writeStartObject().writeStartArray("optimizers");

      // For a table, the default and none optimizers come first, followed by the limited one when
      // the table is limited.
      if (table != null)
      {
        // default values for a table
        builder.write(SmartOptimizer.getDefaultOptimizer());
        builder.write(SmartOptimizer.getNoneOptimizer());

        if (table.isLimited())
          builder.write(SmartOptimizer.getLimitedOptimizer());
      }

      // optimizers
      for (String optimizer : SmartOptimizer.getOptimizers())
      {
        // The limited optimizer is skipped here, so it is listed only for a table for which
        // isLimited() is true.
        if (optimizer.equals(SmartOptimizer.getLimitedOptimizer()))
          continue;
        builder.write(optimizer);
      }

      builder.writeEnd();

      // The current selection is written after the array is closed, and only when a table was
      // given.
      if (table != null)
      {
        // get currently selectec optimizer
        builder.write("selection", table.getSmartOptimizer());
      }

      // end of root
      builder.writeEnd();

      builder.close();
      sw.flush();
      return sw.getBuffer().toString();

    }
    catch (Exception exc)
    {
      return WebUtils.generateError(exc);
    }
  }


  /**
   * Runs the specified optimizer over a table.
   * Request keys:
   * <ul>
   *   <li>optimizer: name of the optimizer to use</li>
   *   <li>table: table name</li>
   * </ul>
   * @param request Request.
   * @param user User needing access.
   * @param ip User 's ip for loggins
   * @param securityOn True when security checks are enabled.
   * @return Status of the request.
   */
  public Object optimize(Request request, String user, String ip, boolean securityOn)
  {
    // check access
    if (WebUtils.isLimitedUser(user))
      return WebUtils.generateError(user + " can't create indexes");

    if (null == user)
      user = "";

    StringWriter sw = new StringWriter();
    try (JsonGenerator builder = Json.createGenerator(sw))
    {
      // get type
      String optim = WebUtils.decodeString("optimizer", request, builder);
      String tableName = WebUtils.decodeString("table", request, builder);
      // Both keys are decoded before the null test, so a report is produced for each missing key,
      // not only the first.
      if (optim == null || tableName == null)
        return sw.getBuffer().toString();

      Schemas.SchemaTable schemaTable = Schemas.getTableFromName(tableName);
      String schema = schemaTable.getSchema();
      String table = schemaTable.getTable();

      VTable vtable = Schemas.getVTable(schema, table);


      // get parameter
      AnalyserParameters parameter = SmartOptimizer.getOptimizer(optim);
      if (parameter == null)
      {
        WebUtils.generateError(builder, "Parameters '" + optim + "' is not a valid optimization option.");
        return sw.getBuffer().toString();
      }
      // The user and host are set before the analysis runs, so the analysis runs on their behalf.
      parameter.setUser(user);
      parameter.setHost(ip);

      // get analysis
      AbstractAnalyser analysis = AnalyserFactory.analyse(vtable.getFullName(), parameter);

      // proposed requests
      IndexHelper indexHelper = new IndexHelper(vtable, user, ip, securityOn);
      List<AbstractReq> proposals = analysis.getProposals();
      for (AbstractReq proposal : proposals)
      {
        // skip existing indexes
        if (proposal.getIndexName() != null)
          continue;

        List<String> fields = proposal.getFieldsProposal();
        List<String> joins = proposal.getJoinsProposal();
        // Creations use the schema and table taken from each proposal, while the drops below use
        // the schema and table named in the request.
        indexHelper.addCreate(proposal.getVTable().getSchema().getName(), proposal.getVTable().getName(), fields, joins);
      }

      // proposed drops
      if (parameter.getAutomatic() == AnalyserParameters.AutomaticHandling.CREATE_DELETE)
      {
        for (Table index : analysis.getIndexToDrop())
        {
          // Main indexes are never dropped, even when the analysis proposes them.
          if (index.isMain())
            continue;
          indexHelper.addDrop(schema, table, index.getName());
        }
      }

      // execute
      boolean success = BulkIndexesService.executeRunIndexes(indexHelper, builder);
      // The request counts are appended only on success. Otherwise the response holds only what
      // executeRunIndexes wrote, if anything.
      if (success)
      {
        // This produces {"requests":[{"create":n},{"drop":m}]}. For example, 2 creations and 1
        // drop give {"requests":[{"create":2},{"drop":1}]}.
        builder.writeStartObject();
        builder.writeStartArray("requests");

        writeStatus(builder, "create", indexHelper.getCreateCount());
        writeStatus(builder, "drop", indexHelper.getDropCount());

        builder.writeEnd();
        builder.writeEnd();
      }

      builder.close();
      sw.flush();
      return sw.getBuffer().toString();
    }
    catch (Exception exc)
    {
      return WebUtils.generateError(exc);
    }
  }


  /**
   * Writes one object holding a single key, for example {"create":3}.
   */
  private void writeStatus(JsonGenerator builder, String what, int count)
  {
    builder.writeStartObject();
    builder.write(what, count);
    builder.writeEnd();
  }



}
