package io.lornelix.jdbc.external.oracle;

import io.lornelix.Field;
import io.lornelix.conf.ConfJdbcOptions;
import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.tree.SQL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class OracleDialect extends Dialect {

    @Override
    public String getName() {
        return "ORACLE";
    }

    @Override
    public boolean useBackQuote() {
        // Oracle quotes identifiers with double quotes, not backquotes.
        return false;
    }

    @Override
    public Dialect showTables(String database) {
        position = 0;
        // Lists the tables of every owner except the listed system schemas, ordered by owner and
        // then by table name.
        sb.append("SELECT owner, table_name FROM all_tables WHERE owner NOT IN ('SYS', 'APPQOSSYS', 'CTXSYS', 'OUTLN', 'RDSADMIN', 'DBSNMP', 'SYSTEM') ORDER BY owner, table_name");
        return this;
    }

    @Override
    public AbstractConverter getConverter(ExternalTable table) {
        return new OracleConverter(this, table);
    }

    @Override
    public int aliasMaxLength() {
        return ConfJdbcOptions.EXTERNAL_FIELD_MAX_SIZE.getInt();
    }

    @Override
    public Dialect newInstance() {
        return new OracleDialect();
    }

    @Override
    public String rewriteAliasesIfNeeded(String statement, SQL sql) {
        int maxLength = aliasMaxLength();
        List<String> localAliases = new ArrayList<>();
        if (localAliases.isEmpty()) {
            localAliases.addAll(aliases.values());
        }
        //Add all selectnames to the localAliases
        if (sql.selectName != null) {
            localAliases.addAll(Arrays.asList(sql.selectName));
        }

        // We remove all nulls and duplicates and we sort them by size.
        // The idea is to replace the longest fields before the smallest ones.
        localAliases = localAliases.stream().filter(Objects::nonNull).distinct()
                .sorted((v1, v2) -> v2.length() - v1.length()).collect(Collectors.toList());

        for (int i = 0; i < localAliases.size(); i++) {
            String alias = localAliases.get(i);
            if (alias.length() > maxLength) {
                // Each over-long alias gets its own generated alias. String.replace swaps every
                // occurrence anywhere in the statement, so the longest aliases have to go first.
                String newAlias = createAlias();
                // Aliases longer than the maximum length are replaced by a short generated one.
                statement = statement.replace(alias, newAlias);
            }
        }
        return statement;
    }

    @Override
    public void addLimitInWhereClause(int limit) {
        // Integer.MAX_VALUE is treated as no limit. translateLimit adds one to the limit, and that
        // would overflow to a negative bound.
        if (Integer.MAX_VALUE != limit) {
            translateLimit(limit);
        }
    }

    @Override
    public boolean isLimitInWhereClause() {
        // Oracle has no LIMIT clause, so the row limit goes into the WHERE clause through ROWNUM.
        // For that reason addLimit and limit append nothing.
        return true;
    }

    @Override
    public Dialect addLimit(int limit) {
        // Nothing
        return this;
    }


    @Override
    public Dialect limit(int x) {
        position = 0;
        // Nothing
        return this;
    }

    @Override
    protected void doTruncTimeStamp(AbstractConverter converter, String fieldTimestampPrecision, StringBuilder sb, String evalFieldName) {
        // Second and millisecond precision leave the field untouched. Coarser precisions wrap it
        // in TRUNC with the converter's format.
        if (Field.TimeStampPrecision.isSecondOrMS(fieldTimestampPrecision)) {
            // No truncation needed for second or millisecond precision
            sb.append(evalFieldName);
        } else {
            /*
             * Oracle needs a fields precision truncation like:
             *
             * Select distinct trunc(FIELD1, 'HH24') FROM TABLENAME Select
             * distinct trunc(FIELD1, 'MI') FROM TABLENAME Select distinct
             * trunc(FIELD1, 'DD') FROM TABLENAME
             */
            sb.append("TRUNC(");
            sb.append(evalFieldName);
            sb.append(", '").append(converter.formatDate(fieldTimestampPrecision)).append("')");
        }
    }

    /**
     * add max rows at the ResultSet
     * e.g : SELECT FIELD1 FROM TABLENAME WHERE .... AND ROWNUM < limit + 1;
     *
     * @param limit
     */
    private void translateLimit(int limit) {
        // For a limit of 10 this appends " ROWNUM < 11", which keeps ten rows.
        sb.append(" ROWNUM < ").append(limit + 1);
    }
}
