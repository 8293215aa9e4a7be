package io.lornelix.migration;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.server.Cluster;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Migration step of a node start, run once the warehouse is loaded: the metadata read from the
 * warehouse, possibly written by an older version, is written back in the current format.
 */
public final class MigrationHelper {

  private static final Logger LOGGER = LogManager.getLogger(MigrationHelper.class);

  private MigrationHelper() {
  }

  /**
   * Saves the metadata of every loaded schema and of each of its tables and views (dummy tables
   * left out). Only the primary master writes metadata; on other nodes this does nothing. A table
   * that cannot be saved is logged and the others are still saved.
   *
   * @throws IOException when some metadata could not be saved
   */
  public static void saveMetadata() throws IOException {
    if (!Cluster.needSaveMetadata()) {
      return;
    }
    int schemaCount = 0;
    int tableCount = 0;
    int failureCount = 0;
    for (Schema schema : Schemas.getAll()) {
      try {
        schema.save();
        schemaCount++;
      } catch (IOException e) {
        failureCount++;
        LOGGER.error("Unable to save the metadata of schema '{}'", schema.getName(), e);
      }
      for (VTable vTable : schema.getAllVTables()) {
        if (vTable.isDummy()) {
          continue;
        }
        try {
          vTable.saveMetadata();
          tableCount++;
        } catch (IOException e) {
          failureCount++;
          LOGGER.error("Unable to save the metadata of table '{}'", vTable.getFullName(), e);
        }
      }
    }
    LOGGER.info("Warehouse metadata saved: {} schemas, {} tables", schemaCount, tableCount);
    if (failureCount > 0) {
      throw new IOException("Unable to save the metadata of " + failureCount + " schemas or tables, see the log");
    }
  }
}
