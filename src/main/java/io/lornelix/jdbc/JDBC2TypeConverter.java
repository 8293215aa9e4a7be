/*
 * Reads the current row of a JDBC ResultSet into plain Java values, choosing the getter from each
 * column's java.sql.Types code. The two-argument getValue does every conversion: integer types
 * become Long, floating and decimal types Double, DATE a java.sql.Date, time types Timestamp,
 * booleans 1 or 0 as Long, anything else a String, with SQL NULL as null. The convert methods use
 * zero-based positions and getValue adds one for JDBC's one-based indexes.
 */
package io.lornelix.jdbc;

import io.lornelix.tree.SQL;
import io.lornelix.tree.ValStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

public class JDBC2TypeConverter {


    /**
     * Keeps values typed; the sql argument is not read.
     */
    public Object[] convertForIndexima(ResultSet res, JDBCColumInformation[] columnInformations, SQL sql) throws SQLException {
        Object[] row = new Object[columnInformations.length];
        for (int n = 0; n < columnInformations.length; n++) {
            row[n] = getValue(res, n, columnInformations[n]);
        }
        return row;
    }

    /**
     * columns holds one Types code per position; only the first size are read, each turned into
     * its string form with null kept as null.
     */
    public String[] convertAsStringForIndexima(ResultSet res, int[] columns, int size) throws SQLException {
        String[] row = new String[size];
        for (int n = 0; n < size; n++) {
            Object val = getValue(res, n, columns[n]);
            row[n] = val != null ? val.toString() : null;
        }
        return row;
    }


    /**
     * Performs the lines conversion in data structure based on the SQL call result
     *
     * @param line                  original line content for fields
     * @param agggregates           original line content for aggregates
     * @param lineConverted         converted line content for fields
     * @param agggregatesConverted  converted line content for aggregates
     * @param countDistinct         converted line content for countDistinct
     * @param res                   result set
     * @param columnInformations columns type informations
     *
     * @throws SQLException sql exception
     */
    public void convertForIndexima(String[] line, Object[] agggregates,
                                   String[] lineConverted, Object[] agggregatesConverted, Object[] countDistinct,
                                   ResultSet res,
                                   JDBCColumInformation[] columnInformations) throws SQLException {
        // Columns come as fields, then aggregates, then count distincts; with 3 fields and 2
        // aggregates the first count distinct is at position 5. Only line's length is used.
        for (int n = 0; n < line.length; n++) {
            Object val = getValue(res, n, columnInformations[n]);
            lineConverted[n] = val != null ? val.toString() : null;
        }

        int idx = line.length;
        if (agggregates != null) {
            for (int n = 0; n < agggregates.length; n++) {
                Object val = getValue(res, idx, columnInformations[idx]);
                // Null aggregates become ValStr.NULL_STRING rather than null, unlike field values.
                agggregatesConverted[n] = val != null ? val : ValStr.NULL_STRING;
                idx++;
            }
            idx = line.length + agggregates.length;
        }
        if (countDistinct != null) {
            for (int n = 0; n < countDistinct.length; n++) {
                Object val = getValue(res, idx, columnInformations[idx]);
                countDistinct[n] = val != null ? val : ValStr.NULL_STRING;
                idx++;
            }
        }
    }

    protected Object getValue(ResultSet res, int n, JDBCColumInformation columnInformation) throws SQLException {
        return getValue(res, n, columnInformation.getColumnType());
    }

    protected Object getValue(ResultSet res, int n, int type) throws SQLException {

        switch (type) {
            case Types.BIT:
            case Types.BOOLEAN: {
                boolean val = res.getBoolean(n + 1);
                if (res.wasNull()) {
                    return null;
                }
                // wasNull is checked because getBoolean returns false for NULL; true gives 1L and
                // false 0L.
                return new Long(val ? 1 : 0);
            }
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT: {
                // TODO check performance and replace this solution by getting the type
                try {
                    // longValue drops any fraction; if the BigDecimal read throws, getLong is
                    // used, where NULL reads as 0 and only wasNull tells them apart.
                    BigDecimal bd = res.getBigDecimal(n + 1);
                    return bd != null ? bd.longValue() : null;
                } catch (Exception exc) {
                    long val = res.getLong(n + 1);
                    return res.wasNull() ? null : (Object) val;
                }
            }

            case Types.REAL:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.NUMERIC:
            case Types.DECIMAL: {
                try {
                    BigDecimal bd = res.getBigDecimal(n + 1);
                    // Converting through BigDecimal to double may round; the fallback again relies
                    // on wasNull because getDouble returns 0 for NULL.
                    return bd != null ? bd.doubleValue() : null;
                } catch (Exception exc) {
                    double val = res.getDouble(n + 1);
                    return res.wasNull() ? null : (Object) val;
                }
            }

            case Types.DATE: {
                Date date = res.getDate(n + 1);
                // Rewraps the millisecond value as java.sql.Date, whatever Date subclass the
                // driver returned.
                return date != null ? new java.sql.Date(date.getTime()) : null;
            }
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                // TIME columns are also read as Timestamp.
                return res.getTimestamp(n + 1);
        }
        // Any other type code, including character and unknown types, is read as a string.
        String s = res.getString(n + 1);
        if (res.wasNull()) {
            return null;
        }
        return s;
    }
}
