/*
 * Holds a source table's partition locations, input format, delimiter settings and ordered
 * columns, and checks a local VTable against those columns. HiveSynchronization calls
 * validateTableStructure before listing any files, then reads the input format to pick ORC,
 * Parquet or text loading. For text it takes the delimiter first and falls back to the
 * serialization format.
 */
package io.lornelix.server.operation.synchronize.hive;

import io.lornelix.Delegate;
import io.lornelix.Field;
import io.lornelix.VTable;

import java.util.Map;
import java.util.Set;

public class HiveTableInfo {

  private final Map<String, Set<String>>  partitions;
  private final String inputFormat;
  private final String  delimiter;
  private final String  serializationFormat;
  /**
   * Iterated in order and matched by position to the VTable fields, so its iteration order must
   * follow the source column order.
   */
  private final Map<String, String> columns;

  public HiveTableInfo(Map<String, Set<String>> partitions, String inputFormat, String delimiter, String serializationFormat, Map<String, String> columns){
    this.partitions = partitions;
    this.inputFormat = inputFormat;
    this.delimiter = delimiter;
    this.serializationFormat = serializationFormat;
    this.columns = columns;
  }

  Map<String, Set<String>> partitions() {
    return partitions;
  }

  String inputFormat(){return inputFormat;}

  String  delimiter(){return delimiter;}

  String serializationFormat(){return serializationFormat;}

  public void validateTableStructure(VTable vtable) {
    // The count check runs first, so indexing fields[i++] below cannot go past the array.
    if (vtable.getFieldCount() != columns.size()){
      throw new IllegalArgumentException("Table " + vtable.getQuotedFullName() + " has " + vtable.getFields().length + " columns but source table has " + columns.size() + " columns.");
    }
    int i = 0;
    for (Map.Entry<String,String> column : columns.entrySet()) {
      Field field = vtable.getFields()[i++];
      String fieldname = field.getName();
      String fieldnameSource = column.getKey();
      // Names compare case-insensitively, so "ID" matches "id".
      if (!fieldnameSource.equalsIgnoreCase(fieldname)){
        throw new IllegalArgumentException("Column in lornelix '" + fieldname + "' isn't at the same position as source column '" + fieldnameSource + "'");
      }
      // The source type is mapped to a Hive type name before it is compared, case-insensitively,
      // with the field's type; the first mismatch throws.
      String type = Delegate.getHiveTypeFromSource(column.getValue());
      if (!field.getTypeName().equalsIgnoreCase(type)){
        throw new IllegalArgumentException("Column in lornelix '" + fieldname + "' with type '" + field.getTypeName() +  "' doesn't have the same type as source column '" + fieldnameSource +  "' with type '" + type + "'");
      }
    }


  }
}
