/*
 * Adapts the Redshift dialect for PostgreSQL. It reports database listing as supported and builds
 * that listing query from pg_database. It also hands out PostgresConverter instances and fresh
 * PostgresDialect objects.
 */
package io.lornelix.jdbc.external.postgresql;

import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.jdbc.external.redshift.RedshiftDialect;

public class PostgresDialect extends RedshiftDialect {

    @Override public boolean shouldShowDatabases() {
        return true;
    }

    @Override public Dialect showDatabases() {
        // position is reset before the query text is appended to the inherited builder sb.
        position = 0;
        sb.append("SELECT datname from pg_database");
        return this;
    }

    @Override
    public Dialect newInstance() {
        return new PostgresDialect();
    }

    @Override
    public AbstractConverter getConverter(ExternalTable t) {
        return new PostgresConverter(this, t);
    }

    @Override
    public String getName() {
        return "POSTGRES";
    }
}
