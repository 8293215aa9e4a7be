/*
 * Describes one integrity problem found on a table's index, with the error text and the trigger
 * and threshold values that produced it. All fields are final and set through a chain of
 * constructors. Equality, hashing and ordering use only the table and index names, never the
 * schema. Equals is case-sensitive while compareTo ignores case, so "ABC" and "abc" sort as equal
 * but are not equal.
 */
package io.lornelix.server.events;

import io.lornelix.VTable;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class TableIntegrityReport implements Comparable<TableIntegrityReport> {
  private final String schema;
  private final String table;
  private final String index;
  private final String errorMessage;
  private final long trigger;
  private final long threshold;

  public TableIntegrityReport(VTable table, String index, String errorMessage) {
    // Defaults to a trigger of 1 and a threshold of 0.
    this(table, index, errorMessage, 1, 0);
  }

  public TableIntegrityReport(VTable table, String index, String errorMessage, long trigger, long threshold) {
    // The schema name comes from the VTable's schema, and the table name from the VTable.
    this(table.getSchema().getName(), table.getName(), index, errorMessage, trigger, threshold);
  }

  public TableIntegrityReport(String schema, String table, String index, String errorMessage, long trigger, long threshold) {
    this.schema = schema;
    this.table = table;
    this.index = index;
    this.errorMessage = errorMessage;
    this.trigger = trigger;
    this.threshold = threshold;
  }

  public String getTableName() {
    return table;
  }

  public String getSchemaName() {
    return schema;
  }

  public String getFullName() {
    return schema +"." + table;
  }

  public String getIndexName() {
    return index;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public long getTrigger() {
    return trigger;
  }

  public long getThreshold() {
    return threshold;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    TableIntegrityReport that = (TableIntegrityReport) o;
    // Table must be non-null here, while index may be null. Two reports with the same table and
    // index are equal even if their schemas or messages differ.
    return table.equals(that.table) && Objects.equals(index, that.index);
  }

  @Override
  public int hashCode() {
    return Objects.hash(table, index);
  }

  @Override
  public int compareTo(TableIntegrityReport o) {
    // Both comparisons use nullIsLess = false, so a null name sorts after every non-null name.
    int compare = StringUtils.compareIgnoreCase(table, o.table, false);
    if (compare != 0) {
      return compare;
    }
    return StringUtils.compareIgnoreCase(index, o.index, false);
  }
}
