package io.lornelix.model;

/**
 * A column of a table, as seen by the metadata integrations (Atlas).
 */
public interface IColumn {

  String getName();

  /**
   * Name of the column type, such as INT or TIMESTAMP.
   */
  String getTypeName();
}
