/*
 * Describes the Impala SQL dialect. It hands out ImpalaConverter instances for rendering queries,
 * reports that booleans are supported and that identifiers are not back-quoted, and builds and
 * parses SHOW TABLES statements.
 */
package io.lornelix.jdbc.external.impala;

import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalShowTable;
import io.lornelix.jdbc.external.ExternalTable;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ImpalaDialect extends Dialect {

    @Override
    public Dialect newInstance() {
        return new ImpalaDialect();
    }

    @Override
    public AbstractConverter getConverter(ExternalTable table) {
        return new ImpalaConverter(this, table);
    }

    @Override
    public boolean supportBoolean() {
        return true;
    }

    @Override
    public String getName() {
        return "IMPALA";
    }

    @Override
    public boolean useBackQuote() {
        return false;
    }

    @Override
    public Dialect showTables(String database) {
        // Resets position to 0, then appends the statement to the inherited builder. It returns
        // this for reading or chaining.
        position = 0;
        sb.append("SHOW TABLES IN ").append(database);
        return this;
    }

    @Override
    public ExternalShowTable formatShowTable(String databaseOrSchema, ResultSet resultSet)
            throws SQLException {
        // The table name comes from the first result column. The catalog is null, and the given
        // database fills the schema slot.
        String table = resultSet.getString(1);
        return new ExternalShowTable(null, databaseOrSchema, table);
    }
}
