package io.lornelix.jdbc.external.oracle;

import io.lornelix.jdbc.JDBC2TypeConverter;
import io.lornelix.jdbc.JDBCColumInformation;
import io.lornelix.tree.SQL;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class OracleJDBC2TypeConverter extends JDBC2TypeConverter {

    // Oracle specific column type codes.
    private static final int BINARY_FLOAT = 100;
    private static final int BINARY_DOUBLE = 101;

    /**
     * Create a typed value from a JDBC result and perform some converting if we want to have our
     * type and not the jdbc ones.
     *
     * @param res the result set
     * @param columnInformations the column information
     * @param sql the query giving the expected result schema
     * @return Object with the right value
     * @throws SQLException on error
     */
    @Override
    public Object[] convertForIndexima(ResultSet res, JDBCColumInformation[] columnInformations, SQL sql) throws SQLException{
        Object[] row = new Object[columnInformations.length];
        for (int n = 0; n < columnInformations.length; n++) {
            row[n] = getValue(res, n, columnInformations[n]);
            // Column n of the result set must line up with row n of the result schema. The second
            // entry of that row is the expected type name.
            String expectedType = sql.getResultSchema()[n][1];
            if (expectedType.equalsIgnoreCase("DATE") && row[n] instanceof Timestamp) {
                Timestamp t = (Timestamp) row[n];
                // Oracle might return a timestamp when in fact a DATE was asked for,
                // so convert it to a java.sql.Date.
                row[n] = new Date(t.getTime());
            } else if (expectedType.contains("INT") && row[n] instanceof Double) {
                // An integer type is expected but the result set returned a Double,
                // so cast the Double to long.
                Double d = (Double) row[n];
                // longValue truncates toward zero, so 3.9 becomes 3. The contains check matches
                // any type name that holds INT, such as BIGINT.
                row[n] = d.longValue();
            }
        }
        return row;
    }

    @Override
    public Object getValue(ResultSet res, int n, JDBCColumInformation columnInformation) throws SQLException {
        // n is zero-based while JDBC columns start at 1, hence n + 1.
        switch (columnInformation.getColumnType()) {
            case Types.NUMERIC:
                // A NUMERIC with scale 0 has no fractional digits, so it is read as a long. Any
                // other scale is read as a double.
                if (columnInformation.getScale() == 0) {
                    // we need a long.
                    long l = res.getLong(n + 1);
                    return res.wasNull() ? null : l;
                }
                double d = res.getDouble(n + 1);
                return res.wasNull() ? null : d;
            // Both binary floating types are read as double.
            case BINARY_FLOAT:
            case BINARY_DOUBLE:
                double bd = res.getDouble(n+1);
                return res.wasNull() ? null : bd;
            default: return super.getValue(res, n, columnInformation);
        }
    }
}
