/*
 * Base for expression nodes with up to three operands, op1, op2 and op3, any of which may be null.
 * Most methods visit the present operands in the order op1, op2, op3 and combine what they return:
 * shared lists and maps are filled by each in turn, boolean checks are ANDed or stop at the first
 * true, and aggregate counts are summed. The type, field type and field all come from op1 alone.
 * The join identifier is worked out from the operands, and computeJoinIdentifier can cache it.
 * Once cached, later changes to the operands no longer change the value returned.
 */
package io.lornelix.tree;

import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.tree.parsers.HAggregatesData;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Class OpTree.
 *
 */
public abstract class OpTree extends Tree {

  /**
   * These are the field types that hasInvalidTimestampCast compares. Two operands of different
   * types from this set count as a mismatch.
   */
  private static final Set<Field.Type> INVALID_CAST_RESOLVER = EnumSet.of(Field.Type.DATE, Field.Type.TIMESTAMP, Field.Type.STRING);
  /** The op1. */
  public Tree op1;

  /** The op2. */
  public Tree op2;

  /** The op3. */
  Tree op3;

  SQL.Type type;

  /**
   * This is null until computeJoinIdentifier stores a value. After that, getJoinIdentifier returns
   * the stored value without visiting the operands.
   */
  private Integer joinIdentifier;

  @Override
  public List<Tree> getChildren() {
    // A new list is built on each call, in operand order, with null operands left out. Changing
    // the list does not change the node.
    List<Tree> children = new ArrayList<>();
    if (op1 != null) children.add(op1);
    if (op2 != null) children.add(op2);
    if (op3 != null) children.add(op3);
    return children;
  }

  public void setOperand1(final Tree t) {
    op1 = t;
  }

  public Tree getOperand1() {
    return op1;
  }

  public Tree getOperand2() {
    return op2;
  }

  public Tree getOperand3() {
    return op3;
  }

  /**
   * Gets the type.
   *
   * @return the type
   */
  @Override
  public SQL.Type getType() {
    // The first operand alone gives the type, and the other operands play no part.
    return op1.getType();
  }

  @Override
  public Field getField() {
    // Returns null when there is no first operand.
    return op1 != null ? op1.getField() : null;
  }

  /**
   * Checks if is function.
   *
   * @return true, if is function
   */
  @Override
  public boolean isFunction() {
    return true;
  }

  /**
   * Only op1 and op2 are compared, and op3 is ignored. For example, DATE against STRING gives
   * true, DATE against DATE gives false, and DATE against any type outside the set gives false.
   */
  public boolean hasInvalidTimestampCast() {
    if (op1 == null || op2 == null) {
      return false;
    }
    Field.Type f1 = op1.getFieldType();
    if (!INVALID_CAST_RESOLVER.contains(f1)) {
      return false;
    }
    Field.Type f2 = op2.getFieldType();
    if (!INVALID_CAST_RESOLVER.contains(f2)) {
      return false;
    }
    return f1 != f2;
  }

  /**
   * Checks if is cachable.
   *
   * @return true, if is cachable
   */
  @Override
  public boolean isCachable() {
    // Missing operands count as true. A node with no operands is therefore cachable.
    boolean in = true;
    in &= op1 == null || op1.isCachable();
    in &= op2 == null || op2.isCachable();
    in &= op3 == null || op3.isCachable();
    return in;
  }

  /**
   * Checks if is constant.
   *
   * @return true, if is constant
   */
  @Override
  public boolean isConstant() {
    // The result is true only when every present operand is constant. A node with no operands
    // counts as constant.
    boolean in = true;
    in &= op1 == null || op1.isConstant();
    in &= op2 == null || op2.isConstant();
    in &= op3 == null || op3.isConstant();
    return in;
  }

  /**
   * Gets the fields name.
   *
   * @return the fields name
   */
  @Override
  public Map<VTable, Set<String>> getFieldsName() {
    // Each operand's map from table to column names is merged in with mergeFields, so columns of
    // the same table from several operands end up under one key.
    Map<VTable, Set<String>> fields = new HashMap<>(3);
    if (op1 != null) mergeFields(fields, op1.getFieldsName());
    if (op2 != null) mergeFields(fields, op2.getFieldsName());
    if (op3 != null) mergeFields(fields, op3.getFieldsName());
    return fields;
  }


  @Override
  public Field.Type getFieldType() {
    return op1.getFieldType();
  }

