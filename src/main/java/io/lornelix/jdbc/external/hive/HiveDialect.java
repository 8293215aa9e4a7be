/*
 * Describes the Hive SQL dialect. It hands out HiveConverter instances that render query trees,
 * reports which syntax features Hive accepts, and builds and parses SHOW TABLES statements for one
 * database.
 */
package io.lornelix.jdbc.external.hive;

import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalShowTable;
import io.lornelix.jdbc.external.ExternalTable;

import java.sql.ResultSet;
import java.sql.SQLException;

public class HiveDialect extends Dialect {

    @Override
    public Dialect newInstance() {
        return new HiveDialect();
    }

    @Override
    public AbstractConverter getConverter(ExternalTable table) {
        return new HiveConverter(this, table);
    }

    @Override
    public boolean shouldShowDatabases() {
        return true;
    }

    @Override
    public boolean shouldAddSchemaOnField() {
        return false; // Don't want the `database`.`table`.`field` for hive queries
    }

    @Override
    public String getName() {
        return "HIVE";
    }

    @Override
    public boolean supportBoolean() {
        return true;
    }

    @Override
    public boolean needAliasInGroupBy() {
        return false;
    }

    @Override
    public Dialect showTables(String database) {
        // Resets position to 0 before appending the statement to the inherited builder. It returns
        // the same instance so the caller can read or chain the result.
        position = 0;
        sb.append("SHOW TABLES IN ").append(database);
        return this;
    }

    @Override
    public ExternalShowTable formatShowTable(String databaseOrSchema, ResultSet resultSet)
            throws SQLException {
        // Only the first result column is read as the table name. The catalog slot is left null,
        // and the database passed in fills the schema slot.
        String table = resultSet.getString(1);
        return new ExternalShowTable(null, databaseOrSchema, table);
    }
}
