/*
 * Plugs BigQuery into the JDBC delegation: each getDialect call returns a new BigQueryDialect, and
 * the delegation reports database support.
 */
package io.lornelix.jdbc.external.bigquery;

import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.jdbc.external.Dialect;

public class BigQueryDelegation extends JDBCDelegation {

    @Override
    public Dialect getDialect() {
        return new BigQueryDialect();
    }

    @Override
    public boolean hasDatabaseSupport() {
        return true;
    }

}
