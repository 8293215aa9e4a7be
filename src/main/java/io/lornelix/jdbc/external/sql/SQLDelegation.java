/*
 * Supplies generic SQL sources with a dialect named after the given Drivers value. It hands JDBC
 * URL building to that driver, passing url, database and parameters; externalSource is not passed
 * on.
 */
package io.lornelix.jdbc.external.sql;

import io.lornelix.jdbc.Drivers;
import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.jdbc.external.Dialect;

import java.util.Map;

public class SQLDelegation extends JDBCDelegation{
    private final Drivers driver;

    public SQLDelegation(Drivers driver) {
        this.driver = driver;
    }

    @Override
    public Dialect getDialect() {
        return new SQLDialect(this.driver.name());
    }

    @Override
    public String generateJDBCUrl(String url, String externalSource, String database, Map<String, String> parameters) {
        return this.driver.createJDBCURL(url, database, parameters);
    }
}
