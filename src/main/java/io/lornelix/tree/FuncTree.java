/*
 * Shared base for function nodes that hold an operand array: most tree queries, reference
 * gathering, setup and casts recurse into each non-null operand and combine the answers, while
 * getSource prints the name followed by the operands in parentheses. Some results are derived
 * across operands, such as the join identifier, which computeJoinIdentifier caches, and pruning,
 * which drops the node when no operand survives. It also gives subclasses UTF-8 byte helpers and
 * shared date formatters.
 */
package io.lornelix.tree;

import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.tree.parsers.HAggregatesData;

import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base class for all functions.
 */
public abstract class FuncTree extends Tree {

  public static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd";

  public static final String DATE_TIME_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";

  protected static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

  protected static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

  protected static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

  protected static final DateTimeFormatter DATE_TIME_WITH_MS_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");

  /**
   * Mutable shared cache of formatters keyed by a string; ConcurrentHashMap lets concurrent
   * evaluations share it.
   */
  protected static ConcurrentHashMap<String, DateTimeFormatter> DATE_FORMATTER_MAP = new ConcurrentHashMap<>();

  /** list of operands. */
  protected Tree[] ops;

  /**
   * Null until computeJoinIdentifier runs; once set, getJoinIdentifier returns it without looking
   * at the operands.
   */
  private Integer joinIdentifier;

  @Override
  public List<Tree> getChildren() {
    List<Tree> children = new ArrayList<>();
    for (Tree op : ops) {
      if (op != null) {
        children.add(op);
      }
    }
    return children;
  }

  public Tree[] getOperands() {
    return ops;
  }

  public Tree getOperand(int i) {
    return ops[i];
  }

  /**
   * Only a call made while the array is null sizes it, to i + 1 slots; later calls need an index
   * below the existing length.
   */
  public void setOperand(int i, Tree t) {
    if (ops == null) {
      ops = new Tree[i + 1];
    }
    ops[i] = t ;
  }

  @Override
  public boolean isInTable(String schema, String tableName) {
    // Null operands do not restrict the answer, so a function whose operands are all null counts
    // as in the table.
    boolean in = true;
    for (Tree op : ops) {
      in &= op == null || op.isInTable(schema, tableName);
    }
    return in;
  }

  @Override
  public boolean isFunction() {
    return true;
  }

