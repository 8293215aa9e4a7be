/*
 * Builds small JSON documents for the monitoring web interface: product version, schema and table
 * listings filtered by the caller's rights, a table's columns, query-history dates, this host's
 * master role, UI role grants and per-table operation rights, plus a trigger to reload dynamic
 * configuration. Each method writes into its own StringWriter through a javax.json generator and
 * returns the text, so the class keeps no state between calls. Most methods catch any exception
 * and return WebUtils.generateError output instead, so callers get a JSON string in both cases.
 */
package io.lornelix.monitor.services;

import io.lornelix.AbstractTable;
import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.admin.privilege.Privilege;
import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.admin.privilege.PrivilegeNames;
import io.lornelix.conf.ConfWebOptions;
import io.lornelix.conf.ConfigurationService;
import io.lornelix.monitor.Web;
import io.lornelix.monitor.WebRoutePrivilege;
import io.lornelix.monitor.WebUtils;
import io.lornelix.server.Cluster;
import io.lornelix.server.events.QueryList;
import io.lornelix.tree.SQL;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.stream.JsonGenerator;

public class MetadataService {

  /**
   * Returns an object with a single "version" key holding the product version read from the
   * cluster.
   */
  public String getVersion()  {
    StringWriter sw = new StringWriter();
    try (JsonGenerator builder = Json.createGenerator(sw)) {
      String version = Cluster.readProductVersion();
      builder.writeStartObject().write("version", version).writeEnd();
      // The generator is closed here, before the buffer is read, so that the closing brace is
      // flushed into the StringWriter; the try-with-resources close that follows is then a second
      // close.
      builder.close();
      sw.flush();
      return sw.getBuffer().toString();
    } catch (Exception exc) {
      return WebUtils.generateError(exc);
    }
  }


  /**
   * Returns an array of {name, tables} objects, one per schema the user may SHOW.
   */
  public String getSchemas(String user) {
    // When overrideUser is null, the SHOW check below is skipped and every schema is listed; table
    // filtering is still left to WebUtils.doShow.
    String overrideUser = WebUtils.overrideEmptyUserWhenWebAuthDisable(user);

    List<Schema> schemas = Schemas.getAll();
    StringWriter sw = new StringWriter();
    try (JsonGenerator builder = Json.createGenerator(sw)) {

      builder.writeStartArray();
      for (Schema schema : schemas) {
        // A non-null result from checkRights means the right is missing, so the schema is left out
        // entirely.
        if(overrideUser !=null && PrivilegeEntryPoint.checkRights(overrideUser, SQL.Operation.SHOW, schema, null)!=null){
          continue;
        }
        builder.writeStartObject().write("name", schema.getName())
            .writeStartArray("tables");
        // Views are excluded and tables are sorted by name; the schemas themselves keep the order
        // returned by Schemas.getAll.
        List<VTable> tables = schema.getAllVTables().stream()
            .filter(v -> !v.isView() && WebUtils.doShow(v, overrideUser))
            .sorted(Comparator.comparing(AbstractTable::getName)).collect(Collectors.toList());
        for (VTable table : tables) {
          builder.writeStartObject();
          builder.write("name", table.getName());
          builder.write("type", table.getTableType().toString());
          builder.writeEnd();
          // A table with an alias gets a second entry right after its own, typed ALIAS, so one
          // table can appear twice in the list.
          if(table.getAliasName() != null) {
            builder.writeStartObject();
            builder.write("name", table.getAliasName());
            builder.write("type", VTable.Type.ALIAS.toString());
            builder.writeEnd();
          }
        }
        // The first writeEnd closes the "tables" array and the second closes the schema object.
        builder.writeEnd().writeEnd();
      }
      builder.writeEnd();
      builder.close();
      sw.flush();
      return sw.getBuffer().toString();
    } catch (Exception exc) {
      return WebUtils.generateError(exc);
    }
  }

  /**
   * Returns {"columns": [...]} with the table's fields sorted by name, or an error object when the
   * name does not resolve to a table.
   */
  public String getColumns(String table) {
    StringWriter sw = new StringWriter();
    VTable vtable = Schemas.getVTable(Schemas.getTableFromName(table));
    try (JsonGenerator builder = Json.createGenerator(sw)) {
      if (vtable == null) {
        // The error is written into the same generator, so an unknown table still yields a
        // well-formed JSON object rather than an exception.
        WebUtils.generateError(builder, "This table does not exist");
      } else {
        builder.writeStartObject().writeStartArray("columns");
        Arrays.stream(vtable.fields)
            .sorted(Comparator.comparing(field -> field.name))
            .forEach(field -> WebUtils.writeColumn(field, builder));
        builder.writeEnd().writeEnd();
      }
      builder.close();
      sw.flush();
      return sw.getBuffer().toString();
    } catch (Exception exc) {
      return WebUtils.generateError(exc);
    }
  }

