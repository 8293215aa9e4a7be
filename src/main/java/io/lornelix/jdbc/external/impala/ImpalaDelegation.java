/*
 * Connects Impala to the JDBC delegation layer. It supplies a fresh ImpalaDialect, reports no
 * database support, and wraps the result sink so that values in columns selected as DATE that
 * arrive as Timestamp are converted to java.sql.Date before each row is forwarded.
 */
package io.lornelix.jdbc.external.impala;

import io.lornelix.Field;
import io.lornelix.LineConsumer;
import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.server.result.ResultSink;
import io.lornelix.tree.SQL;

import java.sql.Date;
import java.sql.Timestamp;

public class ImpalaDelegation extends JDBCDelegation {

    @Override
    public Dialect getDialect() {
        return new ImpalaDialect();
    }

    @Override
    public boolean hasDatabaseSupport() {
        return false;
    }

    /**
     * Values of fields selected as DATE that arrive as Timestamp are converted to java.sql.Date.
     */
    @Override
    public LineConsumer getConsumer(SQL sql, ResultSink resultSink) {
      return row -> {
        // Values are replaced in place in the row array. sql.selectFieldType is indexed by column
        // position, so it must have at least as many entries as the row.
        for (int i = 0; i < row.length; i++) {
          if (sql.selectFieldType[i] == Field.Type.DATE && row[i] instanceof Timestamp) {
            Timestamp impalaTS = (Timestamp) row[i];
            // The Date is built from the same millisecond value as the Timestamp.
            row[i] = new Date(impalaTS.getTime());
          }
        }
        resultSink.acceptResult(row);
      };
    }
}
