/*
 * Writes the files that describe one exported table. These are a create script built from the
 * table source, a load script and gzipped JSON files for the table, the roles, the schema
 * privileges and the user privileges. The load script is skipped for external tables, views and
 * metadata-only exports. exportTable runs all of this as the Hadoop user that HadoopFile.getUGI
 * returns, or directly when it returns null. The role, user privilege and per-schema files are
 * written only when absent, so later exports into the same destination keep the first copy.
 * Metadata failures are logged, while create and load script failures are rethrown.
 */
package io.lornelix.export;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.conf.ConfStorageOptions;
import io.lornelix.export.storage.ExportFactory;
import io.lornelix.export.storage.ExportStorage;
import io.lornelix.file.HadoopFile;
import io.lornelix.file.IO;
import io.lornelix.server.Cluster;
import io.lornelix.server.ExportParameters;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.json.Json;
import javax.json.stream.JsonGenerator;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExportMetadata {
  private static final Logger LOGGER = LogManager.getLogger(ExportMetadata.class);
  public static final String CREATE_DS_FILE = "/createDataspace.sql";
  public static final String LOAD_DS_FILE = "/loadDataspace.sql";
  public static final String CREATE_INTERNAL_VTABLE_METADATA_FILE = "/internal-vtable-metadata.json.gz";
  public static final String CREATE_INTERNAL_ROLE_METADATA_FILE = "/internal-role-metadata.json.gz";
  public static final String CREATE_INTERNAL_SCHEMA_PRIVILEGE_FILE = "/internal-schema-privilege-metadata.json.gz";
  public static final String CREATE_INTERNAL_PRIVILEGE_METADATA_FILE = "/internal-privilege-metadata.json.gz";

  /**
   * @param vtable - VTable
   * @param export - ExportParameters for the current VTable
   * @throws Exception if table can't be exported
   */
  public static void exportTable(VTable vtable, ExportParameters export) throws Exception {
    // When a UGI is returned, the whole export runs inside doAs, so the Hadoop file calls made by
    // doExportTable act as that user; otherwise they run as the current process user.
    UserGroupInformation ugi = HadoopFile.getUGI();
    if (ugi != null) {
      ugi.doAs((PrivilegedExceptionAction<Void>) () -> {
        doExportTable(vtable, export);
        return null;
      });
    } else {
      doExportTable(vtable, export);
    }
  }

  private static void doExportTable(VTable vtable, ExportParameters export) throws IOException {
    String dir = ExportStorage.getExportDirectory(export.getDestinationFolder(), vtable);

    String lineFeed = "\n";
    String createPath = dir + CREATE_DS_FILE;
    // The create script is written first and for every kind of table, views and external tables
    // included, so each export directory always holds the table definition. A write failure is
    // rethrown with the table name attached.
    try (OutputStream out = IO.getOutputStream(createPath, false)) {
      String source = vtable.getSource(true, true);
      out.write(source.getBytes(StandardCharsets.UTF_8));
      out.write(lineFeed.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new IOException("Unable to generate create file for '" + vtable.getName() + "' export.", e);
    }

    // External tables and views carry no rows of their own here, so they get the same treatment as
    // an explicit metadata-only request: no load script is produced.
    boolean exportOnlyMetadata = vtable.isExternal() || vtable.isView() || export.isOnlyMetadata();

    if (exportOnlyMetadata) {
      LOGGER.info("Exporting metadata from table " + vtable.getFullName());
    }

    if (!exportOnlyMetadata) {
      // Here the storage built on the main table is used only to name partition files and to
      // supply the separator for the load script; no rows are written through it.
      ExportStorage es = ExportFactory.create(export.getType(), export.getCustomSeparator(), vtable, vtable.getMain());
      exportReadableData(vtable, export, dir, es);
    }

    // Metadata is exported on both branches, after any load script.
    exportMetaData(vtable, export, dir);
  }

  private static void exportReadableData(VTable vtable, ExportParameters export, String dir,
                                         ExportStorage es) throws IOException {
    String lineFeed = "\n";
    String loadPath = dir + LOAD_DS_FILE;

    try (OutputStream out = IO.getOutputStream(loadPath, false)) {
      // Walks every configured partition number but emits a LOAD DATA line only when that
      // partition's file exists. Empty partitions therefore leave no line. A line reads LOAD DATA
      // INPATH '<partition dir>' INTO TABLE <quoted name> FORMAT <type name>, followed by
      // SEPARATOR '<sep>' when the storage reports a separator, and then a semicolon.
      for (int i = 0; i < ConfStorageOptions.PARTITIONS.getInt(); i++) {
        String dirPart = ExportStorage.getPartitionDirectory(export.getDestinationFolder(), vtable, i);
        String file = es.getPartitionFile(dirPart, i);
        if (IO.fileExists(file)) {
          StringBuilder sb = new StringBuilder();
          sb.append("LOAD DATA INPATH '");
          sb.append(dirPart);
          sb.append("' INTO TABLE ").append(vtable.getQuotedFullName()).append(" FORMAT ");
          sb.append(export.getType().name());
          if (es.getSeparator() != null) {
            sb.append(" SEPARATOR '").append(es.getSeparator()).append("'");
          }
          sb.append(";");
          out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
          out.write(lineFeed.getBytes(StandardCharsets.UTF_8));
        }
      }
      // COMMIT is appended after the loop even when no partition file was found, so every load
      // script ends with it.
      StringBuilder sb = new StringBuilder();
      sb.append("COMMIT ").append(vtable.getQuotedFullName()).append(";");
      out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
      out.write(lineFeed.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new IOException("Unable to generate load file for '" + vtable.getName() + "' export.", e);
    }
  }

  /**
   * Export metadata of vtable.
   * @param vtable VTable
   * @param export export parameters
   * @param dir target directory
   */
  private static void exportMetaData(VTable vtable, ExportParameters export, String dir) {
    // An IOException from any step skips the steps after it. It is only logged, so the table
    // export as a whole still completes.
    try {
      // VTable metadata
      exportVTableMetaData(vtable, dir);

      // Role metadata
      exportRoleMetaData(export);

      // Schema privilege metadata
      exportSchemaPrivileges(vtable, export);

      // User metadata
      exportPrivileges(export);
    } catch (IOException e) {
      LOGGER.error("Unable to generate metadata file for '" + vtable.getName() + "' export.", e);
    }
  }

  /**
   * Export metadata of vtable.
   * @param vtable VTable
   * @param dir target directory
   */
  private static void exportVTableMetaData(VTable vtable, String dir) throws IOException {
    String loadPath = dir + CREATE_INTERNAL_VTABLE_METADATA_FILE;

    // The generator writes through a gzip stream that wraps the output stream. Closing the
    // generator in try-with-resources closes the gzip stream too, which finishes the compressed
    // file. The file holds one JSON object whose fields come from vtable.save.
    try (JsonGenerator gene = Json.createGenerator(new GZIPOutputStream(IO.getOutputStream(loadPath, false)))) {
      gene.writeStartObject();
      vtable.save(gene);
      gene.writeEnd();
    } catch (IOException e) {
      throw new IOException("Unable to generate load file for '" + vtable.getName() + "' export.", e);
    }
  }

  /**
   * Export metadata of roles. The admin role is excluded.
   * @param export export parameters
   */
  private static void exportRoleMetaData(ExportParameters export) throws IOException {
    String rolePath = export.getDestinationFolder() + CREATE_INTERNAL_ROLE_METADATA_FILE;
    // The role file sits directly under the destination folder and is written once per
    // destination. An existing file is kept as it is, and write failures are logged rather than
    // thrown.
    if (!IO.fileExists(rolePath)) {
      try (JsonGenerator gene = Json.createGenerator(new GZIPOutputStream(IO.getOutputStream(rolePath, false)))) {
        gene.writeStartObject();
        exportRoles(gene);
        gene.writeEnd();
      } catch (IOException e) {
        LOGGER.error("Unable to generate load file for role metadata export.", e);
      }
    }
  }

  /**
   * Export privileges of the schema of the given table.
   * @param vtable table whose schema privileges are exported
   * @param export export parameters
   */
  private static void exportSchemaPrivileges(VTable vtable, ExportParameters export) throws IOException {
    // Builds <destination>/<schema name>/internal-schema-privilege-metadata.json.gz and adds a
    // slash only when the destination lacks one. For example, "out" with schema "s1" gives
    // "out/s1/internal-schema-privilege-metadata.json.gz". Tables that share a schema reuse the
    // first file written.
    boolean destEndsWithSlash = export.getDestinationFolder().endsWith("/");
    String schemaRightPath = export.getDestinationFolder() + (destEndsWithSlash ? "" : "/") + vtable.getSchema().getName() + CREATE_INTERNAL_SCHEMA_PRIVILEGE_FILE;
    if (!IO.fileExists(schemaRightPath)) {
      try (JsonGenerator gene = Json.createGenerator(new GZIPOutputStream(IO.getOutputStream(schemaRightPath, false)))) {
        gene.writeStartObject();
        exportSchemaPrivileges(vtable.getSchema().getName(), gene);
        gene.writeEnd();
      } catch (IOException e) {
        LOGGER.error("Unable to generate schema privilege'" + vtable.getName() + "' export.", e);
      }
    }
  }

  /**
   * Export user and their privileges.
   * @param export export parameters
   * @throws IOException error while exporting user privileges.
   */
  private static void exportPrivileges(ExportParameters export) throws IOException {
    // User privileges come from the privileges of the cluster's host and are written once per
    // destination, in the same way as the role file.
    String rolePath = export.getDestinationFolder() + CREATE_INTERNAL_PRIVILEGE_METADATA_FILE;
    if (!IO.fileExists(rolePath)) {
      try (JsonGenerator gene = Json.createGenerator(new GZIPOutputStream(IO.getOutputStream(rolePath, false)))) {
        gene.writeStartObject();
        Cluster.getInstance().getHost().getPrivileges().saveUserPrivileges(gene);
        gene.writeEnd();
      } catch (IOException e) {
        LOGGER.error("Unable to generate load file for role metadata export.", e);
      }
    }
  }

  /**
   * Export roles with users.
   * @param gene json generator.
   */
  private static void exportRoles(JsonGenerator gene) {
    // Produces "roles": {"<role>": {"users": [...]}, ...} and skips the role named exactly
    // "admin". Inside the loop, the two writeEnd calls close the users array and then the role
    // object.
    gene.writeStartObject("roles");
    List<String> roles = PrivilegeEntryPoint.getAllRoles();
    for (String role : roles) {
      if (!"admin".equals(role)) {
        gene.writeStartObject(role);
        gene.writeStartArray("users");
        for (String user : PrivilegeEntryPoint.getRoleUsers(role)) {
          gene.write(user);
        }
        gene.writeEnd();
        gene.writeEnd();
      }
    }
    gene.writeEnd();
  }

  /**
   * Export privileges to given schema.
   * @param schemaName schema name
   * @param gene json generator
   * @throws IOException read privileges failure
   */
  private static void exportSchemaPrivileges(String schemaName, JsonGenerator gene) throws IOException {
    // An unknown schema name writes nothing, so the file then holds an empty JSON object.
    Schema schema = Schemas.get(schemaName);
    if (schema != null) {
      schema.save(gene);
    }
  }
}
