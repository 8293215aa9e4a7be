/*
 * Builds a query with the H2 delegation's dialect, runs it on an in-memory H2 database, and
 * converts each row with the delegation's JDBC type converter. The converter is given column
 * information (type, scale and precision) taken from the result set metadata, and the same array
 * serves both rows.
 */
package io.lornelix.jdbc.external.h2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.lornelix.jdbc.JDBC2TypeConverter;
import io.lornelix.jdbc.JDBCColumInformation;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import org.junit.jupiter.api.Test;

class H2DelegationTest {

  @Test
  void queryBuiltByTheDialectRunsOnH2AndItsTypesAreConverted() throws Exception {
    H2Delegation delegation = new H2Delegation();
    Dialect dialect = delegation.getDialect();
    // With a null first name, the FROM clause holds only the schema and table, each backquoted.
    dialect.select().addAllFields().addFrom(new ExternalTable(null, "PUBLIC", "T"));
    dialect.orderBy().addField("`I`");
    dialect.addLimit(10);
    String sql = dialect.getSQL();
    // The expected text keeps the dialect's own spacing, including the double spaces around *.
    assertEquals("SELECT  *  FROM `PUBLIC`.`T`  ORDER BY `I` LIMIT 10", sql);

    // The named in-memory database exists while this connection is open.
    try (Connection con = DriverManager.getConnection("jdbc:h2:mem:h2delegation");
        Statement st = con.createStatement()) {
      st.execute("CREATE TABLE T(I INT, N NUMERIC(10, 0), D DECFLOAT, TI TIME, B VARBINARY(4), U UUID, DT DATE)");
      st.execute("INSERT INTO T VALUES (1, 12, 1.5, TIME '10:11:12', X'0102', "
          + "'123e4567-e89b-12d3-a456-426614174000', DATE '2021-03-04'), (2, NULL, NULL, NULL, NULL, NULL, NULL)");
      try (ResultSet res = st.executeQuery(sql)) {
        ResultSetMetaData meta = res.getMetaData();
        JDBCColumInformation[] columns = new JDBCColumInformation[meta.getColumnCount()];
        for (int n = 0; n < columns.length; n++) {
          // JDBC columns count from 1, the array from 0.
          columns[n] = new JDBCColumInformation(meta.getColumnType(n + 1), meta.getScale(n + 1), meta.getPrecision(n + 1));
        }
        JDBC2TypeConverter converter = delegation.getJDBC2TypeConverter();

        res.next();
        // NUMERIC(10, 0) is an integer, DECFLOAT keeps its fraction, TIME stays on 1970-01-01,
        // bytes are hex and a UUID keeps its text.
        assertArrayEquals(new Object[] {1L, 12L, 1.5, new Timestamp(Time.valueOf("10:11:12").getTime()), "0102",
            "123e4567-e89b-12d3-a456-426614174000", Date.valueOf("2021-03-04")},
            converter.convertForIndexima(res, columns, null));
        res.next();
        assertArrayEquals(new Object[] {2L, null, null, null, null, null, null},
            converter.convertForIndexima(res, columns, null));
      }
    }
  }
}
