package io.lornelix.monitor.services.data;

import java.util.Collections;
import java.util.List;

/**
 * Preview of a table for the monitor: the column names and the first rows of a
 * {@code SELECT * ... LIMIT 100}, one array of cells per row in column order.
 */
public class SelectTop100Info {

  private final List<String> columns;
  private final List<Object[]> values;

  /**
   * @param columns column names, in select order
   * @param values  rows; each array holds one cell per column (the arrays are shared, not copied)
   */
  public SelectTop100Info(List<String> columns, List<Object[]> values) {
    this.columns = columns != null ? columns : Collections.emptyList();
    this.values = values != null ? values : Collections.emptyList();
  }

  public List<String> getColumns() {
    return columns;
  }

  public List<Object[]> getValues() {
    return values;
  }
}
