/*
 * Converts an aggregate call into a tree. It maps the function name to an AggregateOp function,
 * returns a numeric constant argument unchanged for AVG, MAX, MIN and FIX, and rewrites AVG as a
 * DOUBLE-cast SUM divided by COUNT. For SELECT statements it then tries to turn SUM over an IF
 * chain into a conditional SUM_IF. handleAggregate is the entry point, and detectSumIf with its
 * helpers inspects the IF branches.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.Field;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.ArithDiv;
import io.lornelix.tree.OpCast;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValNum;
import io.lornelix.tree.func.If;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ParseAggregate {
  private static final Logger LOGGER = LogManager.getLogger(ParseAggregate.class);

  /**
   * sql.isGroup is set before name checks, so it stays set even when an unknown name throws. Any
   * name starting with COUNT maps to COUNT, except exactly "COUNT" with DISTINCT.
   */
  public static Tree handleAggregate(final SQL sql, final String name, final boolean isDistinct, Tree left) throws StandardException {
    sql.isGroup = true;
    final AggregateOp.Funct function;

    // An argument equal to ValNum.ONE turns SUM(1) into COUNT and leaves op1 unset, as for
    // COUNT(1).
    final boolean onlyOne = ValNum.ONE.equals(left);
    if (name.startsWith("COUNT")) {
      if ("COUNT".equals(name) && isDistinct) {
        function = AggregateOp.Funct.DISTINCT;
      } else {
        function = AggregateOp.Funct.COUNT;
      }
    } else {
      switch (name) {
        case "AVG":
          if (left instanceof ValNum) {
            return left;
          }
          return createAvg(left);
        case "SUM":
          if (onlyOne) {
            function = AggregateOp.Funct.COUNT;
          } else {
            function = AggregateOp.Funct.SUM;
          }
          break;
        case "FIX":
        case "MAX":
        case "MIN":
          if (left instanceof ValNum) {
            return left;
          }
          // FIX, MAX and MIN map to the enum constant of the same name.
          function = AggregateOp.Funct.valueOf(name);
          break;
        default:
          throw new StandardException("Unknown aggregate function " + name);
      }
    }
    final AggregateOp op = new AggregateOp(function);
    if (!onlyOne) {
      op.op1 = left;
    }

    if (sql.getOperation() == SQL.Operation.SELECT) {
      detectSumIf(op);
    }

    return op;
  }

  /**
   * Replace Avg by sum / count
   */
  private static Tree createAvg(final Tree arg) {
    //calculate SUM
    AggregateOp op = new AggregateOp(AggregateOp.Funct.SUM);
    op.op1 = arg;

    //convert to double to keep decimals
    Tree cast = OpCast.createCast(op, Field.Type.DOUBLE, false);

    //calculate COUNT
    AggregateOp count = new AggregateOp(AggregateOp.Funct.COUNT);
    // COUNT uses the same argument, so AVG(x) becomes DOUBLE(SUM(x)) / COUNT(x).
    count.op1 = arg;

    //Divide by count
    ArithDiv div = new ArithDiv();
    div.op1 = cast;
    div.op2 = count;
    div.setIsAverage(true);

    return div;
  }

  /*
   * Detect IF condition inside a SUM
   * Check if it's something like :
   * if (bank=1 and time=20, value, if (bank=1 and time=20, 0, if (time<15 and time>12, 1, 0)))
   * - Must have one boolean expression in if condition
   * - One if condition is validated by a ref tree or contant
   * - if not, an else constant or if is needed
   */
  public static void detectSumIf(final AggregateOp op) {
    if (!op.is(AggregateOp.Funct.SUM))
      return;
    if (!(op.getOperand1() instanceof If))
      return;

    final If ifOp = (If) op.getOperand1();
    // An IF whose references include any in the second list is left as a plain SUM.
    if (!checkNoJoin(ifOp)) {
      return;
    }
    final List<RefTree> refs = new ArrayList<>();

    Tree t = validateIf(ifOp, refs);
    if (t == null) {
      return;
    }
    // A chosen branch with more than one reference keeps the plain SUM.
    if (refs.size() > 1) {
      return;
    }
    Tree start = t;

    //else
    while (t != null && t instanceof If) {
      // Follows nested IFs through the branch each validateIf call returns. start keeps the last
      // non-null branch, and refs keeps only the references from the last call.
      refs.clear();
      t = validateIf((If) t, refs);
      if (t != null) {
        start = t;
      }
    }

    // replace agg by expression
    op.setCondition(ifOp);

    // detect reftree in aggregate expression
    final List<RefTree> conds = new ArrayList<>();
    op.getConditionReferences(conds);

    // If any condition reference also appears in refs, the condition is dropped and the function
    // stays SUM. Otherwise it becomes SUM_IF with start as its operand.
    final boolean hasIntersect = conds.stream().filter(r -> refs.contains(r)).findFirst().isPresent();
    if (!hasIntersect) {
      op.setFunc(AggregateOp.Funct.SUM_IF);
      op.setOperand1(start);
    } else {
      op.setCondition(null);
    }
  }

  /**
   * True only when getReferences puts nothing into its second list.
   */
  private static boolean checkNoJoin(final If ifOp) {
    final List<RefTree> left = new ArrayList<>();
    final List<RefTree> right = new ArrayList<>();
    ifOp.getReferences(left, right);

    return right.isEmpty();
  }

  /**
   * Returns the first branch, operand 1 before operand 2, that contains a reference. It does so
   * only when some branch is a constant or a nested IF, and returns null otherwise.
   */
  private static Tree validateIf(final If op, final List<RefTree> refs) {
    final Tree t = findRefTreeBranch(op, refs);
    if (hasConstant(op) && t != null) {
      return t;
    }

    if (hasElse(op) && t != null) {
      return t;
    }

    return null;
  }

  private static boolean hasConstant(final If op) {
    return op.getOperand(1).isConstant() || op.getOperand(2).isConstant();
  }

  private static Tree findRefTreeBranch(final If op, final List<RefTree> refs) {
    if (op.getOperand(1).hasRefTree(refs)) {
      return op.getOperand(1);
    } else if (op.getOperand(2).hasRefTree(refs)) {
      return op.getOperand(2);
    }
    return null;
  }

  private static boolean hasElse(final If op) {
    return op.getOperand(1) instanceof If || op.getOperand(2) instanceof If;
  }

}
