package io.lornelix.jdbc.external.sqlserver;

import io.lornelix.jdbc.JDBC2TypeConverter;
import io.lornelix.jdbc.JDBCColumInformation;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads SQL Server columns of the datetime offset type as plain Timestamps and leaves every other
 * type to the base converter.
 */
public class SQLServerJDBC2TypeConverter extends JDBC2TypeConverter {

    /**
     * SQL Server specific column type, read as a Java Timestamp instead of a
     * driver specific object.
     */
    private static final int DATETIME_OFFSET = -155;

    @Override
    public Object getValue(ResultSet resultSet, int columnIndex,
            JDBCColumInformation columnInformation) throws SQLException {
        switch (columnInformation.getColumnType()) {
            case DATETIME_OFFSET: {
                // columnIndex is zero-based here, while JDBC getters are one-based, hence the + 1.
                return resultSet.getTimestamp(columnIndex + 1);
            }
            default:
                return super.getValue(resultSet, columnIndex, columnInformation);
        }
    }

}