  @Override
  public boolean isConstant() {
    // A function with only null operands, or none, is constant.
    for (Tree op : ops) {
      if (op != null) {
        if (!op.isConstant()) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public Map<VTable, Set<String>> getFieldsName() {
    Map<VTable, Set<String>> fields = new HashMap<>();
    for (Tree op : ops) {
      if (op != null) {
        mergeFields(fields, op.getFieldsName());
      }
    }
    return fields;
  }

  @Override
  public boolean isCachable() {
    for (Tree tree : ops) {
      if (tree != null) {
        if (!tree.isCachable()) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public void getDimReferencesOrRef(Table table, List<RefTree> vleft, List<RefTree> vright) {
    for (Tree op : ops) {
      if (op != null) {
        op.getDimReferencesOrRef(table, vleft, vright);
      }
    }
  }

  @Override
  public void getDeepReferences(List<RefTree> vleft, List<RefTree> vright) {
    for (Tree op : ops) {
      if (op != null) {
        op.getDeepReferences(vleft, vright);
      }
    }
  }

  @Override
  public boolean hasFieldWithCircularity(Set<String> fields) {
    for (Tree op : ops) {
      if (op != null && op.hasFieldWithCircularity(fields)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void setUp(Table t, List<RefTree> notFound) {
    for (Tree op : ops) {
      if (op != null) {
        op.setUp(t, notFound);
      }
    }
  }

  public boolean isWindowFunction() {
    return false;
  }

  @Override
  public boolean hasToBeDelegated() {
    if (ops != null && ops.length != 0) {
      for (Tree t : ops) {
        if (t != null && t.hasToBeDelegated()) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public void getReferences(List<RefTree> vleft, List<RefTree> vright) {
    for (Tree op : ops) {
      if (op != null) {
        op.getReferences(vleft, vright);
      }
    }
  }

  @Override
  public void getReferencesOrAggregates(List<Tree> vleft) {
    for (Tree op : ops) {
      if (op != null) {
        op.getReferencesOrAggregates(vleft);
      }
    }
  }

  @Override
  public void forceGetReferences(List<RefTree> vleft, List<RefTree> vright) {
    for (Tree op : ops) {
      if (op != null) {
        op.forceGetReferences(vleft, vright);
      }
    }
  }

  @Override
  public int getAggregates(String tableName, Map<String, HAggregatesData> aggregates, boolean withJoinId) {
    int nbAggregates = 0;
    for (Tree op : ops) {
      if (op != null) {
        nbAggregates += op.getAggregates(tableName, aggregates, withJoinId);
      }
    }
    return nbAggregates;
  }

  /**
   * The whole function is added as one expression rather than its operands.
   */
  @Override
  public void getExpressionsOrRef(List<Tree> vleft) {
    vleft.add(this);
  }

  @Override
  public void implicitCast() {
    for (Tree op : ops) {
      if (op != null) {
        op.implicitCast();
      }
    }
  }

  /**
   * Default implicitCast
   */
  protected void doImplicitCast() {
    // Each operand is cast toward the function's own result type, not toward its sibling operands.
    Field.Type type = getFieldType();
    for (int i = 0; i < ops.length; i++) {
      ops[i] = getImplicitCast(ops[i], type);
    }
  }

  @Override
  public void getSource(StringBuilder sb, SourceGeneration generation) {
    sb.append(getName());
    sb.append('(');
    // A comma is written before every non-null operand after index 0, so operands a and b give
    // name(a,b).
    for (int n = 0; n < ops.length; n++) {
      if (ops[n] != null) {
        if (n > 0) {
          sb.append(',');
        }
        ops[n].getSource(sb, generation);
      }
    }
    sb.append(')');
  }

  /**
   * Compares the unsigned byte value with c, so only chars below 256 can match; returns -1 when no
   * byte from start onward matches.
   */
  protected static int indexOf(byte[] buf, char c, int start) {
    for (int n = start; n < buf.length; n++) {
      if ((buf[n] & 0xFF) == c) {
        return n;
      }
    }
    return -1;
  }

  protected static String toString(byte[] str) {
    return new String(str, StandardCharsets.UTF_8);
  }

  protected static byte[] toBytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public void computeJoinIdentifier() {
    this.joinIdentifier = getJoinIdentifier();
  }

  @Override
  public int getJoinIdentifier() {
    if (joinIdentifier != null) {
      return joinIdentifier;
    }
    // Returns the one identifier shared by every operand that has one, ignoring -1; operands with
    // 2, -1 and 2 give 2, while 2 and 3 give -1, as does a function with no identified operand.
    int join = -1;
    for (Tree op : ops) {
      int id = op != null ? op.getJoinIdentifier() : -1;
      if (id != -1) {
        if (id != join && join != -1) {
          return -1;
        }
        join = id;
      }
    }
    return join;
  }

  /**
   * Post-order walk: operands are visited before this node.
   */
  @Override
  public void visit(TreeVisitor visitor) {
    for (Tree op : ops) {
      if (op != null) {
        op.visit(visitor);
      }
    }
    visitor.visit(this);
  }

  @Override
  public void visit(ConverterVisitor visitor) {
    // Pre-order walk: operands are visited only when the visitor returns true for this node.
    if (visitor.visit(this)) {
      for (Tree op : ops) {
        if (op != null) {
          op.visit(visitor);
        }
      }
    }
  }

  @Override
  public Tree fixNonAggregate(String tableName, Map<String, HAggregatesData> aggregates) {
    // i follows the slot index including null slots, so a replacement lands in the operand's own
    // slot; a null from an operand leaves that slot unchanged.
    int i = 0;
    for (Tree op : ops) {
      if (op != null) {
        Tree t = op.fixNonAggregate(tableName, aggregates);
        if (t != null) {
          ops[i] = t;
        }
      }
      i++;
    }
    // This node itself is never replaced here, only its operands.
    return null;
  }

  @Override
  public FuncTree clone() {
    FuncTree result = (FuncTree) super.clone();
    // A fresh array of cloned operands keeps operand edits on the clone from reaching the
    // original.
    result.ops = new Tree[ops.length];
    for (int i = 0; i < ops.length; i++) {
      if (ops[i] != null) {
        result.ops[i] = (Tree) ops[i].clone();
      }
    }
    return result;
  }

  @Override
  public Tree pruneEmptyReferences() {
    // Becomes false as soon as one non-null operand survives pruning; with no non-null operands it
    // stays true and the node is removed.
    boolean allEmpty = true;
    for (int i = 0; i < ops.length; i++) {
      if (ops[i] != null) {
        ops[i] = ops[i].pruneEmptyReferences();
        allEmpty &= ops[i] == null;
      }
    }
    if (allEmpty) {
      return null;
    }
    return this;
  }

}
