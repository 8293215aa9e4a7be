package io.lornelix.model;

import java.util.Collection;

/**
 * A table of the warehouse, as seen by the metadata integrations (Atlas).
 */
public interface ITable {

  String getName();

  /**
   * The schema holding the table.
   */
  ISchema getSchema();

  /**
   * The columns of the table, in their declared order.
   */
  Collection<? extends IColumn> columns();

  /**
   * True when the data stays in an external database and only its definition is held here.
   */
  boolean isExternal();

  boolean isTemporaryTable();
}
