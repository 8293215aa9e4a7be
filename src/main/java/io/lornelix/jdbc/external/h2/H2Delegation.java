package io.lornelix.jdbc.external.h2;

import io.lornelix.jdbc.JDBC2TypeConverter;
import io.lornelix.jdbc.JDBCColumInformation;
import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.jdbc.external.Dialect;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HexFormat;

/**
 * Delegation to an H2 database (embedded, in memory or server), with the H2 type conversions.
 */
public class H2Delegation extends JDBCDelegation {

  @Override
  public Dialect getDialect() {
    // A new dialect on every call, since dialects append the query text to their own buffer.
    return new H2Dialect();
  }

  @Override
  protected JDBC2TypeConverter getJDBC2TypeConverter() {
    return new H2JDBC2TypeConverter();
  }

  /**
   * Reads the H2 values whose default reading is wrong or unstable; every other type is left to the
   * base converter.
   */
  static class H2JDBC2TypeConverter extends JDBC2TypeConverter {

    /**
     * A NUMERIC or DECIMAL of scale 0 is typed as an integer column, so its whole values are read
     * as longs. DECFLOAT and unbounded DECIMAL also report scale 0 while holding fractions: such a
     * value, or one too large for a long, stays a double.
     */
    @Override
    protected Object getValue(ResultSet res, int n, JDBCColumInformation columnInformation) throws SQLException {
      int type = columnInformation.getColumnType();
      if ((type != Types.NUMERIC && type != Types.DECIMAL) || columnInformation.getScale() != 0) {
        return super.getValue(res, n, columnInformation);
      }
      BigDecimal bd = res.getBigDecimal(n + 1);
      if (bd == null) {
        return null;
      }
      boolean whole = bd.signum() == 0 || bd.stripTrailingZeros().scale() <= 0;
      if (whole && bd.toBigInteger().bitLength() < Long.SIZE) {
        return bd.longValue();
      }
      return bd.doubleValue();
    }

    @Override
    protected Object getValue(ResultSet res, int n, int type) throws SQLException {
      switch (type) {
        case Types.TIME: {
          // H2 puts a TIME on the current date when read as a timestamp, so the same value would
          // change every day; it is kept on 1970-01-01 instead.
          Time time = res.getTime(n + 1);
          return time != null ? new Timestamp(time.getTime()) : null;
        }
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY: {
          // H2 2.x turns bytes into a string by decoding them as text; they are written in hex
          // instead, as H2 1.x did. A UUID also reports BINARY and keeps its usual text.
          Object value = res.getObject(n + 1);
          if (value == null) {
            return null;
          }
          return value instanceof byte[] ? HexFormat.of().formatHex((byte[]) value) : value.toString();
        }
        default:
          return super.getValue(res, n, type);
      }
    }
  }
}
