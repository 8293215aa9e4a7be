package io.lornelix.jdbc.external.oracle;

import io.lornelix.jdbc.JDBC2TypeConverter;
import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.jdbc.external.Dialect;

/**
 *
 * this class is Oracle specific.
 *
 */
public class OracleDelegation extends JDBCDelegation {

    @Override
    public Dialect getDialect() {
        // Each call returns a new dialect instance.
        return new OracleDialect();
    }

    @Override
    protected JDBC2TypeConverter getJDBC2TypeConverter() {
        return new OracleJDBC2TypeConverter();
    }

    /**
     * Create the Select * statement and add the limit statement.
     *
     * @param tablename tablename
     * @param limit limit of the result
     * @return the full statement like Select * from tablename [WHERE ROWNUM <= limit]
     */
    @Override
    public String createSelectStar(String tablename, int limit) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ").append(tablename);
        // A limit of zero or below means no limit. A limit of 10 yields "SELECT * FROM t WHERE
        // ROWNUM <= 10".
        if (limit > 0) {
            sb.append(" WHERE ROWNUM <= ").append(limit);
        }
        return sb.toString();
    }
}