  @Override
  public boolean isInTable(final String schema, final String tableName) {
    // Every present operand must lie in the given table. A missing operand does not make the
    // result false.
    boolean in = true;
    in &= op1 == null || op1.isInTable(schema, tableName);
    in &= op2 == null || op2.isInTable(schema, tableName);
    in &= op3 == null || op3.isInTable(schema, tableName);
    return in;
  }

  /**
   * Sets up the operands against the table.
   *
   * @param t the table
   * @param notFound the references not found
   */
  @Override
  public void setUp(final Table t, final List<RefTree> notFound) {
    // All operands share the same notFound list, so unresolved references from every operand
    // collect in one place.
    if (op1 != null) op1.setUp(t, notFound);
    if (op2 != null) op2.setUp(t, notFound);
    if (op3 != null) op3.setUp(t, notFound);
  }

  /**
   * Checks whether any operand has to be delegated.
   *
   * @return true, if successful
   */
  @Override
  public boolean hasToBeDelegated() {
    // Stops at the first operand that has to be delegated.
    if (op1 != null && op1.hasToBeDelegated()) return true;
    if (op2 != null && op2.hasToBeDelegated()) return true;
    if (op3 != null && op3.hasToBeDelegated()) return true;
    return false;
  }

  /**
   * Collects the references.
   *
   * @param vleft the vleft
   * @param vright the vright
   */
  @Override
  public void getReferences(final List<RefTree> vleft, final List<RefTree> vright) {
    // Each operand appends its references to the shared left and right lists, in operand order.
    if (op1 != null) op1.getReferences(vleft, vright);
    if (op2 != null) op2.getReferences(vleft, vright);
    if (op3 != null) op3.getReferences(vleft, vright);
  }

  @Override
  public void getReferencesOrAggregates(final List<Tree> vleft) {
    if (op1 != null) op1.getReferencesOrAggregates(vleft);
    if (op2 != null) op2.getReferencesOrAggregates(vleft);
    if (op3 != null) op3.getReferencesOrAggregates(vleft);
  }

  @Override
  public void forceGetReferences(final List<RefTree> vleft, final List<RefTree> vright) {
    if (op1 != null) op1.forceGetReferences(vleft, vright);
    if (op2 != null) op2.forceGetReferences(vleft, vright);
    if (op3 != null) op3.forceGetReferences(vleft, vright);
  }

  @Override
  public void getDimReferencesOrRef(final Table table, final List<RefTree> vleft, final List<RefTree> vright) {
    if (op1 != null) op1.getDimReferencesOrRef(table, vleft, vright);
    if (op2 != null) op2.getDimReferencesOrRef(table, vleft, vright);
    if (op3 != null) op3.getDimReferencesOrRef(table, vleft, vright);
  }

  @Override
  public void getDeepReferences(List<RefTree> vleft, List<RefTree> vright) {
    if (op1 != null) op1.getDeepReferences(vleft, vright);
    if (op2 != null) op2.getDeepReferences(vleft, vright);
    if (op3 != null) op3.getDeepReferences(vleft, vright);
  }

  @Override
  public boolean hasFieldWithCircularity(Set<String> fields) {
    if (op1 != null && op1.hasFieldWithCircularity(fields)) return true;
    if (op2 != null && op2.hasFieldWithCircularity(fields)) return true;
    if (op3 != null && op3.hasFieldWithCircularity(fields)) return true;
    return false;
  }

  /**
   * Gets the aggregates.
   *
   * @param tableName the table name
   * @param aggregates the aggregates
   * @return the aggregates
   */
  @Override
  public int getAggregates(final String tableName, final Map<String, HAggregatesData> aggregates, boolean withJoinId) {
    int nbAggregates = 0;
    // Each operand adds its entries to the shared aggregates map and returns how many it found.
    // This method returns the total over all operands.
    if (op1 != null) nbAggregates += op1.getAggregates(tableName, aggregates, withJoinId);
    if (op2 != null) nbAggregates += op2.getAggregates(tableName, aggregates, withJoinId);
    if (op3 != null) nbAggregates += op3.getAggregates(tableName, aggregates, withJoinId);
    return nbAggregates;
  }


  /**
   * Collects the expressions or references.
   *
   * @param functions the functions
   */
  @Override
  public void getExpressionsOrRef(List<Tree> functions) {
    if (op1 != null) {
      op1.getExpressionsOrRef(functions);
    }

    if (op2 != null) {
      op2.getExpressionsOrRef(functions);
    }

    if (op3 != null) {
      op3.getExpressionsOrRef(functions);
    }
  }

  /**
   * Applies implicit casts to the operands.
   */
  @Override
  public void implicitCast() {
    if (op1 != null)
      op1.implicitCast();
    if (op2 != null)
      op2.implicitCast();
    if (op3 != null)
      op3.implicitCast();
  }

