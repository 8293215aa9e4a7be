/*
 * Holds the settings of an export job. The folder and type are final; the tables, separator and
 * metadata flag are set only by the constructor. useIndex is the only value with a setter and
 * stays null until it is set. The table list is kept as the same list object passed in.
 */
package io.lornelix.server;

import io.lornelix.VTable;
import io.lornelix.export.storage.ExportType;

import java.util.List;

public class ExportParameters {

  private final String destinationFolder;
  private final ExportType type;
  private String customSeparator;

  private String useIndex;
  private List<VTable> vTables;
  private boolean onlyMetadata;

  public ExportParameters(String destinationFolder, List<VTable> vTables, ExportType type, String customSeparator, boolean onlyMetadata) {
    this.destinationFolder = destinationFolder;
    this.vTables = vTables;
    this.type = type;
    this.customSeparator = customSeparator;
    this.onlyMetadata = onlyMetadata;
  }

  public String getDestinationFolder() {
    return destinationFolder;
  }

  public List<VTable> getVTables() {
    return vTables;
  }

  public ExportType getType() {
    return type;
  }

  public boolean isOnlyMetadata() {
    return onlyMetadata;
  }

  public String getUseIndex() {
    return useIndex;
  }

  public void setUseIndex(String useIndex) {
    this.useIndex = useIndex;
  }

  public String getCustomSeparator() {
    return customSeparator;
  }
}
