package io.lornelix.model;

/**
 * A view: a table defined by a SELECT statement.
 */
public interface IView extends ITable {

  /**
   * The statement defining the view.
   */
  String getStatement();
}
