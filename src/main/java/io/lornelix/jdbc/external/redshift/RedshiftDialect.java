package io.lornelix.jdbc.external.redshift;

import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalShowTable;
import io.lornelix.jdbc.external.ExternalTable;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Amazon Redshift dialect, also the base of the PostgreSQL one: identifiers in double quotes,
 * LIMIT, DATE_TRUNC for timestamp precision and tables listed from information_schema of the
 * connected database.
 */
public class RedshiftDialect extends Dialect {

  @Override
  public Dialect newInstance() {
    return new RedshiftDialect();
  }

  @Override
  public AbstractConverter getConverter(ExternalTable table) {
    return new RedshiftConverter(this, table);
  }

  @Override
  public String getName() {
    return "REDSHIFT";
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
   * GROUP BY on a non-integer constant is rejected ("non-integer constant in GROUP BY").
   */
  @Override
  public boolean supportGroupByOnConstant() {
    return false;
  }

  /**
   * information_schema only shows the connected database, so the database argument is not used;
   * the catalog column names it in each row. System schemas are left out.
   */
  @Override
  public Dialect showTables(String database) {
    position = 0;
    sb.append("SELECT table_catalog, table_schema, table_name FROM information_schema.tables")
        .append(" WHERE table_type = 'BASE TABLE'")
        .append(" AND table_schema NOT IN ('pg_catalog', 'information_schema', 'pg_internal')")
        .append(" ORDER BY table_schema, table_name");
    return this;
  }

  @Override
  public ExternalShowTable formatShowTable(String databaseOrSchema, ResultSet resultSet) throws SQLException {
    // Read by position, in the order showTables selects them.
    String database = resultSet.getString(1);
    String schema = resultSet.getString(2);
    String table = resultSet.getString(3);
    return new ExternalShowTable(database, schema, table);
  }

  /**
   * RANDOM() gives a value in [0, 1), so the limit acts as a percentage of the rows kept.
   */
  @Override
  public void addSamplingCondition(long limit) {
    addExpression("RANDOM() * 100 <= " + limit);
  }
}
