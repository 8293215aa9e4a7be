/*
 * Base for visitors that turn a query tree into SQL text for an external dialect, appending
 * everything to the shared builder sb. Subclass visit methods and the helpers here write into sb,
 * getResult reads it back and reset starts a fresh one. Table aliases are collected in a map so
 * that alias names can later be resolved to their ExternalTable. A ConverterContext carries the
 * current clause state. Several protected hooks return fixed defaults for subclasses to override.
 */
package io.lornelix.jdbc.external;

import io.lornelix.Field;
import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.OpCast;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValNull;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractConverter extends ConverterVisitor {
    protected Dialect dialect;
    protected StringBuilder sb;
    protected ExternalTable table;
    /**
     * Keyed by alias name; seeded with the main table in the constructor and extended by addAlias.
     */
    protected Map<String, ExternalTable> aliases = new HashMap<>();
    // Provide a context for the converter.
    protected final ConverterContext context = new ConverterContext();

    public AbstractConverter(Dialect dialect, ExternalTable table) {
        this.dialect = dialect;
        sb = new StringBuilder();
        this.table = table;
        if (table != null && table.getAlias() != null) {
            aliases.put(table.getAlias().getAlias(), table);
        }
    }

    public void setState(ConverterContext.State state) {
        context.setState(state);
    }

    public ConverterContext getContext() {
        return context;
    }

    /**
     * Writes into the builder passed in, which need not be sb; the quote is added on both sides
     * only when the dialect asks for it.
     */
    public void addName(StringBuilder sb, String name) {
        if (dialect.useBackQuote()) {
            sb.append(dialect.getQuoteToUse());
        }
        sb.append(name);
        if (dialect.useBackQuote()) {
            sb.append(dialect.getQuoteToUse());
        }
    }

    /**
     * Tables without an alias are not registered; a repeated alias name replaces the earlier table
     * in the map.
     */
    public void addAlias(ExternalTable join) {
        if (join.getAlias() != null) {
            join.setAlias(join.getAlias());
            aliases.put(join.getAlias().getAlias(), join);
        }
    }

    public Map<String, ExternalTable> getAliases() {
        // Returns a copy, so changes made by callers do not reach this converter's map.
        return new HashMap<>(aliases);
    }

    public void reset() {
        // Clears only the output text; aliases and context survive a reset.
        sb = new StringBuilder();
    }

    @Override
    public String getResult() {
        return sb.toString();
    }

    public boolean sendFieldNameForSelectAll() {
        return false;
    }

    protected boolean extractDateOrTimestamp(String functionName, FuncTree t, boolean asTimestamp) {
        return true;
    }

    protected String opCastType(Field.Type type) {
        return type.toString();
    }

    protected void castDateAsTimestamp(Tree operator) {
        castFieldAs(operator, "TIMESTAMP");
    }

    protected void castFieldAs(Tree operator, String type) {
        // The operand is visited between the two appends, so its SQL lands inside the cast, e.g.
        // "CAST (<operand> AS TIMESTAMP)".
        sb.append("CAST (");
        operator.visit(this);
        sb.append(" AS ").append(type).append(")");
    }

    protected void castFieldAsIfNeeded(Tree operator, Field.Type type) {
        // CAST in operator
        // don't cast if not needed
        if (operator.getFieldType() == type) {
            operator.visit(this);
        } else {
            sb.append("CAST (");
            operator.visit(this);
            sb.append(" AS ").append(type).append(")");
        }
    }

    protected String subquery(SQL sql) {
        // A fresh dialect instance lets the nested statement be built with its own dialect state
        // while this converter is passed along.
        Dialect currentDialect = dialect.newInstance();
        return JDBCDelegation.buildStatement(currentDialect, sql, this);
    }

    protected boolean coalesce(FuncTree t) {
        Tree[] ops = t.getOperands();
        // A single operand is emitted only in parentheses, without COALESCE.
        if (ops.length == 1) {
            sb.append("(");
            ops[0].visit(this);
            sb.append(")");
            return false;
        }
        SQL.Type type = null;
        // For operands (a, NULL, b), a fixes the type and the output is "COALESCE (a, NULL, b)";
        // both branches return false.
        sb.append("COALESCE (");
        for (int i = 0; i < ops.length; i++) {
            // The first non-NULL operand fixes the type; every later non-NULL operand must have that
            // type or an IllegalArgumentException is thrown.
            if (type == null && !(ops[i] instanceof ValNull)) {
                type = ops[i].getType();
            }
            if (type != null && !(ops[i] instanceof ValNull) && ops[i].getType() != type) {
                throw new IllegalArgumentException("Coalesce function arguments must have the same type.");
            }
            ops[i].visit(this);
            if (i != ops.length - 1) {
                sb.append(", ");
            }
        }
        sb.append(")");
        return false;
    }

    protected Tree castPotentialBooleanToInt(Tree tree) {
        // The tree comes back unchanged unless the dialect supports booleans and the tree is a
        // BOOLEAN reference.
        if (!dialect.supportBoolean()) {
            return tree;
        }
        if (tree.isAggregate()) {
            AggregateOp aggregateOp = (AggregateOp) tree;
            // A FIX aggregate is judged by its first operand; any other aggregate is returned as
            // is.
            if (aggregateOp.is(AggregateOp.Funct.FIX)) {
                tree = aggregateOp.getOperand1();
            } else {
                return tree;
            }
        }
        // for aggregation, we rely on the referenced field
        if (!tree.isReference()) {
            return tree;
        }
        if (tree.getFieldType() != Field.Type.BOOLEAN) {
            return tree;
        }
        return OpCast.toBoolean(tree);
    }
}
