/*
 * Abstract base for expression-tree nodes. Subclasses supply getChildren, evalLong, getType and
 * getSource, and the base class derives the other evaluations from them: evalDouble and
 * evalTimestamp are built on evalLong, and evalStr chooses a conversion by getType. Most hooks for
 * reference collection, aggregation, join identifiers and setup return neutral defaults (false,
 * null, empty, 0 or -1) for nodes to override. addDim writes dimension keys into an ArrayByte, and
 * printDim reads them back and returns how many bytes it consumed so the caller can advance its
 * offset. SourceGeneration carries the options and the alias registry shared by one
 * source-rendering pass.
 */
package io.lornelix.tree;

import io.lornelix.ConvertUtils;
import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.admin.AnalyserFunctionCostHint;
import io.lornelix.admin.AnalyserFunctionHint;
import io.lornelix.collection.ArrayByte;
import io.lornelix.collection.DicoDoubleLegacy;
import io.lornelix.collection.DicoLongLegacy;
import io.lornelix.collection.Str;
import io.lornelix.tree.parsers.HAggregatesData;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Tree implements Serializable, Cloneable {

    public AnalyserFunctionHint getFunctionHint() {
        return AnalyserFunctionHint.UNKNOWN;
    }

    public AnalyserFunctionCostHint getFunctionCostHint() {
        return AnalyserFunctionCostHint.UNKNOWN;
    }

    public abstract List<Tree> getChildren();

    public boolean isAggregate() {
        return false;
    }

    public boolean isAverage() {
        return false;
    }

    public boolean isSubQueryFuncTree() {
        return false;
    }

    /**
     * Defaults to true, unlike the other is* flags, so a node counts as cachable unless it
     * overrides this.
     */
    public boolean isCachable() {
        return true;
    }

    public boolean isReference() {
        return false;
    }

    public boolean isFunction() {
        return false;
    }

    public boolean isDateFunction() {
        return false;
    }

    public boolean isConstant() {
        return false;
    }

    public String getFullName() {
        return null;
    }

    /**
     * The one evaluation every node must provide; evalTimestamp and evalDouble are derived from
     * it, so a node that overrides only this still answers all three.
     */
    public abstract long evalLong(Line line);

    /**
     * Reads the long as epoch milliseconds, e.g. 1000 becomes one second after the epoch.
     */
    public Instant evalTimestamp(Line line) {
        return Instant.ofEpochMilli(evalLong(line));
    }

    public double evalDouble(Line line) {
        return ConvertUtils.longToDouble(evalLong(line));
    }

    /**
     * The conversion is chosen by getType: LONG and STRING both format evalLong through
     * ConvertUtils.longToString, and only DOUBLE goes through evalDouble. Any type matching none
     * of the three cases falls back to ValStr.NULL, the literal text NULL.
     */
    public Str evalStr(Line line) {
        switch (getType()) {
        case LONG:
            return new Str(ConvertUtils.longToString(evalLong(line)).getBytes());
        case DOUBLE:
            return new Str(ConvertUtils.doubleToString(evalDouble(line)).getBytes());
        case STRING:
            return new Str(ConvertUtils.longToString(evalLong(line)).getBytes());
        }
        return ValStr.NULL;
    }

    /**
     * The type argument chooses the evaluation, not getType, so the caller gets a boxed Long, a
     * Double or a Str, and null for any other type.
     */
    public Object evalObject(Line line, SQL.Type type) {
        switch (type) {
        case LONG:
            return evalLong(line);
        case DOUBLE:
            return evalDouble(line);
        case STRING:
            return evalStr(line);
        }
        return null;
    }

    /**
     * Maps the node's SQL type to a field type, with LONG widened to BIGINT; any type outside the
     * three cases gives null.
     */
    public Field.Type getFieldType() {
        switch (getType()) {
        case LONG:
            return Field.Type.BIGINT;
        case DOUBLE:
            return Field.Type.DOUBLE;
        case STRING:
            return Field.Type.STRING;
        }
        return null;
    }

    public TableAlias getTableAlias() {
        return null;
    }

    public Field getField() {
        return null;
    }

    /**
     * Collections.emptyMap is immutable, so callers must merge the result into their own map
     * rather than add entries to it.
     */
    public Map<VTable, Set<String>> getFieldsName() {
        return Collections.emptyMap();
    }

    /**
     * Unions each column set of others into source, per VTable, creating a new HashSet for tables
     * that source lacks. source is changed in place and must be mutable, while others is only
     * read. E.g. source {t1:[a]} and others {t1:[b], t2:[c]} give {t1:[a,b], t2:[c]}.
     */
    protected void mergeFields(Map<VTable, Set<String>> source, Map<VTable, Set<String>> others) {
        for (Map.Entry<VTable, Set<String>> entry : others.entrySet()) {
            Set<String> columns = source.get(entry.getKey());
            if (columns == null) {
                columns = new HashSet<>();
            }
            columns.addAll(entry.getValue());
            source.put(entry.getKey(), columns);
        }
    }

    /**
     * Returns true by default, so a node with no table ties matches every table.
     */
    public boolean isInTable(String schema, String tableName) {
        return true;
    }

    /**
     * Delegates using the schema name and the table name of the VTable.
     */
    public boolean isInTable(VTable vtable) {
        return isInTable(vtable.getSchema().getName(), vtable.getName());
    }

    public boolean hasToBeDelegated() {
        return false;
    }

    /**
     * Collects the column references within this tree into vleft and vright.
     * Does nothing by default.
     */
    public void getReferences(List<RefTree> vleft, List<RefTree> vright) {
    }

    /**
     * get references or aggregate. <br>
     * This method is a part of the aggregate process when a query is
     * transformed for multiple lines.
     */
    public void getReferencesOrAggregates(List<Tree> vleft) {
    }

    /**
     * Collects the dimension references or plain references of this tree. By
     * default, returns the same as getReferences.
     */
    public void getDimReferencesOrRef(Table table, List<RefTree> vleft, List<RefTree> vright) {
        getReferences(vleft, vright);
    }

    /**
     * Collects references deeper in the tree than getReferences. By default,
     * returns the same as getReferences.
     */
    public void getDeepReferences(List<RefTree> vleft, List<RefTree> vright) {
        getReferences(vleft, vright);
    }

    /**
     * Passes the same list as both the left and the right target, so every reference found lands
     * in refs. The result also counts any entries refs held before the call.
     */
    public boolean hasRefTree(List<RefTree> refs) {
        getDeepReferences(refs, refs);
        return !refs.isEmpty();
    }

    public void setUp(Table t, List<RefTree> notFound) {
    }

    public boolean hasFieldWithCircularity(Set<String> fields) {
        return false;
    }

    /**
     * Part of the aggregate process: collects the expressions or references
     * of this tree. Does nothing by default.
     */
    public void getExpressionsOrRef(List<Tree> vleft) {
    }

    /**
     * This method returns the parts of the tree which contain col references.
     */
    public void forceGetReferences(List<RefTree> vleft, List<RefTree> vright) {
    }

    /**
     * Convenience entry with withJoinId set to false; it is final, so subclasses override the
     * three-argument form instead.
     */
    public final int getAggregates(String tableName, Map<String, HAggregatesData> aggregates) {
        return getAggregates(tableName, aggregates, false);
    }

    /**
     * Returns the count of aggregates found; the default finds none.
     */
    public int getAggregates(String tableName, Map<String, HAggregatesData> aggregates, boolean withJoinId) {
        return 0;
    }

    /**
     * This method adds tree to dimension
     */
    public void addDim(Line line, ArrayByte dims, Field.Type type) {
        // The type argument, not getType, chooses the layout. Integer kinds append the bytes from
        // DicoLongLegacy.longToBytes, and FLOAT and DOUBLE append those from
        // DicoDoubleLegacy.doubleToBytes. Every other kind, strings included, appends the text
        // bytes followed by a 0 terminator, which printString later uses to find the end. The
        // SQL.Type later given to printDim must match this layout for the bytes to be read back
        // correctly.
        switch (type) {
        case TINYINT:
        case BOOLEAN:
        case SMALLINT:
        case INT:
        case BIGINT: {
            byte[] v = DicoLongLegacy.longToBytes(evalLong(line));
            dims.add(v, 0, v.length);
            break;
        }
        case FLOAT:
        case DOUBLE: {
            byte[] v = DicoDoubleLegacy.doubleToBytes(evalDouble(line));
            dims.add(v, 0, v.length);
            break;
        }
        default: {
            Str str = evalStr(line);
            dims.add(str.buf, str.start, str.length());
            dims.add((byte) 0);
            break;
        }
        }
    }

    /**
     * print string, long or double
     */
    public int printDim(Line line, byte[] dims, int p, DataOutput out, SQL.Type type) throws IOException {
        // Returns the number of dims bytes consumed starting at p, so the caller advances p by it.
        // An unmatched type returns 0 and leaves the caller's offset where it was.
        switch (type) {
        case LONG:
            return printLong(dims, p, out);
        case DOUBLE:
            return printDouble(dims, p, out);
        case STRING:
            return printString(dims, p, out);
        }
        return 0;
    }

    /**
     * print a string to a stream
     */
    private static int printString(byte[] dims, int p, DataOutput out) throws IOException {
        // Copies bytes up to the 0 terminator, then writes the terminator itself. The count
        // includes the terminator, e.g. "ab\0" returns 3. If no 0 appears before the end of dims,
        // the loop throws ArrayIndexOutOfBoundsException.
        int nb = 0;
        while (dims[p] != 0) {
            out.write(dims[p++]);
            nb++;
        }
        out.write(0);
        return nb + 1;
    }

    /**
     * print a long to a stream
     */
    private static int printLong(byte[] dims, int start, DataOutput out) throws IOException {
        // Reports 8 as the number of dims bytes consumed, the same width writeLong puts on the
        // stream.
        long v = DicoLongLegacy.bytesToLong(dims, start);
        out.writeLong(v);
        return 8;
    }

    /**
     * print a double to a stream
     */
    private static int printDouble(byte[] dims, int start, DataOutput out) throws IOException {
        double v = DicoDoubleLegacy.bytesToDouble(dims, start);
        out.writeDouble(v);
        return 8;
    }

    public void implicitCast() {

    }

    /**
     * The default name is the simple class name of the concrete node.
     */
    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Renders with no table name, no qualification and no quoting.
     */
    public String getSource() {
        StringBuilder sb = new StringBuilder();
        getSource(sb, new SourceGeneration(null, false, false));
        return sb.toString();
    }

    /**
     * Uses the five-argument constructor with the join id and aliases turned off.
     */
    public String getSource(String fromtableName, boolean fullyQualified, boolean quoted) {
        StringBuilder sb = new StringBuilder();
        getSource(sb, new SourceGeneration(fromtableName, fullyQualified, quoted, false, false));
        return sb.toString();
    }

    public String getSource(SourceGeneration generation) {
        StringBuilder sb = new StringBuilder();
        getSource(sb, generation);
        return sb.toString();
    }

    public abstract void getSource(StringBuilder sb, SourceGeneration generation);

    /**
     * Because the default delegates to getSource, the output keeps its original case unless a node
     * overrides this, as ValStr does.
     */
    public void getSourceLowerCase(StringBuilder sb, String fromtableName) {
        // Default behaviour : Call getSource
        getSource(sb, new SourceGeneration(fromtableName, false, false));
    }

    public abstract SQL.Type getType();

    /**
     * Widens the types of two operands. A missing or NULL-literal operand yields the other
     * operand's type; otherwise STRING wins over DOUBLE, which wins over the rest. E.g. LONG and
     * DOUBLE give DOUBLE, and DOUBLE and STRING give STRING. t1 must be non-null whenever t2 is
     * null or ValNull, since t1.getType is called first.
     */
    protected static SQL.Type getType(Tree t1, Tree t2) {
        if ((t2 == null) || (t2 instanceof ValNull)) {
            return t1.getType();
        }
        if ((t1 == null) || (t1 instanceof ValNull)) {
            return t2.getType();
        }

        SQL.Type type1 = t1.getType();
        SQL.Type type2 = t2.getType();
        if (type1 == SQL.Type.STRING) {
            return type1;
        }
        if (type2 == SQL.Type.STRING) {
            return type2;
        }

        if (type1 == SQL.Type.DOUBLE) {
            return type1;
        }
        if (type2 == SQL.Type.DOUBLE) {
            return type2;
        }
        return type1;
    }

    /**
     * Applies the same widening to field types with a longer order: TIMESTAMP, then STRING,
     * DOUBLE, FLOAT, BIGINT, and otherwise t1's type. E.g. INT and FLOAT give FLOAT, and BIGINT
     * and TIMESTAMP give TIMESTAMP. The result is null if the winning operand's getFieldType
     * returns null.
     */
    protected static Field.Type getFieldType(Tree t1, Tree t2) {
        if ((t2 == null) || (t2 instanceof ValNull)) {
            return t1.getFieldType();
        }
        if ((t1 == null) || (t1 instanceof ValNull)) {
            return t2.getFieldType();
        }

        Field.Type type1 = t1.getFieldType();
        Field.Type type2 = t2.getFieldType();
        if (type1 == Field.Type.TIMESTAMP) {
            return type1;
        }
        if (type2 == Field.Type.TIMESTAMP) {
            return type2;
        }
        if (type1 == Field.Type.STRING) {
            return type1;
        }
        if (type2 == Field.Type.STRING) {
            return type2;
        }

        if (type1 == Field.Type.DOUBLE) {
            return type1;
        }
        if (type2 == Field.Type.DOUBLE) {
            return type2;
        }
        if (type1 == Field.Type.FLOAT) {
            return type1;
        }
        if (type2 == Field.Type.FLOAT) {
            return type2;
        }
        if (type1 == Field.Type.BIGINT) {
            return type1;
        }
        if (type2 == Field.Type.BIGINT) {
            return type2;
        }
        return type1;
    }

    /**
     * Wraps the tree in an OpCast only when the SQL type derived from ftype differs from the
     * tree's own type. A null ftype or a matching type returns the tree unchanged, and a null tree
     * gives null.
     */
    protected static Tree getImplicitCast(Tree tree, Field.Type ftype) {
        if (tree == null) {
            return null;
        }
        SQL.Type refType = tree.getType();
        if ((ftype != null) && (refType != SQL.getType(ftype))) {
            return OpCast.createCast(tree, ftype, true);
        }

        return tree;
    }

    public int getJoinIdentifier() {
        return -1;
    }

    public void computeJoinIdentifier() {

    }

    public void disableJoinEvaluation(boolean disable) {
    }

    /**
     * Returns the node itself by default, since a node without references has nothing to prune.
     */
    public Tree pruneEmptyReferences() {
        return this;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Does nothing by default; nodes that have a matching TreeVisitor overload override this to
     * call it.
     */
    public void visit(TreeVisitor visitor) {
    }

    /**
     * The static type of this here is Tree, so subclasses repeat this body to reach the visitor
     * overload for their own class.
     */
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object obj) {
        // Two trees are equal when their default source text matches ignoring case, so distinct
        // objects that print the same SQL, e.g. a + b and A + B, compare equal. hashCode
        // lower-cases the same text, so equal trees hash alike.
        if (!(obj instanceof Tree)) {
            return false;
        }
        Tree tree = (Tree) obj;
        if (tree == this) {
            return true;
        }
        return getSource().equalsIgnoreCase(tree.getSource());
    }

    @Override
    public int hashCode() {
        return getSource().toLowerCase().hashCode();
    }

    /**
     * Returns null by default, meaning the node gives no replacement.
     */
    public Tree fixNonAggregate(String tableName, Map<String, HAggregatesData> aggregates) {
        return null;
    }

    /**
     * Holds the options for one getSource pass plus a registry of the table aliases met during it.
     * The same instance is handed down the tree, so alias collection accumulates across every node
     * rendered with it.
     */
    public static class SourceGeneration {
        private String fromtableName;
        private boolean fullyQualified;
        private boolean quoted;
        private boolean withJoindId;
        private boolean useAliases;
        /**
         * The constructors do not set these three flags; they start false until their should*
         * setters turn them on.
         */
        private boolean resolveSubQueries;
        private boolean resolvePrejoin;
        private boolean collectAliases;
        /**
         * Keyed by alias name and filled only through collectAlias.
         */
        private final Map<String, TableAlias> aliases = new HashMap<>();

        public SourceGeneration(String fromtableName, boolean fullyQualified, boolean quoted) {
            this(fromtableName, fullyQualified, quoted, false, false);
        }

        public SourceGeneration(String fromtableName, boolean fullyQualified, boolean quoted,
                boolean withJoindId, boolean useAliases) {
            this.fromtableName = fromtableName;
            this.fullyQualified = fullyQualified;
            this.quoted = quoted;
            this.withJoindId = withJoindId;
            this.useAliases = useAliases;
        }

        public String getFromtableName() {
            return fromtableName;
        }

        public boolean isFullyQualified() {
            return fullyQualified;
        }

        public boolean isQuoted() {
            return quoted;
        }

        public boolean isWithJoindId() {

            return withJoindId;
        }

        public boolean isUseAliases() {
            return useAliases;
        }

        public void setUseAliases(boolean useAliases) {
            this.useAliases = useAliases;
        }

        public boolean shouldResolvePrejoin() {
            return resolvePrejoin;
        }

        public void shouldResolvePrejoin(boolean resolvePrejoin) {
            this.resolvePrejoin = resolvePrejoin;
        }

        public boolean shouldResolveSubQueries() {
            return resolveSubQueries;
        }

        public void shouldResolveSubQueries(boolean resolveSubQueries) {
            this.resolveSubQueries = resolveSubQueries;
        }

        public boolean shouldCollectAliases() {
            return collectAliases;
        }

        public void shouldCollectAliases(boolean collectAliases) {
            this.collectAliases = collectAliases;
        }

        public Collection<TableAlias> getAliases() {
            return aliases.values();
        }

        /**
         * Registers t under its alias. If that name is already held by an alias of a different
         * table, t is replaced by a new TableAlias with a suffixed name, and callers must use the
         * returned alias. The same table under the same name just overwrites the entry. E.g. with
         * x taken by another table, t named x comes back as x_1.
         */
        public TableAlias collectAlias(TableAlias t) {
            String aliasName = t.getAlias();
            if (aliases.containsKey(aliasName)) {
                TableAlias prev = aliases.get(aliasName);
                if (!prev.getTable().equals(t.getTable())) {
                    t = genereNewName(aliasName, t);
                }
            }
            aliases.put(t.getAlias(), t);
            return t;
        }

        /**
         * Tries aliasName_1, aliasName_2 and so on, stopping at the first name not in the map;
         * e.g. with x and x_1 taken, it yields x_2.
         */
        private TableAlias genereNewName(String aliasName, TableAlias t) {
            int idx = 0;
            String s = aliasName;
            do {
                idx++;
                s = aliasName + "_" + idx;
            } while (aliases.containsKey(s));
            return new TableAlias(t.getTable(), s);
        }

    }

}
