package io.lornelix.exception;

/**
 * A value that could not be loaded into a column, with the table and field it was meant for. The
 * cause holds the conversion error.
 */
public class LoadColumnException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final String table;
  private final String field;

  public LoadColumnException(String table, String field, Exception cause) {
    super("Unable to load a value of field " + field + " in table " + table + ": " + cause.getMessage(), cause);
    this.table = table;
    this.field = field;
  }

  public String getTable() {
    return table;
  }

  public String getField() {
    return field;
  }
}
