/*
 * Resolves the joins of a SELECT held in the owner Parser's join list and writes the outcome into
 * the shared SQL object. prepareJoin runs first: it puts the pushed-up joins in front, numbers
 * every join by its list position, ties each WHERE column reference to a join, and for the old
 * syntax moves equality terms from the WHERE into join clauses. completeJoins comes next: it
 * checks that the table kinds agree, binds each join to an index or a generated sub-query, and
 * resolves every reference's field. If setPreJoinIndex was called, it may then replace all the
 * joins with that index. matchJoin independently tests whether an index's stored joins match the
 * query's joins.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.tree.BoolAnds;
import io.lornelix.tree.BoolEqual;
import io.lornelix.tree.Join;
import io.lornelix.tree.Parser;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class ParseJoin {

    private final Parser owner;
    private final SQL sql;
    /**
     * When set, joins that this index already holds are skipped by buildJoins, and
     * transformPreJoin may drop them; null disables both.
     */
    private Table preJoinIndex;

    /**
     * A non-external FROM table allows no external joins, and an external one needs every join to
     * be external; for example, an external FROM with 3 joins of which 2 are external gives 2 != 3
     * and throws.
     */
    public static void checkTablesAreAllExternalOrNot(VTable vtable, List<Join> joins) throws StandardException {
        long countExternal = joins.stream().filter(j -> j.isExternalTable()).count();
        if (!vtable.isExternal() && countExternal > 0 || vtable.isExternal() && countExternal != joins.size())
            throw new StandardException(
                    "You cannot do a JOIN. All tables must be from the same kind (external or not external)");
    }

    public ParseJoin(Parser owner) {
        this.owner = owner;
        this.sql = owner.getSql();
    }

    public void setPreJoinIndex(Table t) {
        preJoinIndex = t;
    }

    public void prepareJoin(Tree where, List<Tree> whereAnds, boolean isOldSyntax) throws StandardException {
        List<Join> joins = owner.getJoins();
        int joinIdx = 0;
        List<Join> joinsPushup = owner.getJoinsPushup();
        if (joinsPushup != null) {
            // Walking backwards while inserting at index 0 keeps the pushed-up joins in their own
            // order: pushup [A,B] with joins [C] gives [B,C], then [A,B,C].
            for (int n = joinsPushup.size() - 1; n >= 0; n--) {
                joins.add(0, joinsPushup.get(n));
            }
            sql.hasJoin = joins.size() > 0;
        }
        // Joins are numbered 0.. after the pushed-up joins are prepended, matching their list positions.
        for (Join j: joins)
            j.setIdentifier(joinIdx++);
        // Each WHERE column reference is tied to a join through its real table name, its table's
        // schema and its table alias.
        if (where != null) {
            List<RefTree> refs = new ArrayList<>();
            where.getDeepReferences(refs, refs);

            for (RefTree r: refs) {
                String tableName = owner.getTableRealName(r.getTableName());
                computeJoinId(r, r.getVTable().getSchema().getName(), tableName, r.getTableAliasName(), r.fieldName);
            }
        }
        if (isOldSyntax) {
            parseOldJoinsWhere(whereAnds);
        }
        // concatTrees runs on every join only after the identifiers and old-syntax clauses are in
        // place.
        owner.getJoins().stream().forEach(j -> j.concatTrees());
    }

    /**
     * Returns whether the pre-join index replaced the joins. A dimension FROM table requires every
     * join to be on a dimension table.
     */
    public boolean completeJoins(List<RefTree> vrefRight, List<Tree> whereAnds) throws StandardException {
        List<Join> joins = owner.getJoins();

        if (joins.size() > 0) {
            if (sql.vtable.isDimensionTable()) {
                long count = owner.getJoins().stream().filter(j -> j.isDimensionTable()).count();
                if (count != owner.getJoins().size())
                    throw new StandardException(
                            "You cannot do a JOIN if the FROM table is a dimension table and not all tables are dimension tables.");
            }

            checkTablesAreAllExternalOrNot(sql.vtable, owner.getJoins());
            buildJoins(vrefRight, whereAnds);
        }
        // parsedJoins is copied before transformPreJoin can remove joins, so it keeps the full
        // list.
        sql.parsedJoins = new ArrayList<>(joins);
        boolean preJoinUsed = false;
        if (preJoinIndex != null) {
            preJoinIndex.initJoins();
            preJoinUsed = transformPreJoin(whereAnds);
        }

        sql.joins = joins.toArray(new Join[joins.size()]);
        sql.hasJoin = joins.size() > 0;
        return preJoinUsed;
    }

    /**
     * For each join on a known, non-external table that the pre-join index does not already hold,
     * it either binds the table's main index directly or builds a sub-query selecting the columns
     * the join needs. A second pass then resolves the field and type of every reference, nested
     * ones included.
     */
    private void buildJoins(List<RefTree> joinRefs, List<Tree> whereAnds) throws StandardException {
        List<Join> joins = owner.getJoins();
        int i = 0;
        // A snapshot of the caller's references, so each join starts from them and not from the
        // select references that earlier joins appended.
        List<RefTree> original = new LinkedList<>(joinRefs);
        for (Join join: joins) {
                VTable current = owner.getVTable(join.getSchemaName(), join.getTableName());
                if (current == null || current.isExternal())
                    continue;
                if (preJoinIndex != null) {
                    long nbPrejoinMatch = preJoinIndex.getJoins().stream().filter(j -> j.equalsWithoutAlias(join)).count();
                    if (nbPrejoinMatch > 0) {
                        continue;
                    }
                }
                // A table with no index has a null main table and is bound directly below.
                Table table = (current.tables.isEmpty()) ? null : current.getMain();
                List<RefTree> toAdd = new LinkedList<>();
                for (Tree t : owner.getSelect()) {
                    t.forceGetReferences(null, toAdd);
                }
                // and those of the HAVING's aggregates, which the select list may not hold
                for (Tree a : sql.getAggregates()) {
                    a.forceGetReferences(null, toAdd);
                }

                // Select-list references, those of its aggregates included, are kept by table name
                // alone (schema is not compared). They are also added to joinRefs so the final loop
                // resolves their fields.
                toAdd = toAdd.stream().filter(t -> t.getVTable().getName().equals(join.getTableName()))
                        .collect(Collectors.toList());
                joinRefs.addAll(toAdd);
                List<RefTree> copy = new LinkedList<>(original);
                List<RefTree> duplicates = new LinkedList<>();
                copy.addAll(toAdd);

                List<RefTree> fields = table == null ? null : join.collectFields(table, copy, duplicates, joins);
                // A table with no main index, or with all its data on the node, is joined directly
                // without a sub-query, unless its main index only stores (ALL) a column the join reads.
                if (table == null || table.hasFlag(Table.Flag.ALL_DATA_ON_NODE) && !readsStoredColumn(table, fields)) {
                    join.setIndex(table);
                    i++;
                    continue;
                }
                // WHERE terms that are not join conditions add the columns they read on this table
                // and join id, so the sub-query also returns them.
                addCrossJoinWhereClause(fields, whereAnds, current, joins.indexOf(join));
                // A cross join that reads no column of the table still pairs with all its rows, from
                // every node: its sub-query selects 1.
                if (!fields.isEmpty() || join.isCross()) {
                    // With fields a and b the text becomes "select <join name>.`a`,<join name>.`b`
                    // from `schema`.`table`", plus any pushed-down where; a cross join with no
                    // fields selects "1" instead.
                    StringBuilder sb = new StringBuilder(fields.isEmpty() ? "1" : "");

                    for (RefTree ref: fields) {
                        if (sb.length() > 0)
                            sb.append(',');

                        join.addQuotedName(sb);

                        sb.append(".").append("`").append(ref.fieldName).append("`");

                    }
                    sb.append(" from `").append(join.getSchemaName()).append("`.`").append(join.getTableName()).append("`");
                    String swhere = getWherePushDown(join.getLeftCols(), join.getRightCols());
                    if (swhere.length() > 0) {
                        sb.append(" where ").append(swhere);
                    }

                    // i counts only the joins bound so far, since it is not incremented for
                    // skipped joins; for example, the second bound join on table t gets the
                    // sub-query name "select_t1".
                    VTable vtable = owner.createFactJoinSubQuery("select " + sb, "select_" + join.getTableName() + i,
                            current);

                    // The references, duplicates included, are moved onto the sub-query's main
                    // index so that they read its columns.
                    table = vtable.getMain();
                    for (RefTree ref: fields) {
                        updateJoinField(vtable, table, ref);
                    }

                    for (RefTree ref: duplicates) {
                        updateJoinField(vtable, table, ref);
                    }
                }

                join.setIndex(table);
                i++;
        }
        List<RefTree> all = new ArrayList<>();
        all.addAll(joinRefs);
        for (RefTree ref: joinRefs) {
            ref.getDeepReferences(all, all);
        }
        // Fields are looked up first in the table's main index, then in the table itself, then in
        // the table behind the reference's alias.
        for (RefTree ref: all) {
            Field f = null;
            VTable t = ref.getVTable();
            if (t.getMain() != null)
                f = t.getMain().getField(ref);
            if (f == null)
                f = t.getField(ref);
            if (f == null && ref.getTableAlias() != null)
                f = ref.getTableAlias().getTable().getField(ref);
            ref.field = f;
            ref.type = SQL.getType(ref.field.type);
        }
    }

    /**
     * Whether a column read by a join is one that the index stores, not one of its keys: a join reads
     * the keys of the index it is given.
     */
    private static boolean readsStoredColumn(Table table, List<RefTree> fields) {
        // Columns that the index does not know are ignored here.
        return fields.stream().map(table::getField).anyMatch(f -> f != null && !f.isDimension());
    }

    /**
     * Points ref at the index's field without a check and at the sub-query table. If the aliased
     * table defines the column as calculated, its calculation source, tree and expression flag are
     * copied onto the field.
     */
    private void updateJoinField(VTable table, Table index, RefTree ref) {
        ref.field = index.getFieldNoCheck(ref);
        ref.type = SQL.getType(ref.field.type);
        ref.setVTable(table);

        if (ref.getTableAlias() != null) {
            final VTable tt = ref.getTableAlias().getTable();
            final Field f = tt.getField(ref.fieldName);
            if (f != null && f.calcSource != null) {
                ref.field.setCalculationSource(f.getCalculationSource());
                ref.field.setCalcTree(f.getCalculationTree());
                ref.field.setExpression(f.isExpression());
            }
        }
    }

    /**
     * Terms whose references span two or more tables are join conditions and are skipped; the rest
     * add their unseen columns on this table and join id to fields.
     */
    private void addCrossJoinWhereClause(List<RefTree> fields, List<Tree> whereAnds, VTable table, int joinId) {
        if (whereAnds == null || fields.isEmpty())
            return;
        for (Tree tree: whereAnds) {
            List<RefTree> references = new ArrayList<>();
            tree.getReferences(references, references);
            if (!isOldJoin(references)) {
                for (RefTree where: references) {
                    if (!fields.contains(where) && table.equals(where.getVTable()) && where.getJoinIdentifier() == joinId)
                        fields.add(where);
                }
            }
        }
    }

    /**
     * References to t1.a and t2.b count 2 distinct tables and so form an old-style join; null
     * tables are ignored.
     */
    private boolean isOldJoin(List<RefTree> references) {
        long nbDifferentTables = references.stream()
                .map(r -> r.getVTable())
                .filter(Objects::nonNull)
                .distinct()
                .count();

        return nbDifferentTables >= 2L;
    }

    /**
     * Pairs left and right columns by position, so right must be at least as long as left. When
     * ParserUtils.findEqualRef yields exactly one term for the left column's name, it emits
     * "rightColumn=<that term's source>", joined with " and ". For example, left a, right b and a
     * single match 5 give "b=5".
     */
    private String getWherePushDown(List<Tree> left, List<Tree> right) {
        if (left == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < left.size(); n++) {
            if (left.get(n) instanceof RefTree && right.get(n) instanceof RefTree) {
                RefTree refLeft = ((RefTree) left.get(n));
                RefTree refRight = ((RefTree) right.get(n));

                List<Tree> equals = new ArrayList<>();
                ParserUtils.findEqualRef(sql.getWhere().getTree(), refLeft.fieldName, equals);
                if (equals.size() == 1) {
                    if (sb.length() > 0)
                        sb.append(" and ");
                    sb.append(refRight.fieldName + '=');
                    equals.get(0).getSource(sb, new Tree.SourceGeneration(null, false, false));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Adds tree once, as soon as any of its references belongs to the join.
     */
    private void searchClause(Join join, Tree tree, List<RefTree> refs, List<Tree> clauses) {
        for (RefTree ref: refs) {
            if (ref.getJoinIdentifier() == join.getIdentifier()) {
                clauses.add(tree);
                return;
            }
        }
    }

    /**
     * Returns -1 for an empty list; join ids 0 and 2 give 2.
     */
    public int getMaxJoinId(List<RefTree> refs) {
        int max = -1;
        for (RefTree ref: refs) {
            if (ref.getJoinIdentifier() > max)
                max = ref.getJoinIdentifier();
        }
        return max;
    }

    /**
     * For each old-format join, it gathers the equality terms tied to it and installs them as an
     * AND clause, or null when there are none. A term with only right-side references of two or
     * more goes only to the join with the highest id among them, so a term linking joins 0 and 1
     * goes to join 1. Taken terms are removed from whereAnds, so later joins cannot take them, and
     * the rest are kept as the WHERE without join clauses.
     */
    private void parseOldJoinsWhere(List<Tree> whereAnds) throws StandardException {
        List joins = owner.getJoins();
        JoinPlanBuilder builder = new JoinPlanBuilder(owner);

        if (whereAnds != null) {
            for (int n = 0; n < joins.size(); n++) {
                Join join = (Join) joins.get(n);
                if (join.isOldFormat()) {

                    List<Tree> clauses = new ArrayList<>();
                    for (Tree tree: whereAnds) {
                        if (tree instanceof BoolEqual) {
                            List<RefTree> vrefLeft = new ArrayList<>();
                            List<RefTree> vrefRight = new ArrayList<>();
                            tree.getReferences(vrefLeft, vrefRight);
                            if (vrefLeft.size() > 0) {
                                searchClause(join, tree, vrefRight, clauses);
                            } else if (vrefRight.size() >= 2) {
                                int id = getMaxJoinId(vrefRight);
                                if (id == join.getIdentifier())
                                    searchClause(join, tree, vrefRight, clauses);
                            }
                        }
                    }

                    if (clauses.size() > 0) {
                        BoolAnds ands = new BoolAnds();
                        ands.setOps(clauses);
                        builder.setJoinClause(join, ands);
                        for (Tree clause: clauses)
                            whereAnds.remove(clause);
                    } else {
                        builder.setJoinClause(join, null);
                    }
                }
            }
            sql.getWhereWithoutJoinClauses().addAll(whereAnds);
        } else {
            for (Join join: owner.getJoins())
                builder.setJoinClause(join, null);
        }
    }

    public void computeJoinId(Tree ref, String schema, String tableName, String aliasName, String colName) throws
            StandardException {
        List<Join> joins = owner.getJoins();
        // It has no effect when the query has no joins or ref is not a column reference.
        if (ref instanceof RefTree && !joins.isEmpty()) {
            RefTree refTree = (RefTree) ref;
            VTable vTable;
            // Without a table name the column is looked up among the tables and the joins, and a
            // matching join supplies both the table and its alias.
            if (tableName == null) {
                vTable = owner.getVTableByColumn(colName);
                Join j = owner.getJoinByColumn(colName);
                if (vTable == null && j == null)
                    throw new StandardException("Unknown column " + colName);
                if (j != null) {
                    vTable = j.getVTable().get();
                    aliasName = j.getAlias() != null ? j.getAlias().getAlias() : null;
                }
            } else {
                vTable = owner.getVTable(schema, tableName);
            }

            // A reference to the FROM table that carries no join alias keeps no join id.
            if (!refTree.hasJoinAlias(owner.getJoins())) {
                if (vTable.getName().equals(sql.vtable.getName()) && sql.vtable.getSchema().getName().equals(schema)) {
                    return;
                }
            }

            // A match by alias is tried first, then a match by table name.
            if (searchJoin(refTree, vTable, tableName, aliasName, colName, true))
                return;
            searchJoin(refTree, vTable, tableName, aliasName, colName, false);
        }
    }

    /**
     * Only joins in the table's schema are considered, and a match also needs a cross join or the
     * join's table to have the column. The join id is the join's list position, and it is set
     * together with the table before the field lookup. The method therefore returns false with
     * both already set when no field is found.
     */
    public boolean searchJoin(RefTree refTree, VTable vTable, String tableName, String aliasName, String colName,
            boolean byAlias) {
        List<Join> joins = owner.getJoins();
        for (int n = 0; n < joins.size(); n++) {
            Join join = joins.get(n);
            if (vTable.getSchema().getName().equals(join.getSchemaName())) {
                String joinAlias = join.getAlias() != null ? join.getAlias().getAlias() : null;
                boolean found;
                if (byAlias) {
                    found = aliasName != null && aliasName.equals(joinAlias);
                } else {
                    found = vTable.getName().equals(joins.get(n).getTableName());
                }
                VTable vt = join.getVTable().orElse(null);
                if (found && (join.isCross() || vt != null && vt.getField(colName) != null)) {
                    refTree.setJoinIdentifier(n);
                    refTree.setVTable(vTable);

                    Field f = getFieldFromJoin(colName, vTable);
                    if (f == null)
                        return false;

                    refTree.field = f;
                    refTree.type = SQL.getType(refTree.field.type);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks the column up in the main index's fields, or in the table's own fields when it has no
     * index. An external table is also checked in its own fields, and the last resort is a
     * select-list column alias.
     */
    private Field getFieldFromJoin(String colName, VTable vTable) {
        Map<String, Field> hfields = vTable.tables.isEmpty() ? vTable.hfields : vTable.getMain().hfields;

        Field f = hfields.get(colName);
        if (f == null) {
            if (vTable.hasFlag(VTable.Flag.EXTERNAL)) {
                f = vTable.hfields.get(colName);
                if (f != null) {
                    return f;
                }
            }
            // check in columns alias
            Tree t = owner.getColumnAlias(colName);
            if (t == null)
                return null;
            f = t.getField();
        }
        return f;
    }

    /**
     * Matches when each of t's joins consumes a distinct query join, none are left over, and every
     * other referenced column is explicit in t, a value column (read by an aggregate) only where t
     * stores it. Pushed-up joins count only when there are no
     * regular joins.
     */
    public boolean matchJoin(Table t, List<RefTree> otherJoinRreferences) {

        if (t.getJoins().isEmpty())
            return false;

        List<Join> joins = new ArrayList<>(owner.getJoins());
        if (joins.isEmpty() && owner.getJoinsPushup() != null)
            joins.addAll(owner.getJoinsPushup());

        for (Join j: t.getJoins()) {
            Join found = joins.stream().filter(jj -> jj.match(j))
                    .findFirst()
                    .orElse(null);
            if (found == null)
                return false;
            // Removing the match stops two index joins from consuming the same query join.
            joins.remove(found);
        }

        long missing = otherJoinRreferences.stream()
                .map(t::getExplicitField)
                .filter(f -> f == null || f.isVal && (f.isAggregateField() || !t.isNeedStore()))
                .count();

        return missing == 0 && joins.isEmpty();

    }

    /**
     * Removes query joins only if the pre-join index covers all of them; otherwise it returns
     * false and the join list is unchanged.
     *
     * @param whereAnds the AND terms of the WHERE, whose references count with the select list's
     */
    public boolean transformPreJoin(List<Tree> whereAnds) {

        if (preJoinIndex == null)
            return false;

        final List<Join> selectJoins = owner.getJoins();
        Set<Join> joinsToRemove = new HashSet<>();
        List<RefTree> coveredRefs = new ArrayList<>();
        for (Join j: preJoinIndex.getJoins()) {
            List<RefTree> joinRefs = new ArrayList<>();
            List<RefTree> refs = new ArrayList<>();
            // References from the select list, aggregates, WHERE and its AND terms are gathered
            // again for each index join, then filtered by that join's id.
            owner.getSelect().stream()
                    .forEach(t -> t.getReferences(refs, refs));
            owner.getSql().getAggregates().forEach(t -> t.forceGetReferences(refs, refs));
            sql.getWhere().getReferences(refs);
            if (whereAnds != null)
                whereAnds.forEach(t -> t.getReferences(refs, refs));
            refs.stream()
                    .filter(rt -> rt.getJoinIdentifier() == j.getIdentifier())
                    .forEach(joinRefs::add);

            boolean doRemove = covers(joinRefs);
            if (doRemove) {
                coveredRefs.addAll(joinRefs);
                selectJoins.stream().filter(sj -> sj.match(j))
                        .forEach(joinsToRemove::add);
            }

        }

        // Every query join must be covered, otherwise nothing is rebound or removed.
        if (selectJoins.size() != joinsToRemove.size())
            return false;
        // Each covered reference was already checked by covers, so this only rebinds them to the
        // index.
        check(null, coveredRefs);
        joinsToRemove.stream().forEach(j -> selectJoins.remove(j));
        return true;
    }

    private boolean covers(List<RefTree> refs) {
        return refs.stream().allMatch(rt -> preJoinIndex.getField(rt) != null);
    }

    /**
     * Rebinds each reference to the pre-join index's table and field with join id -1, and records
     * the field's dimension identifier in both of the owner's identifier lists along with a
     * pre-join update. It changes nothing if any field is missing.
     */
    private boolean check(Join j, List<RefTree> refs) {
        long missing = refs.stream().filter(rt -> preJoinIndex.getField(rt) == null).count();

        if (missing > 0)
            return false;

        for (RefTree rt: refs) {
            rt.set(preJoinIndex.vtable, preJoinIndex.getField(rt));
            rt.setJoinIdentifier(-1);
            owner.getDimIdentifiers().add(rt.field.getDimIdentifier());
            owner.getNextDimIdentifiers().add(rt.field.getDimIdentifier());
            owner.addPrejoinUpdate(rt);
        }
        return true;

    }

}
