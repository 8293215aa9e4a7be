/*
 * Dialect that holds only a name, which newInstance copies and getName returns. For any table,
 * getConverter returns a HiveConverter built on a new HiveDialect instead of this instance, so the
 * name plays no part in expression conversion.
 */
package io.lornelix.jdbc.external.sql;

import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.jdbc.external.hive.HiveConverter;
import io.lornelix.jdbc.external.hive.HiveDialect;

public class SQLDialect extends Dialect {
    private final String name;

    public SQLDialect(String name) {
        this.name = name;
    }

    @Override
    public Dialect newInstance() {
        return new SQLDialect(name);
    }

    @Override
    public AbstractConverter getConverter(ExternalTable table) {
        return new HiveConverter(new HiveDialect(), table);
    }

    @Override
    public String getName() {
        return name;
    }
}
