package io.lornelix.jdbc.external.snowflake;

import io.lornelix.Field;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.jdbc.external.hive.HiveConverter;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.func.Add_months;
import io.lornelix.tree.func.Concat_ws;
import io.lornelix.tree.func.Date_add;
import io.lornelix.tree.func.Date_format;
import io.lornelix.tree.func.Date_sub;
import io.lornelix.tree.func.Datediff;
import io.lornelix.tree.func.Dayofweek;
import io.lornelix.tree.func.From_unixtime;
import io.lornelix.tree.func.Hex;
import io.lornelix.tree.func.If;
import io.lornelix.tree.func.Instr;
import io.lornelix.tree.func.Is_not_null;
import io.lornelix.tree.func.Is_null;
import io.lornelix.tree.func.Isnotnull;
import io.lornelix.tree.func.Isnull;
import io.lornelix.tree.func.Locate;
import io.lornelix.tree.func.Log10;
import io.lornelix.tree.func.Percentile;
import io.lornelix.tree.func.Percentile_approx;
import io.lornelix.tree.func.Pmod;
import io.lornelix.tree.func.Rand;
import io.lornelix.tree.func.Random;
import io.lornelix.tree.func.Regexp_extract;
import io.lornelix.tree.func.Split;
import io.lornelix.tree.func.Unhex;
import io.lornelix.tree.func.Unix_timestamp;

/**
 * Renders trees as Snowflake SQL. Snowflake accepts Hive's type names, string escapes and most of
 * its date functions (YEAR, QUARTER, TRUNC, LAST_DAY, ADD_MONTHS...), so only the other forms are
 * overridden.
 */
public class SnowflakeConverter extends HiveConverter {

  public SnowflakeConverter(Dialect dialect, ExternalTable table) {
    super(dialect, table);
  }

  /**
   * IFF needs its three arguments, so a missing ELSE is NULL.
   */
  @Override
  public boolean visit(If t) {
    Tree[] ops = t.getOperands();
    sb.append("IFF(");
    ops[0].visit(this);
    sb.append(", ");
    ops[1].visit(this);
    sb.append(", ");
    if (ops.length > 2 && ops[2] != null) {
      ops[2].visit(this);
    } else {
      sb.append("NULL");
    }
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Isnull t) {
    sb.append('(');
    t.getOperand(0).visit(this);
    sb.append(" IS NULL)");
    return false;
  }

  @Override
  public boolean visit(Isnotnull t) {
    sb.append('(');
    t.getOperand(0).visit(this);
    sb.append(" IS NOT NULL)");
    return false;
  }

  @Override
  public boolean visit(Is_null t) {
    return visit((Isnull) t);
  }

  @Override
  public boolean visit(Is_not_null t) {
    return visit((Isnotnull) t);
  }

  @Override
  public boolean visit(Date_add t) {
    sb.append("DATEADD(day, ");
    t.getOperand(1).visit(this);
    sb.append(", ");
    castFieldAsIfNeeded(t.getOperand(0), Field.Type.DATE);
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Date_sub t) {
    sb.append("DATEADD(day, -(");
    t.getOperand(1).visit(this);
    sb.append("), ");
    castFieldAsIfNeeded(t.getOperand(0), Field.Type.DATE);
    sb.append(")");
    return false;
  }

  /**
   * Days from operand 1 to operand 0, as Hive's DATEDIFF(end, start).
   */
  @Override
  public boolean visit(Datediff t) {
    sb.append("DATEDIFF(day, ");
    castFieldAsIfNeeded(t.getOperand(1), Field.Type.DATE);
    sb.append(", ");
    castFieldAsIfNeeded(t.getOperand(0), Field.Type.DATE);
    sb.append(")");
    return false;
  }

  /**
   * ISO days run from 1 (Monday) to 7 (Sunday); the engine counts from 1 for Sunday.
   */
  @Override
  public boolean visit(Dayofweek t) {
    sb.append("(DAYOFWEEKISO(");
    castFieldAsIfNeeded(t.getOperand(0), Field.Type.DATE);
    sb.append(") % 7 + 1)");
    return false;
  }

