/*
 * Connects SQL Server to the JDBC layer by choosing its dialect and type converter, reporting
 * database support, and writing row previews with TOP.
 */
package io.lornelix.jdbc.external.sqlserver;

import io.lornelix.jdbc.JDBC2TypeConverter;
import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.jdbc.external.Dialect;

public class SQLServerDelegation extends JDBCDelegation {

    @Override
    public Dialect getDialect() {
        return new SQLServerDialect();
    }

    @Override
    public boolean hasDatabaseSupport() {
        return true;
    }

    @Override
    protected JDBC2TypeConverter getJDBC2TypeConverter() {
        return new SQLServerJDBC2TypeConverter();
    }

    @Override
    public String createSelectStar(String tablename, int limit) {
        // createSelectStar("t", 10) gives "SELECT TOP 10 * FROM t"; a limit of zero or less leaves
        // out TOP, and the table name is inserted as given.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT");
        if (limit > 0) {
            sb.append(" TOP ").append(limit);
        }
        sb.append(" * FROM ").append(tablename);
        return sb.toString();
    }
}
