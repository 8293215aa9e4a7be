/*
 * Holds one result column's java.sql.Types code, scale and precision; JDBC2TypeConverter uses the
 * type code to choose how each value is read.
 */
package io.lornelix.jdbc;

/**
 * Represent type of A JDBC column
 */
public class JDBCColumInformation {

    private final int columnType;
    private final int scale;
    private final int precision;

    public JDBCColumInformation(int columnType, int scale, int precision) {
        this.columnType = columnType;
        this.scale = scale;
        this.precision = precision;
    }

    public int getColumnType() {
        return columnType;
    }

    public int getScale() {
        return scale;
    }

    public int getPrecision() {
        return precision;
    }

}
