/*
 * Represents a reference to one column of a VTable inside an expression tree, optionally reached
 * through a join (joinId other than -1) and a table alias. Evaluation reads the value from the
 * joined index, the line's own dimension key, a calculated field's expression tree, or the line's
 * value columns. setUp resolves the field against a concrete Table before evaluation, and
 * set/restore swap the target table and field for one level. Serialization writes only the table
 * and field names, and readObject looks them up again through Schemas. getSource renders the
 * reference back into SQL text.
 */
package io.lornelix.tree;

import com.foundationdb.sql.StandardException;
import com.google.common.collect.Sets;

import io.lornelix.Field;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.collection.ArrayByte;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.tree.parsers.HAggregatesData;

import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class RefTree extends Tree {
    /**
     * Transient, so it is restored by readObject from the table name that writeObject wrote.
     */
    private transient VTable vtable;
    protected TableAlias tableAlias;
    public transient Field field;
    public String fieldName;
    /**
     * Counts nested disableJoinEvaluation(true) calls; join values are read only while it is zero.
     */
    private transient AtomicInteger disableJoinEvaluationCounter = new AtomicInteger();
    /**
     * -1 marks a reference to the main line; any other value indexes line.joins and the table's
     * join list.
     */
    private int joinId = -1;
    /**
     * SQL type taken from the field; setUp refreshes it after resolving.
     */
    public SQL.Type type;

    /**
     * Cached on the first joined evalStr call from field.getVTable().
     */
    private transient VTable fieldVTable;
    /**
     * Previous table and field saved by set so that restore can put them back.
     */
    private transient VTable originalTable;
    private transient Field originalField;

    public RefTree() {
    }

    public RefTree(VTable t, Field f) {
        set(t, f);
        // set runs first so getType can read the field; the saved originals stay null because
        // nothing was set before.
        this.type = getType();
    }

    public RefTree(VTable t, TableAlias tableAlias, Field f) {
        set(t, f);
        this.tableAlias = tableAlias;
        this.type = getType();
    }

    /**
     * If the table is a temporary sub-query with a sub-query table, it is written as that table's
     * full name plus the bare field name. Every other table is written as its full name plus the
     * field's full name. readObject reads the two strings back in the same order.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        if (!vtable.isSubQuery() || !vtable.isTemporaryTable() || vtable.getSubQueryTable() == null) {
            oos.writeObject(vtable.getFullName());
            oos.writeObject(field.getFullName());
        } else {
            oos.writeObject(vtable.getSubQueryTable().getFullName());
            oos.writeObject(field.getName());
        }
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        // Field initializers do not run during deserialization, so the transient counter must be
        // recreated here or disableJoinEvaluation would meet a null.
        disableJoinEvaluationCounter = new AtomicInteger();
        String vt = (String) ois.readObject();
        String fld = (String) ois.readObject();
        this.vtable = Schemas.getVTable(Schemas.getTableFromName(vt));
        this.field = vtable.getField(fld);
        // When the full name is not found, the last dotted segment is retried in lower case. For a
        // three-part name such as s.t.c, a further miss looks up field c in table t of schema s.
        if (field == null && fld.contains(".")) {
            String[] split = fld.split("\\.");
            field = vtable.getField(split[split.length - 1].toLowerCase());
            // a pre-joined column read from an index of this table: the column of the joined table
            VTable joined = field == null && split.length == 3 ? Schemas.getVTable(split[0], split[1]) : null;
            if (joined != null) {
                field = joined.getField(split[2]);
            }
        }
    }

    @Override
    public RefTree clone() {
        // The constructor computes type from the field, and the copied type then replaces it;
        // alias and joinId are copied too.
        RefTree rt = new RefTree(vtable, field);
        rt.tableAlias = tableAlias;
        rt.type = type;
        rt.joinId = joinId;
        return rt;
    }

    @Override
    public Tree pruneEmptyReferences() {
        // Returning null removes a reference whose field is unresolved.
        if (field == null) {
            return null;
        }
        return this;
    }

    @Override
    public List<Tree> getChildren() {
        return Collections.emptyList();
    }

    /**
     * Copies the target only; the saved originals and the join-evaluation counter are left as they
     * are.
     */
    public final void init(RefTree rt) {
        vtable = rt.vtable;
        field = rt.field;
        fieldName = rt.fieldName;
        tableAlias = rt.tableAlias;
        type = rt.type;
        joinId = rt.joinId;
    }

    public final void set(VTable t, Field f) {
        // Only one level is saved, so a second set overwrites the pair and restore returns to the
        // state just before the latest set.
        originalTable = vtable;
        originalField = field;
        this.fieldName = f.name;
        vtable = t;
        field = f;
    }

    public final void restore() {
        vtable = originalTable;
        field = originalField;
        this.fieldName = field.name;
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    public boolean isInTable(String schema, String tableName) {
        return tableName.equalsIgnoreCase(vtable.getName()) && schema.equalsIgnoreCase(vtable.getSchema().getName());
    }

    public boolean hasJoinAlias(List<Join> joins) {
        // True when any join's alias matches; a reference without an alias matches every join, so
        // any non-empty list gives true.
        return joins.stream().filter(j -> matchAlias(j.getAlias())).count() > 0;
    }

    public boolean matchAlias(TableAlias alias) {
        return tableAlias != null ? tableAlias.matchAlias(alias) : true;
    }

    @Override
    public TableAlias getTableAlias() {
        return tableAlias;
    }

    public String getTableAliasName() {
        return tableAlias != null ? tableAlias.getAlias() : null;
    }

    public VTable getOriginalVTable() {
        // Before any set the original is null, and the current table is returned.
        return originalTable != null ? originalTable : vtable;
    }

    public VTable getVTable() {
        return vtable;
    }

    public void setVTable(VTable vtable) {
        this.vtable = vtable;
    }

    @Override
    public int getJoinIdentifier() {
        return joinId;
    }

    public void setJoinIdentifier(int joinId) {
        this.joinId = joinId;
    }

    @Override
    public boolean isReference() {
        return true;
    }

    @Override
    public Field getField() {
        return field;
    }


    @Override
    public String getFullName() {
        return field.getFullName();
    }

    @Override
    public Map<VTable, Set<String>> getFieldsName() {
        // A single-entry map keyed by the current table, holding only this field's name.
        Map<VTable, Set<String>> field = new HashMap<>();
        field.put(vtable, Sets.newHashSet(fieldName));
        return field;
    }

    @Override
    public void getExpressionsOrRef(List<Tree> vleft) {
        vleft.add(this);
    }

    @Override
    public SQL.Type getType() {
        return SQL.getType(field.getType());
    }

    @Override
    public Field.Type getFieldType() {
        if (getField() == null) {
            return null;
        }
        return getField().type;
    }

    @Override
    public boolean isFunction() {
        return field == null ? false : field.isExpression();
    }

    @Override
    public boolean isCachable() {
        // Only a calculated field whose parsed tree reports itself non-cachable makes this false;
        // plain columns and unparsed sources count as cachable.
        if (field == null || field.calcSource == null) {
            return true;
        }
        if (field.calcTree != null) {
            return field.calcTree.isCachable();
        }
        return true;
    }

    @Override
    public void setUp(Table t, List<RefTree> notFound) {
        // For an expression field, the table's resolved copy is merged in through fullClone rather
        // than replacing the field.
        if (field != null && field.isExpression()) {
            Field exprField = t.getField(this);
            if (exprField != null) {
                field = field.fullClone(exprField);
            }
        } else {
            // A joined reference takes the alias name of its join in this table, keeping the
            // aliased table.
            if (joinId >= 0 && t.hasJoin() && tableAlias != null) {
                final Join j = t.getJoins().get(joinId);
                tableAlias = new TableAlias(tableAlias.getTable(), j.getAlias().getAlias());
            }

            Field f = t.getField(this);
            if (f != null) {
                field = f;
            } else {
                // If the table lacks the field, a column calculated on the base VTable is cloned
                // and its source parsed against this reference's table. It is then set up
                // recursively so that its own references resolve too.
                f = t.vtable.getField(this);
                if (f != null && f.calcSource != null) {
                    field = f.clone();
                    try {
                        field.calcTree = new Parser(vtable).parseExpression(f.calcSource, vtable);
                        field.calcTree.setUp(t, notFound);
                    } catch (StandardException e) {
                        // an unparsable source leaves the reference unresolved
                        notFound.add(this);
                    }
                } else {
                    notFound.add(this);
                }
            }

        }
        // type follows the resolved field; an unresolved field keeps the previous type.
        if (field != null) {
            type = SQL.getType(field.type);
        }
    }

    @Override
    public void forceGetReferences(List<RefTree> vleft, List<RefTree> vright) {
        getReferences(vleft, vright);
    }

    @Override
    public void getReferencesOrAggregates(List<Tree> vleft) {
        vleft.add(this);
    }

    @Override
    public void getReferences(List<RefTree> vleft, List<RefTree> vright) {
        // Unjoined references go to vleft and joined ones to vright; a null list discards that
        // side.
        if (joinId == -1) {
            if (vleft != null) {
                vleft.add(this);
            }
        } else {
            if (vright != null) {
                vright.add(this);
            }
        }
    }

    @Override
    public void getDeepReferences(List<RefTree> vleft, List<RefTree> vright) {
        getReferences(vleft, vright);
        // A calculated field adds the references of its expression after its own, recursively.
        if (field != null && field.calcTree != null) {
            field.calcTree.getDeepReferences(vleft, vright);
        }
    }

    @Override
    public boolean hasFieldWithCircularity(Set<String> fields) {
        // Walks the direct references of the calculation. A full name already in fields means a
        // cycle. Otherwise each calculated reference is added to fields and searched in turn,
        // while plain references end their branch.
        if (field != null && field.calcTree != null) {
            List<RefTree> firstReferences = new ArrayList<>();
            field.calcTree.getReferences(firstReferences, null);
            for (RefTree ref : firstReferences) {
                String fullName = ref.field.getFullName();
                if (fields.contains(fullName)) {
                    return true;
                } else if (ref.field.calcTree != null) {
                    fields.add(fullName);
                    if (ref.field.calcTree.hasFieldWithCircularity(fields)) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    @Override
    public void getDimReferencesOrRef(Table table, List<RefTree> vleft, List<RefTree> vright) {
        // The reference itself is always added. Its expression is descended only when the table
        // does not hold this field as a dimension or join key, so a field stored by the table
        // stops the descent.
        vleft.add(this);
        if (field == null || field.calcTree == null) {
            return;
        }
        final Field field = table.getField(this.field);
        if (field == null || !field.isDim && !field.isJoinKey()) {
            this.field.calcTree.getDimReferencesOrRef(table, vleft, vright);
        }
        return;
    }

    @Override
    public void addDim(Line line, ArrayByte dims, Field.Type type) {
        // Joined, sub-query, measure and unresolved references go through the generic path; a
        // local dimension copies its encoded bytes straight from the line key.
        if (field == null || !field.isDim || joinId != -1 || vtable.isSubQuery()) {
            super.addDim(line, dims, type);
        } else {
            // Bytes start at the dimension's row index plus the line's pkey: with index 4, pkey
            // 100 and size 3, key[104], key[105] and key[106] are appended.
            int p = line.getIndex().getDimensionRowIndex(field.getDimIdentifier()) + line.pkey;
            int nb = line.getIndex().getDimensionSize(field.getDimIdentifier());
            for (int n = 0; n < nb; n++) {
                dims.add(line.key[p++]);
            }
        }
    }

    @Override
    public int printDim(Line line, byte[] dims, int p, DataOutput out, SQL.Type type) throws IOException {
        // Local dimensions are decoded from dims at offset p, and strings are written followed by
        // a zero byte. The returned dimension size lets the caller advance p. It is returned even
        // for types without a case, which write nothing.
        if (field.isDim && joinId == -1 && !vtable.isSubQuery()) {
            switch (type) {
                case STRING: {
                    final Str str = line.getIndex().getStrP(dims, field.getDimIdentifier(), p, line.getDimensionSize(field.getDimIdentifier()));
                    out.write(str.buf, str.start, str.length());
                    out.write(0);
                    break;
                }
                case LONG: {
                    final long value = line.getIndex().getLongP(dims, field.getDimIdentifier(), p, line.getDimensionSize(field.getDimIdentifier()));
                    out.writeLong(value);
                    break;
                }
                case DOUBLE: {
                    final double value = line.getIndex().getDoubleP(dims, field.getDimIdentifier(), p, line.getDimensionSize(field.getDimIdentifier()));
                    out.writeDouble(value);
                    break;
                }
            }
            return line.getIndex().getDimensionSize(field.getDimIdentifier());
        } else {
            return super.printDim(line, dims, p, out, type);
        }
    }

    @Override
    public void disableJoinEvaluation(boolean disable) {
        // Calls nest: each disable(true) adds one and each disable(false) removes one, so
        // evaluation resumes only after every disable has been undone.
        disableJoinEvaluationCounter.addAndGet(disable ? 1 : -1);
    }

    private boolean isJoinEvaluationEnabled() {
        return 0 == disableJoinEvaluationCounter.get();
    }

    @Override
    public long evalLong(Line line) {
        // Join values are read only for a joined reference on a line that is not pre-joined while
        // evaluation is enabled; otherwise the line's own index, expression or values are used.
        if (joinId != -1 && !line.isPrejoin() && isJoinEvaluationEnabled()) {
            final Line.JoinIndex join = line.joins[joinId];
            // With no matching row in the join the result is Long.MIN_VALUE, the long null
            // sentinel.
            if (join.getIndex() == null) {
                return Long.MIN_VALUE;
            } else if (field.calcTree != null) {
                // The calculation runs on a new line positioned at the joined row of the join's
                // index.
                Line l = new Line(join.pkey, join.getIndex());
                return field.calcTree.evalLong(l);
            } else {
                // A plain joined column is read as a dimension of the join index.
                return join.getIndex().getLong(field.getDimIdentifier(), join.key, join.pkey);
            }
        } else {
            if (field.isDim) {
                return line.getIndex().getLong(field.getDimIdentifier(), line.key, line.pkey);
            } else {
                if (field.calcTree != null) {
                    return field.calcTree.evalLong(line);
                } else {
                    return line.getValues().getLong(field.getColumnIdentifier());
                }
            }
        }
    }

    @Override
    public Instant evalTimestamp(Line line) {
        // Routes the same way as evalLong, with NULL_INSTANT for a missing joined row and the
        // field's timestamp precision passed to the index.
        if (joinId != -1 && !line.isPrejoin() && isJoinEvaluationEnabled()) {
            final Line.JoinIndex join = line.joins[joinId];
            if (join.getIndex() == null) {
                return Constants.NULL_INSTANT;
            } else if (field.calcTree != null) {
                Line l = new Line(join.pkey, join.getIndex());
                return field.calcTree.evalTimestamp(l);
            } else {
                return join.getIndex().getTimestamp(field.getDimIdentifier(), join.key, join.pkey, field.getTimestampPrecision());
            }
        } else {
            if (field.isDim) {
                return line.getIndex().getTimestamp(field.getDimIdentifier(), line.key, line.pkey, field.getTimestampPrecision());
            } else {
                if (field.calcTree != null) {
                    return field.calcTree.evalTimestamp(line);
                } else {
                    return line.getValues().getInstant(field.getColumnIdentifier());
                }
            }
        }
    }

    @Override
    public double evalDouble(Line line) {
        if (joinId != -1 && !line.isPrejoin() && isJoinEvaluationEnabled()) {
            final Line.JoinIndex join = line.joins[joinId];
            if (join.getIndex() == null) {
                // A missing joined row gives NaN.
                return Double.NaN;
            } else if (field.calcTree != null) {
                Line l = new Line(join.pkey, join.getIndex());
                return field.calcTree.evalDouble(l);
            } else {
                return join.getIndex().getDouble(field.getDimIdentifier(), join.key, join.pkey);
            }
        } else {
            if (field.isDim) {
                return line.getIndex().getDouble(field.getDimIdentifier(), line.key, line.pkey);
            } else if (field.calcTree != null) {
                return field.calcTree.evalDouble(line);
            } else {
                return line.getValues().getDouble(field.getColumnIdentifier());
            }
        }
    }

    /**
     * Maps a dimension identifier into the joined table. If the field has no table, or its table
     * is the joined one (same object or same full name), the identifier is kept. Otherwise the
     * column of the same name in the joined table supplies it, with the original kept when no such
     * column exists.
     */
    private int getIdentifierInJoin(int id, Field f, VTable fieldVTable, Table join) {
        if (fieldVTable == null || fieldVTable == join.getVTable() || fieldVTable.getFullName().equals(join.getVTable().getFullName())) {
            return id;
        } else {
            final Field ff = join.getFieldbyName(f.getName());
            return ff != null ? ff.getDimIdentifier() : id;
        }
    }

    @Override
    public Str evalStr(Line line) {
        if (joinId != -1 && !line.isPrejoin() && isJoinEvaluationEnabled()) {
            // Unlike the numeric evals, this returns ValStr.NULL for a line with no joins array or
            // a join without a current row (pkey -1).
            if (line.joins == null) {
                return ValStr.NULL;
            }
            final Line.JoinIndex join = line.joins[joinId];
            if (join.getIndex() == null || join.pkey == -1) {
                return ValStr.NULL;
            } else if (field.calcTree != null) {
                Line l = new Line(join.pkey, join.getIndex());
                return field.calcTree.evalStr(l);
            } else {
                int id = field.getDimIdentifier();
                if (fieldVTable == null) {
                    fieldVTable = field.getVTable();
                }
                id = getIdentifierInJoin(id, field, fieldVTable, join.getJoin().getIndex());
                return join.getIndex().getStr(id, join.key, join.pkey, join.getDimensionSize(id));
            }
        }
        if (field.isDim) {
            return line.getIndex().getStr(field.getDimIdentifier(), line.key, line.pkey, line.getDimensionSize(field.getDimIdentifier()));
        } else if (field.calcTree != null) {
            return field.calcTree.evalStr(line);
        } else {
            // A line without value columns yields ValStr.NULL for a measure.
            if (line.values == null) {
                return ValStr.NULL;
            }
            return line.getValues().getStr(field.getColumnIdentifier(), field.getType());
        }
    }

    @Override
    public void getSource(StringBuilder sb, SourceGeneration generation) {
        // An expression prints as its source: the parsed tree when present, otherwise the stored
        // calcSource text.
        if (field != null && field.isExpression()) {
            if (field.calcTree != null) {
                field.calcTree.getSource(sb, generation);
            } else {
                sb.append(field.calcSource);
            }
            return;
        }
        VTable vt = vtable;
        // The naming table is chosen in steps, each later one overriding the earlier: the
        // sub-query table, then the join's table when present, then the field's own table when
        // pre-joins are resolved.
        if (generation.shouldResolveSubQueries() && vtable.getSubQueryTable() != null) {
            vt = vtable.getSubQueryTable();
        }
        if (generation.shouldResolveSubQueries() && field.getJoin() != null) {
            vt = field.getJoin().getVTable().orElse(vt);
        }
        if (generation.shouldResolvePrejoin() && field.getVTable() != null) {
            vt = field.getVTable() != null ? field.getVTable() : vt;
        }
        final String fromTableName = generation.getFromtableName();
        // The column counts as foreign only when a FROM table name is given and differs from the
        // chosen table's name.
        boolean notSameTable = fromTableName != null && !fromTableName.equalsIgnoreCase(vt.getName());

        // With aliases in use, a foreign column prints as `alias`.`field`, possibly renamed by
        // collectAlias. This path returns early, so no join-id suffix is added.
        if (notSameTable && generation.isUseAliases() && tableAlias != null) {
            TableAlias t = tableAlias;
            if (generation.shouldCollectAliases()) {
                t = generation.collectAlias(t);
            }
            sb.append("`").append(t.getAlias()).append("`.");
            sb.append("`").append(fieldName).append("`");
            return;
        }

        boolean fullyQualified = generation.isFullyQualified();

        // Otherwise a foreign or fully-qualified column prints as `schema`.`table`.`field`.
        if (notSameTable || fullyQualified) {
            sb.append("`").append(vt.getSchema().getName()).append("`.");
            sb.append("`").append(vt.getName()).append("`");
            sb.append('.');
            fullyQualified = true;
        }

        if (fullyQualified) {
            sb.append("`").append(fieldName).append("`");
        } else if (generation.isQuoted()) {
            sb.append("`").append(fieldName).append("`");
        } else {
            sb.append(fieldName);
        }


        // The suffix follows any quoting, so field price with joinId 2 prints as `price`_2 or
        // price_2, and an unjoined reference gets _-1.
        if (generation.isWithJoindId()) {
            sb.append("_").append(joinId);
        }


    }

    public String getTableName() {
        return vtable.getName();
    }

    public boolean isSameField(RefTree t) {
        // Compares table name, field name and schema only, so references to one column through
        // different aliases or joins are equal; hashCode uses the same three values.
        return vtable.getName().equals(t.vtable.getName()) && fieldName.equals(t.fieldName) && vtable.getSchema().equals(t.vtable.getSchema());
    }

    @Override
    public boolean equals(Object ob) {
        if (ob instanceof RefTree) {
            return isSameField((RefTree) ob);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(vtable.getName(), fieldName, vtable.getSchema());
    }

    @Override
    public String toString() {
        return fieldName;
    }

    private static Str getDefault(SQL.Type type) {
        switch (type) {
            case LONG:
                return ValStr.STR_NULL_LONG;
            case DOUBLE:
                return ValStr.STR_NULL_DOUBLE;
            default:
                return ValStr.EMPTY;
        }
    }

    @Override
    public void visit(TreeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public Tree fixNonAggregate(String tableName, Map<String, HAggregatesData> aggregates) {
        // Wraps this reference in a FIX aggregate whose input type is the reference's type, and
        // registers it among the aggregates for tableName.
        AggregateOp op = new AggregateOp(AggregateOp.Funct.FIX);
        op.op1 = this;
        op.setTypeIn(op.op1.getType());
        op.getAggregates(tableName, aggregates, true);
        return op;
    }

    /**
     * Copies table aliases onto references through a map keyed by RefTree equality. Each reference
     * to the same column, whatever its current alias, therefore takes the alias of the mapped
     * reference.
     */
    public static class AliasUpdater extends TreeVisitor {
        Map<RefTree, RefTree> map;

        public AliasUpdater(Map<RefTree, RefTree> map) {
            this.map = map;
        }

        @Override
        public void visit(RefTree tree) {
            RefTree r = map.get(tree);
            if (r != null) {
                tree.tableAlias = r.tableAlias;
            }
        }

        @Override
        public void visit(RefAgg tree) {
            RefTree r = map.get(tree);
            if (r != null) {
                tree.tableAlias = r.tableAlias;
            }
        }
    }
}
