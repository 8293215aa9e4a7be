/*
 * Supplies a new SapHanaDialect each time the JDBC delegation asks for its dialect.
 */
package io.lornelix.jdbc.external.sap.hana;

import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.jdbc.external.Dialect;

public class SapHanaDelegation extends JDBCDelegation {
  @Override
  public Dialect getDialect() {
    return new SapHanaDialect();
  }
}
