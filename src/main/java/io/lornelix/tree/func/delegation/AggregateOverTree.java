/*
 * Window node for an aggregate used with OVER, named by the upper-cased aggregate name, whose
 * result type is chosen from that name's prefix or from its one operand.
 */
package io.lornelix.tree.func.delegation;

import io.lornelix.Field;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.SQL;

/**
 * Aggregate function used as a window function with OVER().
 */
public class AggregateOverTree extends WindowFunctionTree {
  private final String aggregateName;

  public AggregateOverTree(String aggName) {
    // Upper-casing here lets the prefix checks below match input such as 'count' or 'avg'.
    aggregateName = aggName.toUpperCase();
  }

  @Override
  public SQL.Type getType() {
    // COUNT gives LONG and AVG gives DOUBLE; otherwise the operand from setOps decides, e.g. SUM
    // over a LONG column stays LONG, and with no operand DelegationTree's LONG applies.
    if (aggregateName.startsWith(AggregateOp.Funct.COUNT.name())) return SQL.Type.LONG;
    if (aggregateName.startsWith("AVG")) return SQL.Type.DOUBLE;
    if (ops.length > 0) return ops[0].getType();
    return super.getType();
  }

  @Override
  public Field.Type getFieldType() {
    // Follows the same order as getType, so the SQL type and the field type agree.
    if (aggregateName.startsWith(AggregateOp.Funct.COUNT.name())) return Field.Type.BIGINT;
    if (aggregateName.startsWith("AVG")) return Field.Type.DOUBLE;
    if (ops.length > 0) return ops[0].getFieldType();
    return super.getFieldType();
  }

  @Override
  public String getName() {
    return aggregateName;
  }

  @Override
  public String getErrorName() {
    return aggregateName+" OVER PARTITION";
  }

  @Override
  public void visit(ConverterVisitor converterVisitor) {
    converterVisitor.visit(this);
  }
}