  /**
   * A third operand is the output format, applied with TO_CHAR.
   */
  @Override
  public boolean visit(Add_months t) {
    if (t.getOperands().length <= 2) {
      return super.visit(t);
    }
    sb.append("TO_CHAR(ADD_MONTHS(");
    castFieldAsIfNeeded(t.getOperand(0), Field.Type.DATE);
    sb.append(", ");
    t.getOperand(1).visit(this);
    sb.append("), ");
    appendFormat(t.getOperand(2));
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Date_format t) {
    sb.append("TO_CHAR(");
    castFieldAsIfNeeded(t.getOperand(0), Field.Type.TIMESTAMP);
    sb.append(", ");
    appendFormat(t.getOperand(1));
    sb.append(")");
    return false;
  }

  /**
   * Seconds since the epoch of the value, or of now without operand; a second operand is the
   * format the string value is read with.
   */
  @Override
  public boolean visit(Unix_timestamp t) {
    Tree[] ops = t.getOperands();
    sb.append("DATE_PART(EPOCH_SECOND, ");
    if (ops.length == 0) {
      sb.append("CURRENT_TIMESTAMP()");
    } else if (ops.length == 1) {
      castFieldAsIfNeeded(ops[0], Field.Type.TIMESTAMP);
    } else {
      sb.append("TO_TIMESTAMP(");
      ops[0].visit(this);
      sb.append(", ");
      appendFormat(ops[1]);
      sb.append(")");
    }
    sb.append(")");
    return false;
  }

  /**
   * The epoch seconds as text, by default 'YYYY-MM-DD HH24:MI:SS' like the engine.
   */
  @Override
  public boolean visit(From_unixtime t) {
    Tree[] ops = t.getOperands();
    sb.append("TO_CHAR(TO_TIMESTAMP(");
    ops[0].visit(this);
    sb.append("), ");
    if (ops.length > 1) {
      appendFormat(ops[1]);
    } else {
      sb.append("'YYYY-MM-DD HH24:MI:SS'");
    }
    sb.append(")");
    return false;
  }

  /**
   * Group 0 is the whole match; another group is extracted with the 'e' parameter.
   */
  @Override
  public boolean visit(Regexp_extract t) {
    Tree[] ops = t.getOperands();
    sb.append("REGEXP_SUBSTR(");
    ops[0].visit(this);
    sb.append(", ");
    ops[1].visit(this);
    if (ops.length > 2 && !(ops[2].isConstant() && ops[2].evalLong(null) == 0)) {
      sb.append(", 1, 1, 'e', ");
      ops[2].visit(this);
    }
    sb.append(")");
    return false;
  }

  /**
   * Non-negative for a positive divisor: -7 and 3 give MOD(MOD(-7, 3) + 3, 3) = 2.
   */
  @Override
  public boolean visit(Pmod t) {
    Tree[] ops = t.getOperands();
    sb.append("MOD(MOD(");
    ops[0].visit(this);
    sb.append(", ");
    ops[1].visit(this);
    sb.append(") + ");
    ops[1].visit(this);
    sb.append(", ");
    ops[1].visit(this);
    sb.append(")");
    return false;
  }

  /**
   * RANDOM() gives a 64-bit integer; UNIFORM turns it into a double in [0, 1] as the engine's
   * RAND. A seed operand seeds RANDOM.
   */
  @Override
  public boolean visit(Rand t) {
    sb.append("UNIFORM(0::FLOAT, 1::FLOAT, RANDOM(");
    if (t.getOperands().length != 0) {
      t.getOperand(0).visit(this);
    }
    sb.append("))");
    return false;
  }

  @Override
  public boolean visit(Random t) {
    return visit((Rand) t);
  }

