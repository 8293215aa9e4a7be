package io.lornelix.jdbc.external.snowflake;

import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalShowTable;
import io.lornelix.jdbc.external.ExternalTable;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

/**
 * Snowflake dialect: identifiers in double quotes (so they keep their case), LIMIT, DATE_TRUNC for
 * timestamp precision, and SHOW TABLES to list tables.
 */
public class SnowflakeDialect extends Dialect {

  @Override
  public Dialect newInstance() {
    return new SnowflakeDialect();
  }

  @Override
  public AbstractConverter getConverter(ExternalTable table) {
    return new SnowflakeConverter(this, table);
  }

  @Override
  public String getName() {
    return "SNOWFLAKE";
  }

  @Override
  public char getQuoteToUse() {
    return '"';
  }

  @Override
  public boolean supportBoolean() {
    return true;
  }

  /**
   * Without a database, SHOW TABLES lists the current database of the session, or the whole
   * account when none is in use.
   */
  @Override
  public Dialect showTables(String database) {
    position = 0;
    sb.append("SHOW TABLES");
    if (StringUtils.isNotEmpty(database)) {
      // Written as given, like the other dialects, so an unquoted name keeps Snowflake's
      // upper-case resolution.
      sb.append(" IN DATABASE ").append(database);
    }
    return this;
  }

  /**
   * SHOW TABLES rows are read by column name: name, database_name and schema_name.
   */
  @Override
  public ExternalShowTable formatShowTable(String databaseOrSchema, ResultSet resultSet) throws SQLException {
    String database = resultSet.getString("database_name");
    String schema = resultSet.getString("schema_name");
    String table = resultSet.getString("name");
    return new ExternalShowTable(database, schema, table);
  }

  /**
   * RANDOM() gives a 64-bit integer, so UNIFORM maps it to [0, 100] and the limit acts as a
   * percentage of the rows kept.
   */
  @Override
  public void addSamplingCondition(long limit) {
    addExpression("UNIFORM(0::FLOAT, 100::FLOAT, RANDOM()) <= " + limit);
  }
}
