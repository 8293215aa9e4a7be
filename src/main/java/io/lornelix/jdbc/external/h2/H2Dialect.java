/*
 * Supplies H2-specific settings for SQL generation. It reports boolean support, hands out an
 * H2DialectConverter bound to itself for translating expressions, and builds catalog queries on
 * INFORMATION_SCHEMA for listing tables and views. showTables and showViews reset the inherited
 * position, append the query to the inherited sb and return this so the caller can read it.
 * formatShowTable and formatShowView read each result row by column position.
 */
package io.lornelix.jdbc.external.h2;

import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalShowTable;
import io.lornelix.jdbc.external.ExternalTable;

import java.sql.ResultSet;
import java.sql.SQLException;

public class H2Dialect extends Dialect {

    @Override
    public Dialect newInstance() {
        return new H2Dialect();
    }


    @Override
    public boolean supportBoolean() {
        return true;
    }

    @Override
    public AbstractConverter getConverter(ExternalTable t) {
        return new H2DialectConverter(this, t);
    }


    @Override
    public String getName() {
        return "H2";
    }

    @Override
    public ExternalShowTable formatShowTable(String databaseOrSchema, ResultSet resultSet) throws SQLException {
        // Columns are read by position, so this relies on INFORMATION_SCHEMA putting catalog,
        // schema and table name first in each row.
        String database = resultSet.getString(1);
        String schema = resultSet.getString(2);
        String table = resultSet.getString(3);
        return new ExternalShowTable(database, schema, table);
    }

    @Override
    public Dialect showTables(String database) {
        position = 0;
        // The TABLE_TYPE filter leaves views out; showViews lists them with its own query.
        sb.append("SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'TABLE'");
        return this;
    }

    @Override
    public Dialect showViews(String database) {
        position = 0;
        sb.append("SELECT * FROM INFORMATION_SCHEMA.VIEWS");
        return this;
    }

    @Override
    public boolean shouldPerformShowViews() {
        return true;
    }

    @Override
    public ExternalShowTable formatShowView(String databaseOrSchema, ResultSet resultSet) throws SQLException {
        String database = resultSet.getString(1);
        String schema = resultSet.getString(2);
        String table = resultSet.getString(3);
        // Uses the same column layout as formatShowTable; the only difference is the trailing true
        // argument passed to ExternalShowTable.
        return new ExternalShowTable(database, schema, table, true);
    }

    @Override
    public boolean supportGroupByOnConstant() {
        return false;
    }
}
