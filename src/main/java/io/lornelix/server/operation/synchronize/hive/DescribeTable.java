/*
 * Immutable holder for the properties read from a table description: location, input format,
 * delimiter, serialization format, partition and storage flags, and the column map. Each value is
 * set once by the constructor and returned unchanged by its accessor.
 */
package io.lornelix.server.operation.synchronize.hive;

import java.util.Map;

/** Object containing Properties of table coming from describe table request*/
class DescribeTable {

  private final String   location;
  private final String   inputFormat;
  private final String   delimiter;
  private final String   serializationFormat;
  private final boolean  isPartition;
  private final boolean  isStorage;
  /**
   * Stored as the caller's map, not a copy, so later changes to that map show through columns().
   */
  private final Map<String,String> columns;

  DescribeTable(String location, String inputFormat, String delimiter,
                String serializationFormat, boolean isPartition, boolean isStorage, Map<String,String> columns) {
    this.location = location;
    this.inputFormat = inputFormat;
    this.delimiter = delimiter;
    this.serializationFormat = serializationFormat;
    this.isPartition = isPartition;
    this.isStorage = isStorage;
    this.columns = columns;
  }

  public String location() {
    return location;
  }

  public String inputFormat() {
    return inputFormat;
  }

  public String delimiter() {
    return delimiter;
  }

  public String serializationFormat() {
    return serializationFormat;
  }

  public boolean isPartition() {
    return isPartition;
  }

  public boolean isStorage() {
    return isStorage;
  }

  public Map<String,String> columns() { return columns;}

}
