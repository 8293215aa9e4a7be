/*
 * Immutable pair of a query property and the new value it changed to.
 */
package io.lornelix.server.events;

public class QueryChangeEvent {

  private final QueryProperty property;
  private final Object value;

  public QueryChangeEvent(QueryProperty property, Object value) {
    this.property = property;
    this.value = value;
  }

  public QueryProperty getProperty() {
    return property;
  }

  public Object getValue() {
    return value;
  }

}
