/*
 * Describes Denodo to the JDBC layer: its name, double-quoted identifiers, boolean support and
 * DenodoConverter for expressions. It also builds the LIST DATABASES and LIST VIEWS commands used
 * for browsing and reads table names from column 1 of their results.
 */
package io.lornelix.jdbc.external.denodo;

import io.lornelix.Field;
import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalShowTable;
import io.lornelix.jdbc.external.ExternalTable;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Dialect for Denodo usage
 */
public class DenodoDialect extends Dialect {

    @Override
    public Dialect newInstance() {
        return new DenodoDialect();
    }

    @Override
    public String getName() {
        return "DENODO";
    }

    @Override
    public AbstractConverter getConverter(ExternalTable table) {
        return new DenodoConverter(this, table);
    }

    @Override
    public char getQuoteToUse() {
        return '"';
    }

    @Override
    public boolean supportBoolean() {
        return true;
    }

    @Override
    public boolean shouldShowDatabases() {
        return true;
    }

    @Override
    public Dialect showDatabases() {
        // position is reset to 0 before the command is appended to the inherited builder, and the
        // dialect is returned so calls can chain.
        position = 0;
        sb.append("LIST DATABASES");
        return this;
    }

    @Override
    public ExternalShowTable formatShowTable(String databaseOrSchema, ResultSet resultSet) throws SQLException {
        // Only column 1 is read, and the first ExternalShowTable argument is null.
        String table = resultSet.getString(1);
        return new ExternalShowTable(null, databaseOrSchema, table);
    }

    @Override
    public Dialect showTables(String database) {
        // views are listed in place of tables
        position = 0;
        // The database name is appended unquoted.
        sb.append("LIST VIEWS ALL ON ");
        sb.append(database);
        return this;
    }

    @Override
    protected void doTruncTimeStamp(AbstractConverter converter, String fieldTimestampPrecision, StringBuilder sb, String evalFieldName) {
        // Second or millisecond precision writes the field unchanged. Other precisions give
        // TRUNC(field, 'fmt'), with fmt passed through the converter's formatDate, so mm becomes
        // mi.
        if (Field.TimeStampPrecision.isSecondOrMS(fieldTimestampPrecision)) {
            sb.append(evalFieldName);
            return;
        }
        sb.append("TRUNC(").append(evalFieldName).append(", '");
        sb.append(converter.formatDate(fieldTimestampPrecision));
        sb.append("')");
    }
}
