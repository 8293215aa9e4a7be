package io.lornelix.jdbc.external.redshift;

import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.jdbc.external.Dialect;

/**
 * Delegation to Amazon Redshift. The driver's values need no conversion beyond the default one.
 */
public class RedshiftDelegation extends JDBCDelegation {

  @Override
  public Dialect getDialect() {
    // A new dialect on every call, since dialects append the query text to their own buffer.
    return new RedshiftDialect();
  }
}
