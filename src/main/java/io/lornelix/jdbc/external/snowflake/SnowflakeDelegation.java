package io.lornelix.jdbc.external.snowflake;

import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.jdbc.external.Dialect;

/**
 * Delegation to Snowflake, whose tables are named database.schema.table. External Snowflake tables
 * can also be synchronized through streams (see SynchronizeHelper).
 */
public class SnowflakeDelegation extends JDBCDelegation {

  @Override
  public Dialect getDialect() {
    // A new dialect on every call, since dialects append the query text to their own buffer.
    return new SnowflakeDialect();
  }

  @Override
  public boolean hasDatabaseSupport() {
    return true;
  }
}
