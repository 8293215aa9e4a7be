/*
 * Records one executed SQL statement in serializable form and rebuilds its parsed form on demand.
 * storeExecution saves the schema, table and index names, the full-index flag, the start time, and
 * store objects for the select, where, join and aggregate trees. Transient fields hold the parsed
 * form and are filled only by instantiate, which re-parses the stores against the current schema.
 * All getters from AbstractSQLPlan return these transient values, which are null until instantiate
 * has run. nbHit counts how many executions this plan stands for.
 */
package io.lornelix.admin;

import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.admin.analyser.AggregateStore;
import io.lornelix.admin.analyser.FieldStore;
import io.lornelix.admin.analyser.JoinStore;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.GenericJoin;
import io.lornelix.tree.Parser;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IncrementalSQLPlan implements AbstractSQLPlan, Serializable {

    private static final long serialVersionUID = -1998216253461447136L;

    private static final Logger LOGGER = LogManager.getLogger(IncrementalSQLPlan.class);

    private String schemaName;

    private String tableName;

    private String indexName;

    /**
     * Read by instantiate to register parser aliases before any store is parsed.
     */
    private final Map<String, String> aliases = new HashMap<>();

    /**
     * Select fields, plus column references taken from joins that are not stored whole.
     */
    private final List<FieldStore> fieldStore = new ArrayList<>();

    private final List<FieldStore> whereStore = new ArrayList<>();

    private final List<JoinStore> joinStore = new ArrayList<>();

    private final List<AggregateStore> aggregateStore = new ArrayList<>();

    private final List<AggregateStore> aggregateMultiStore = new ArrayList<>();

    private boolean fullIndex;

    private LocalDateTime start;

    /**
     * A new plan counts as one hit.
     */
    private int nbHit = 1;

    /**
     * Not serialized; rebuilt by instantiate.
     */
    private transient VTable vtable;

    private transient Table index;

    private transient List<Tree> fields;

    private transient List<Tree> where;

    private transient List<GenericJoin> joins;

    private transient Map<String, AggregateOp> aggregates;

    private transient Map<String, AggregateOp> aggregatesMulti;

    public void instantiate() {
        // Runs once; if rebuilding fails, vtable stays null and the next call retries.
        if (vtable != null)
            return;

        // A stream without nbHit leaves it 0, because deserialization does not run field
        // initializers; such a plan counts as one hit.
        if (nbHit == 0)
            nbHit = 1;

        // Collections are rebuilt on each attempt, so a retry after a failure does not keep trees
        // from the failed attempt.
        fields = new ArrayList<>();
        where = new ArrayList<>();
        joins = new ArrayList<>();
        aggregates = new HashMap<>();
        aggregatesMulti = new HashMap<>();
        try {
            vtable = Schemas.getVTable(schemaName, tableName);
            // Null when the execution used no named index table.
            index = indexName != null ? vtable.getTable(indexName) : null;

            Parser parser = new Parser(vtable);
            aliases.entrySet().stream().forEach(a -> parser.addAlias(a.getKey(), Schemas.extractVTable(a.getValue())));

            for (FieldStore fs : fieldStore) {
                Tree t = fs.instantiate(parser, vtable);
                // Stores that yield no tree are skipped; join stores below are always added.
                if (t != null)
                    fields.add(t);
            }

            for (FieldStore fs : whereStore) {
                Tree t = fs.instantiate(parser, vtable);
                if (t != null)
                    where.add(t);
            }

            for (JoinStore js : joinStore)
                joins.add(js.instantiate(parser, vtable));

            for (AggregateStore agg : aggregateStore)
                agg.instantiate(parser, vtable, aggregates);

            for (AggregateStore agg : aggregateMultiStore)
                agg.instantiate(parser, vtable, aggregatesMulti);
        } catch (Exception exc) {
            vtable = null;
            LOGGER.error("Fail instantiating plan.", exc);
        }
    }

    public void incrementHit() {
        nbHit++;
    }

    public int getNbHit() {
        return nbHit;
    }

    public boolean isFullIndex() {
        return fullIndex;
    }

    /**
     * Strictly later than hour:minute, ignoring seconds: a start at 14:30 gives false for (14, 30)
     * and true for (14, 29).
     */
    public boolean isAfter(int hour, int minute) {
        return start.getHour() > hour || (start.getHour() == hour && start.getMinute() > minute);
    }

    @Override
    public VTable getVTable() {
        return vtable;
    }

    @Override
    public Table getTable() {
        return index;
    }

    @Override
    public List<Tree> getSelect() {
        return fields;
    }

    @Override
    public List<Tree> getWhere() {
        return where;
    }

    @Override
    public List<GenericJoin> getJoins() {
        return joins;
    }

    @Override
    public Map<String, AggregateOp> getAggregates() {
        return aggregates;
    }

    @Override
    public Map<String, AggregateOp> getMultiSourceAggregates() {
        return aggregatesMulti;
    }

    /**
     * Fills the serializable fields from an executed statement; repeated calls append to the store
     * lists again.
     */
    public void storeExecution(SQL sql, LocalDateTime start) {
        // Names come from the real VTable of the statement.
        VTable vt = sql.getRealVTable();
        schemaName = vt.getSchema().getName();
        tableName = vt.getName();
        indexName = sql.getTable() != null ? sql.getTable().getName() : null;
        fullIndex = isFullIndex(sql);
        this.start = start;
        // Used only for joins stored whole. Prejoins are resolved only when the statement's table
        // has a join.
        Tree.SourceGeneration generator = new Tree.SourceGeneration(vt.getName(), true, false);
        generator.setUseAliases(true);
        generator.shouldResolveSubQueries(true);
        generator.shouldResolvePrejoin(sql.getTable() != null ? sql.getTable().hasJoin() : false);
        generator.shouldCollectAliases(true);

        for (Tree t : sql.select)
            fieldStore.add(new FieldStore(t));

        // Where trees come through ParsedSQLPlan.getWhere rather than directly from sql.
        for (Tree t : ParsedSQLPlan.getWhere(sql))
            whereStore.add(new FieldStore(t));

        for (GenericJoin j : sql.getParsedJoins())
            handleNotCachableJoin(vt, j, generator);

        for (Map.Entry<String, AggregateOp> op : sql.getAggregateSource().entrySet())
            aggregateStore.add(new AggregateStore(op.getKey(), op.getValue()));

        for (Map.Entry<String, AggregateOp> op : sql.getAggregateMultiSource().entrySet())
            aggregateMultiStore.add(new AggregateStore(op.getKey(), op.getValue()));
    }

    /**
     * Cachable and cross joins are stored whole. For any other join, only the column references
     * from both sides that belong to the main vtable are kept. They are added as select fields,
     * skipping ones fieldStore already contains.
     */
    private void handleNotCachableJoin(VTable vtable, GenericJoin join, Tree.SourceGeneration generator) {
        if (join.isCachable() || join.isCross()) {
            joinStore.add(new JoinStore(join, generator));
        } else {
            List<RefTree> references = new ArrayList<>();

            // The same list receives both kinds of reference that getReferences collects.
            join.getLeft().getReferences(references, references);
            join.getRight().getReferences(references, references);
            references.removeIf(ref -> !vtable.equals(ref.getOriginalVTable()));

            for (Tree t : references) {
                FieldStore store = new FieldStore(t);
                if (!fieldStore.contains(store))
                    fieldStore.add(store);
            }
        }
    }

    /**
     * True when the statement reads no columns, or when its table has a join and every read column
     * is a join key. For example, columns {2, 5} that are both join keys give true, and a single
     * non-key column gives false.
     */
    private boolean isFullIndex(SQL sql) {
        int[] columns = sql.columnIds;
        if (columns.length == 0)
            return true;
        else if (sql.getTable() != null && sql.getTable().hasJoin()) {
            for (int c : columns) {
                if (!sql.getTable().valFields[c].isJoinKey())
                    return false;
            }
            return true;
        }
        return false;
    }

}