  /**
   * Strings are hex-encoded by their bytes, numbers written in base 16 (17 gives 11).
   */
  @Override
  public boolean visit(Hex t) {
    Tree op = t.getOperand(0);
    if (op.getType() == SQL.Type.STRING) {
      sb.append("HEX_ENCODE(");
      op.visit(this);
      sb.append(")");
    } else {
      sb.append("TO_CHAR(");
      op.visit(this);
      sb.append(", 'FMXXXXXXXXXXXXXXXX')");
    }
    return false;
  }

  @Override
  public boolean visit(Unhex t) {
    sb.append("HEX_DECODE_STRING(");
    t.getOperand(0).visit(this);
    sb.append(")");
    return false;
  }

  /**
   * SPLIT_PART counts parts from 1, the engine from 0; without an index the first part is taken.
   * A negative constant index counts from the end, as in the engine.
   */
  @Override
  public boolean visit(Split t) {
    Tree[] ops = t.getOperands();
    sb.append("SPLIT_PART(");
    ops[0].visit(this);
    sb.append(", ");
    ops[1].visit(this);
    sb.append(", ");
    if (ops.length < 3 || ops[2] == null) {
      sb.append("1");
    } else if (ops[2].isConstant()) {
      long index = ops[2].evalLong(null);
      sb.append(index < 0 ? index : index + 1);
    } else {
      sb.append('(');
      ops[2].visit(this);
      sb.append(" + 1)");
    }
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Concat_ws t) {
    // Unlike Hive, the values are passed as arguments and not as an array.
    visit((FuncTree) t);
    return false;
  }

  @Override
  public boolean visit(Instr t) {
    // Instr takes (string, substring), CHARINDEX the reverse.
    sb.append("CHARINDEX(");
    t.getOperand(1).visit(this);
    sb.append(", ");
    t.getOperand(0).visit(this);
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Locate t) {
    // Locate's (substring, string[, start]) is CHARINDEX's order.
    visitFunction("CHARINDEX", t.getOperands());
    return false;
  }

  @Override
  public boolean visit(Log10 t) {
    sb.append("LOG(10, ");
    t.getOperand(0).visit(this);
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Percentile tree) {
    Tree[] ops = tree.getOperands();
    sb.append("PERCENTILE_CONT(");
    ops[1].visit(this);
    sb.append(") WITHIN GROUP (ORDER BY ");
    castPotentialBooleanToInt(ops[0]).visit(this);
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Percentile_approx tree) {
    Tree[] ops = tree.getOperands();
    sb.append("APPROX_PERCENTILE(");
    castPotentialBooleanToInt(ops[0]).visit(this);
    sb.append(", ");
    ops[1].visit(this);
    sb.append(")");
    return false;
  }

  private void visitFunction(String name, Tree[] ops) {
    sb.append(name).append('(');
    for (int i = 0; i < ops.length; i++) {
      if (i > 0) {
        sb.append(", ");
      }
      ops[i].visit(this);
    }
    sb.append(')');
  }

  /**
   * A constant format is turned from the engine's Java pattern into a Snowflake one; any other
   * operand is written as it is.
   */
  private void appendFormat(Tree format) {
    if (!format.isConstant()) {
      format.visit(this);
      return;
    }
    String pattern = toSnowflakeFormat(format.evalStr(null).toString());
    sb.append("'").append(pattern.replace("\\", "\\\\").replace("'", "\\'")).append("'");
  }

  /**
   * Java date pattern to Snowflake: "yyyy-MM-dd HH:mm:ss.SSS" gives "YYYY-MM-DD HH24:MI:SS.FF3".
   * The match is case-sensitive, so MM (month) and mm (minutes) stay apart.
   */
  private static String toSnowflakeFormat(String javaFormat) {
    return javaFormat
        .replace("yyyy", "YYYY")
        .replace("yy", "YY")
        .replace("dd", "DD")
        .replace("HH", "HH24")
        .replace("hh", "HH12")
        .replace("mm", "MI")
        .replace("SSS", "FF3")
        .replace("ss", "SS");
  }
}