  @Override
  public void getSource(final StringBuilder sb, final SourceGeneration generation) {
    // Writes name(a,b,c), with a comma only between operands that are present. If only op1 and op3
    // are set, the output is name(a,c). If there are no operands, it is name().
    sb.append(getName());
    sb.append('(');
    if (op1 != null) {
      op1.getSource(sb, generation);
      if (op2 != null || op3 != null)
        sb.append(',');
    }
    if (op2 != null) {
      op2.getSource(sb, generation);
      if (op3 != null)
        sb.append(',');
    }
    if (op3 != null) {
      op3.getSource(sb, generation);
    }
    sb.append(')');
  }

  @Override
  public Object clone() {
    // super.clone gives a copy that still points at the same operands. Each operand is then
    // replaced with its own clone, so pruning or fixing the copy leaves this node's subtrees
    // alone.
    final OpTree result = (OpTree) super.clone();

    if (op1 != null)
      result.op1 = (Tree) op1.clone();
    if (op2 != null)
      result.op2 = (Tree) op2.clone();
    if (op3 != null)
      result.op3 = (Tree) op3.clone();

    return result;
  }

  @Override
  public Tree pruneEmptyReferences() {
    // Each operand is replaced with its pruned result. The node itself is dropped (returns null)
    // only when every present operand prunes to null. A node with no operands stays all-empty and
    // also returns null.
    boolean allEmpty = true;
    if (op1 != null) {
      op1 = op1.pruneEmptyReferences();
      allEmpty &= op1 == null;
    }
    if (op2 != null) {
      op2 = op2.pruneEmptyReferences();
      allEmpty &= op2 == null;
    }
    if (op3 != null) {
      op3 = op3.pruneEmptyReferences();
      allEmpty &= op3 == null;
    }

    if (allEmpty) return null;
    return this;
  }

  @Override
  public void visit(final TreeVisitor visitor) {
    // Children are visited first and then this node, which is post-order.
    if (op1 != null) op1.visit(visitor);
    if (op2 != null) op2.visit(visitor);
    if (op3 != null) op3.visit(visitor);
    visitor.visit(this);
  }

  @Override
  public void visit(final ConverterVisitor visitor) {
    // This node is visited first and then its children, which is pre-order, unlike the TreeVisitor
    // overload above.
    visitor.visit(this);
    if (op1 != null) op1.visit(visitor);
    if (op2 != null) op2.visit(visitor);
    if (op3 != null) op3.visit(visitor);
  }

  @Override
  public Tree fixNonAggregate(final String tableName, final Map<String, HAggregatesData> aggregates) {
    // An operand is replaced only when fixing it returns a new tree. This node always returns
    // null, so a parent OpTree keeps it as it is.
    Tree t;
    if (op1 != null) {
      t = op1.fixNonAggregate(tableName, aggregates);
      if (t != null)
        op1 = t;
    }
    if (op2 != null) {
      t = op2.fixNonAggregate(tableName, aggregates);
      if (t != null)
        op2 = t;
    }
    if (op3 != null) {
      t = op3.fixNonAggregate(tableName, aggregates);
      if (t != null)
        op3 = t;
    }
    return null;
  }

  @Override
  public void computeJoinIdentifier() {
    // Stores the current result so that later calls to getJoinIdentifier return it directly.
    joinIdentifier = getJoinIdentifier();
  }

  @Override
  public int getJoinIdentifier() {
    if (joinIdentifier != null)
      return joinIdentifier;

    // -1 means that no operand has a join identifier. Integer.MIN_VALUE marks a conflict and is
    // reported as -1. For example, operand ids 2, -1 and 2 give 2, while ids 2 and 3 give -1.
    int join = -1;
    if (op1 != null)
      join = checkJoin(op1, join);
    if (op2 != null)
      join = checkJoin(op2, join);
    if (op3 != null)
      join = checkJoin(op3, join);

    return join == Integer.MIN_VALUE ? -1 : join;
  }

  /**
   * Operands that return -1 are skipped. The first real id is kept, and a different later id turns
   * the result into MIN_VALUE. Once MIN_VALUE is reached, it stays for the remaining operands.
   */
  private int checkJoin(final Tree op, int join) {
    if (join == Integer.MIN_VALUE)
      return join;
    int id = op.getJoinIdentifier();
    if (id != -1) {
      if (id != join && join != -1)
        return Integer.MIN_VALUE;
      join = id;
    }
    return join;
  }

}
