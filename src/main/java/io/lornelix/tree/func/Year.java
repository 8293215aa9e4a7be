/*
 * Date function that returns the calendar year of its single date operand as a LONG, and tells the
 * analyser it is cheap and has few distinct values.
 */
package io.lornelix.tree.func;

import io.lornelix.admin.AnalyserFunctionCostHint;
import io.lornelix.admin.AnalyserFunctionHint;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncDate;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.time.temporal.ChronoField;

public class Year extends FuncDate {

  public Year() {
  }

  public Year(Tree operand0) {
    // The no-argument constructor leaves operand 0 unset, so this form must be used, or the
    // operand set later, before evaluation.
    setOperand(0, operand0);
  }

  @Override
  public AnalyserFunctionHint getFunctionHint() {
    return AnalyserFunctionHint.LOW_CARDINALITY;
  }

  @Override
  public AnalyserFunctionCostHint getFunctionCostHint() {
    return AnalyserFunctionCostHint.CHEAP;
  }

  @Override
  public SQL.Type getType() {
    return SQL.Type.LONG;
  }

  @Override
  public long evalLong(Line line) {
    // The inherited helper resolves the operand's date and reads only its YEAR field.
    return evalFieldTime(line, ChronoField.YEAR);
  }

  @Override
  public void visit(ConverterVisitor converterVisitor) {
    converterVisitor.visit(this);
  }
}
