/*
 * Returns a new PostgresDialect on each getDialect call; all other behavior comes from
 * JDBCDelegation.
 */
package io.lornelix.jdbc.external.postgresql;

import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.jdbc.external.Dialect;

public class PostgresDelegation extends JDBCDelegation {

    @Override
    public Dialect getDialect() {
        return new PostgresDialect();
    }

}
