package io.lornelix.jdbc;

import io.lornelix.Delegate;
import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.server.events.QueryExternalInformation;
import io.lornelix.server.query.QueryCommon;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.Join;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SQL;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fill the datastructure with JDBCDelegation
 */

public class IndexFiller {
    private final QueryCommon query;
    private final QueryExternalInformation externalInformation;
    private final JDBCDelegation.SQLBuilder builder;
    private final Delegate jdbcDelegation;
    private final Table table;
    private String user;

    /**
     * @param jdbcDelegation      jdbcDelegation to use for running the queries
     * @param table               index to build
     * @param sql                 original query
     * @param query               query
     * @param externalInformation the delegate context information. This is only used for passing some informations to the JDBCDelegate.
     */
    public IndexFiller(
            Delegate jdbcDelegation,
            Table table,
            SQL sql,
            QueryCommon query,
            QueryExternalInformation externalInformation) {
        this.query = query;
        this.externalInformation = externalInformation;
        this.jdbcDelegation = jdbcDelegation;
        this.table = table;
        this.builder = new JDBCDelegation.SQLBuilder(sql);
        // sql is null when built through the user-based constructor; the user then comes only from
        // that argument.
        if (sql != null) {
            user = sql.user;
        }
    }

    public IndexFiller(
            Delegate jdbcDelegation,
            Table table,
            QueryExternalInformation externalInformation,
            String user) {
        // With no query, no query id is set and no error is copied back after fetching.
        this(jdbcDelegation, table, null, null, externalInformation);
        this.user = user;
    }

    public JDBCDelegation.SQLBuilder getBuilder() {
        return builder;
    }

    public Table getTable() {
        return table;
    }

    /**
     * Build the datastructure table.
     *
     * @param fetcher as LineFetcher
     */
    public void buildIndex(JDBCDelegation.LineFetcher fetcher) {
        // contains all fields. some of them are simply filled with null. this is only used for the insert method in index.
        Field[] fields = table.getFieldArray();
        // contains all ops. some of them have no information as a sql query is generated for each op..
        AggregateOp[] ops = table.getAggregates();
        Set<Field> aggregatedFields = aggregatedFields(ops);
        ArrayList<Field> fieldWithNoAggregates = new ArrayList<>();
        ArrayList<Field> allFields = new ArrayList<>();

        // Join keys never become columns. Dimensions, fields not referenced by any aggregate, and
        // plain value fields that are not aggregate fields all go to the grouping columns, each
        // added once.
        for (Field f : fields) {
            if (!f.isJoinKey()) {
                if (f.isDim || !aggregatedFields.contains(f))
                    fieldWithNoAggregates.add(f);
                if (f.isValue() && !f.isAggregateField()) {
                    if (!fieldWithNoAggregates.contains(f)) {
                        fieldWithNoAggregates.add(f);
                    }
                }

                allFields.add(f);
            }
        }

        // Both branches use the same fields; count distincts are only handed to the builder
        // separately.
        List<AggregateOp> cd = checkCountDistinct(ops);
        if (!cd.isEmpty()) {
            // a count distinct
            fields = fieldWithNoAggregates.toArray(new Field[0]);
            builder.setCountDistincts(cd);
        } else {
            fields = fieldWithNoAggregates.toArray(new Field[0]);
        }
        if (query != null) {
            builder.setQueryId(query.getUniqueId());
        }

        builder.setFields(fields);
        builder.setOps(ops);

        if (!table.getJoins().isEmpty()) {
            builder.setJoins(table.getJoins().toArray(new Join[0]));
        }
        // Buffers for fetchLines. Field slots are pre-filled with the string "NULL". Example: 3
        // ops with 1 DISTINCT gives 2 aggregate slots and 1 count slot.
        String[] insLine = new String[fields.length];
        Object[] aggLine = new Object[ops.length - cd.size()];
        Object[] countLine = new Object[cd.size()];
        for (int i = 0; i < insLine.length; i++) {
            insLine[i] = "NULL";
        }

        try {
            jdbcDelegation.fetchLines(builder, insLine, aggLine, countLine, externalInformation, fetcher, this.user);
        } finally {
            // Runs even when fetchLines throws, so the delegate's error always reaches the query.
            if (query != null) {
                query.setError(jdbcDelegation.getError());
            }
        }

    }

    /**
     * Returns the DISTINCT aggregates in ops order; their count sizes countLine.
     */
    private List<AggregateOp> checkCountDistinct(AggregateOp[] ops) {
        List<AggregateOp> list = new ArrayList<>();
        for (AggregateOp a : ops) {
            if (a.getAggregateFunction() == AggregateOp.Funct.DISTINCT) {
                list.add(a);
            }
        }
        return list;
    }

    private Set<Field> aggregatedFields(AggregateOp[] ops) {
        if (ops == null) return new HashSet<>();
        Set<Field> result = new HashSet<>();

        for (AggregateOp op : ops) {
            List<RefTree> lst = new ArrayList<>();
            // The same list receives both reference collections.
            op.getDeepReferences(lst, lst);
            for (RefTree t : lst) {
                Field field = t.getField();
                if (field != null) {
                    result.add(field);
                }
            }
        }

        return result;
    }
}