  /**
   * Lists the dates known to the current query list; "selection" is always written as "last".
   */
  public String getDates() {
    // While the cluster is restarting, no JSON is generated and an error message is returned
    // instead.
    if (Cluster.getInstance().getStatus().isRestarting()) {
      return WebUtils.generateError("Cluster is initializing, please wait a moment...");
    }
    StringWriter sw = new StringWriter();
    try (JsonGenerator builder = Json.createGenerator(sw)) {
      builder.writeStartObject().writeStartArray("dates");
      for (String date : QueryList.getCurrent().getDates()) {
        builder.write(date);
      }
      builder.writeEnd().write("selection", "last").writeEnd();
      builder.close();
      sw.flush();
      return sw.getBuffer().toString();
    } catch (Exception exc) {
      return WebUtils.generateError(exc);
    }
  }

  /**
   * Reports whether this host is the primary and whether it is the secondary master; unlike the
   * other methods, exceptions are not converted to error JSON here.
   */
  public String isPrimaryMaster(){
    final StringWriter sw = new StringWriter();
    try (final JsonGenerator builder = Json.createGenerator(sw)) {
      builder.writeStartObject();
      builder.write("primary", Cluster.getInstance().getHost().isPrimaryMaster());
      builder.write("secondary", Cluster.getInstance().getHost().isSecondaryMaster());
      builder.writeEnd();
      builder.close();
      sw.flush();
      return sw.toString();
    }
  }

  /**
   * Returns one {role, hasRole} entry for every WebRoutePrivilege value, in enum order.
   */
  public Object getMonitorPrivileges(String user) {
    StringWriter sw = new StringWriter();
    final boolean checkRights = ConfWebOptions.UI_RIGHTS.getBoolean();
    try (JsonGenerator builder   = Json.createGenerator(sw)){
      builder.writeStartObject().writeStartArray("roles");
      Arrays.stream(WebRoutePrivilege.values())
              .forEach(role -> {
                // When the UI rights option is off, every role is reported as granted; otherwise
                // each enum name is looked up as a privilege name and checked for the user.
                final boolean hasRole = !checkRights
                        || PrivilegeEntryPoint
                        .isGranted(user, PrivilegeNames.getByName(role.name()));
                builder.writeStartObject();
                builder.write("role", role.name());
                builder.write("hasRole", hasRole);
                builder.writeEnd();
              });
      builder.writeEnd().writeEnd();
      builder.close();
      sw.flush();
      return sw.getBuffer().toString();
    } catch (Exception exc) {
      return WebUtils.generateError(exc);
    }
  }

  /**
   * Synchronized so that reloads requested at the same moment run one after another; an empty JSON
   * object signals success.
   */
  public synchronized Object reloadConfiguration() {
    try {
      ConfigurationService.reloadDynamicOptionsAndBroadcast();
    } catch (Exception exc) {
      return WebUtils.generateError(exc);
    }
    return "{}";
  }

  /**
   * Returns one boolean per Web.Right, keyed by its SQL operation name, telling whether the user
   * holds that operation on the table.
   */
  public Object getTablePrivileges(String table, String user) {
    StringWriter sw = new StringWriter();
    VTable vTable = Schemas.getVTable(Schemas.getTableFromName(table));
    if(vTable == null) return WebUtils.generateError("Table %s does not exist.", table);
    Privilege.NoPrivilegeOn noacces = PrivilegeEntryPoint
            .checkRights(user, SQL.Operation.SELECT, vTable);
    // Without SELECT on the table the caller gets an error instead of the rights map, even for the
    // other operations.
    if(noacces != null) return WebUtils.generateError("You do not have enough rights on table %s.", table);
    try (JsonGenerator builder = Json.createGenerator(sw)){
      builder.writeStartObject();
      for(Web.Right right : Web.Right.values()) {
        SQL.Operation operation = right.getSQLOperation();
        Privilege.NoPrivilegeOn no = PrivilegeEntryPoint
                .checkRights(user, operation, vTable);
        // A null result from checkRights means no missing privilege, so the value is true when the
        // operation is allowed.
        builder.write(operation.name(), no == null);
      }
      builder.writeEnd();
      builder.flush();
      builder.close();
      sw.flush();
      return sw.getBuffer().toString();
    } catch (Exception exc) {
      return WebUtils.generateError(exc);
    }
  }
}
