/*
 * Gives JDBC delegation a new DenodoDialect on every getDialect call.
 */
package io.lornelix.jdbc.external.denodo;

import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.jdbc.external.Dialect;

public class DenodoDelegation extends JDBCDelegation {
    @Override
    public Dialect getDialect() {
        return new DenodoDialect();
    }
}
