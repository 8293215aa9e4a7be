/*
 * Plugs Hive into the JDBC delegation, returning a new HiveDialect on each getDialect call.
 */
package io.lornelix.jdbc.external.hive;

import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.jdbc.external.Dialect;

public class HiveDelegation extends JDBCDelegation {

    @Override
    public Dialect getDialect() {
        return new HiveDialect();
    }
}
