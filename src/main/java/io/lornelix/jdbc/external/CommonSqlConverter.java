package io.lornelix.jdbc.external;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.jdbc.external.hive.HiveConverter;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValStr;
import io.lornelix.tree.func.Add_months;
import io.lornelix.tree.func.Concat;
import io.lornelix.tree.func.Concat_ws;
import io.lornelix.tree.func.Date_add;
import io.lornelix.tree.func.Date_format;
import io.lornelix.tree.func.Date_sub;
import io.lornelix.tree.func.Datediff;
import io.lornelix.tree.func.From_unixtime;
import io.lornelix.tree.func.Hex;
import io.lornelix.tree.func.If;
import io.lornelix.tree.func.Is_not_null;
import io.lornelix.tree.func.Is_null;
import io.lornelix.tree.func.Isnotnull;
import io.lornelix.tree.func.Isnull;
import io.lornelix.tree.func.Like;
import io.lornelix.tree.func.Log10;
import io.lornelix.tree.func.Percentile;
import io.lornelix.tree.func.Pmod;
import io.lornelix.tree.func.Rand;
import io.lornelix.tree.func.Random;
import io.lornelix.tree.func.Regexp_extract;
import io.lornelix.tree.func.Split;
import io.lornelix.tree.func.Unix_timestamp;

/**
 * The forms that the Redshift, Snowflake and Oracle converters share over the Hive ones (IS NULL,
 * CASE WHEN, DATEADD, SPLIT_PART, TO_CHAR with a format turned from the engine's Java pattern...),
 * and helpers for the forms only some of them write. Each converter overrides what its database
 * writes otherwise. String literals are quoted by quoteLiteral, and date formats converted by
 * toFormat.
 */
public abstract class CommonSqlConverter extends HiveConverter {

  /** The engine's default text of a timestamp, as a TO_CHAR format. */
  private static final String DEFAULT_FORMAT = "'YYYY-MM-DD HH24:MI:SS'";

  protected CommonSqlConverter(Dialect dialect, ExternalTable table) {
    super(dialect, table);
  }

  @Override
  public boolean visit(ValStr tree) {
    Str s = tree.castToString();
    if (Constants.isNullValue(s)) {
      sb.append("NULL");
      return true;
    }
    sb.append("'").append(quoteLiteral(s.toString())).append("'");
    return true;
  }

  @Override
  public boolean visit(Like t) {
    Tree[] ops = t.getOperands();
    sb.append('(');
    ops[0].visit(this);
    sb.append(" LIKE ");
    if (ops.length > 1) {
      ops[1].visit(this);
    } else {
      sb.append("'").append(quoteLiteral(String.valueOf(t.getPattern()))).append("'");
    }
    sb.append(')');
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

  /**
   * Without a third operand there is no ELSE, so a false condition gives NULL.
   */
  @Override
  public boolean visit(If t) {
    Tree[] ops = t.getOperands();
    sb.append("CASE WHEN (");
    ops[0].visit(this);
    sb.append(") THEN (");
    ops[1].visit(this);
    if (ops.length > 2 && ops[2] != null) {
      sb.append(") ELSE (");
      ops[2].visit(this);
    }
    sb.append(") END");
    return false;
  }

  /**
   * No CONCAT_WS: the separator (operand 0) is written between the other operands.
   */
  @Override
  public boolean visit(Concat_ws t) {
    Tree[] ops = t.getOperands();
    sb.append('(');
    for (int i = 1; i < ops.length; i++) {
      if (i > 1) {
        sb.append(" || ");
        ops[0].visit(this);
        sb.append(" || ");
      }
      ops[i].visit(this);
    }
    sb.append(')');
    return false;
  }

  /**
   * SPLIT_PART counts parts from 1, the engine from 0; without an index the first part is taken.
   * A negative constant index counts from the end, as SPLIT_PART does.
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
   * A third operand is the output format, applied with TO_CHAR; without it the Hive form is kept.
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

  @Override
  public boolean visit(Random t) {
    return visit((Rand) t);
  }

  @Override
  public boolean visit(Log10 t) {
    sb.append("LOG(10, ");
    t.getOperand(0).visit(this);
    sb.append(")");
    return false;
  }

  /**
   * A boolean operand is ordered as an integer where the dialect has booleans.
   */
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

  /**
   * For a CONCAT of two arguments only: operands are joined with ||, which like Hive gives NULL
   * when one operand is NULL.
   */
  protected boolean concatWithPipes(Concat c) {
    Tree[] ops = c.getOperands();
    if (c.checkPowerBIbug()) {
      sb.append('(');
      ops[0].visit(this);
      sb.append(" + ");
      ops[1].visit(this);
      sb.append(')');
      return true;
    }
    sb.append('(');
    for (int i = 0; i < ops.length; i++) {
      if (i > 0) {
        sb.append(" || ");
      }
      ops[i].visit(this);
    }
    sb.append(')');
    return true;
  }

  /**
   * The function of operand 0 cast to the dialect's DOUBLE, so the result type doesn't depend on
   * the operand's.
   */
  protected boolean castToDouble(String function, FuncTree t) {
    sb.append("CAST(").append(function).append('(');
    t.getOperand(0).visit(this);
    sb.append(") AS ").append(opCastType(Field.Type.DOUBLE)).append(")");
    return false;
  }

  /**
   * A string is hex-encoded by its bytes, written between before and after; a number is written in
   * base 16 (17 gives 11).
   */
  protected boolean hex(Hex t, String before, String after) {
    Tree op = t.getOperand(0);
    if (op.getType() == SQL.Type.STRING) {
      sb.append(before);
      op.visit(this);
      sb.append(after);
    } else {
      sb.append("TO_CHAR(");
      op.visit(this);
      sb.append(", 'FMXXXXXXXXXXXXXXXX')");
    }
    return false;
  }

  /**
   * The timestamp a Unix_timestamp is taken of: now without operand, the value as a TIMESTAMP, or
   * with a second operand the string value read with that format.
   */
  protected void appendUnixTimestampOperand(Unix_timestamp t, String now) {
    Tree[] ops = t.getOperands();
    if (ops.length == 0) {
      sb.append(now);
    } else if (ops.length == 1) {
      castFieldAsIfNeeded(ops[0], Field.Type.TIMESTAMP);
    } else {
      sb.append("TO_TIMESTAMP(");
      ops[0].visit(this);
      sb.append(", ");
      appendFormat(ops[1]);
      sb.append(")");
    }
  }

  /**
   * TO_CHAR of the timestamp that the epoch seconds (operand 0) give between before and after, in
   * the format of operand 1, by default 'YYYY-MM-DD HH24:MI:SS' like the engine.
   */
  protected boolean fromUnixtime(From_unixtime t, String before, String after) {
    Tree[] ops = t.getOperands();
    sb.append("TO_CHAR(").append(before);
    ops[0].visit(this);
    sb.append(after).append(", ");
    if (ops.length > 1) {
      appendFormat(ops[1]);
    } else {
      sb.append(DEFAULT_FORMAT);
    }
    sb.append(")");
    return false;
  }

  /**
   * REGEXP_SUBSTR of the whole match for group 0 (or no group), otherwise of the group (operand 2),
   * passed after the position, the occurrence and the given parameters.
   */
  protected boolean regexpSubstr(Regexp_extract t, String parameters) {
    Tree[] ops = t.getOperands();
    sb.append("REGEXP_SUBSTR(");
    ops[0].visit(this);
    sb.append(", ");
    ops[1].visit(this);
    if (ops.length > 2 && !(ops[2].isConstant() && ops[2].evalLong(null) == 0)) {
      sb.append(", 1, 1, ").append(parameters).append(", ");
      ops[2].visit(this);
    }
    sb.append(")");
    return false;
  }

  /**
   * A constant format is turned from the engine's Java pattern by toFormat and quoted; any other
   * operand is written as it is.
   */
  protected void appendFormat(Tree format) {
    if (!format.isConstant()) {
      format.visit(this);
      return;
    }
    sb.append("'").append(quoteLiteral(toFormat(format.evalStr(null).toString()))).append("'");
  }

  /**
   * Java date pattern to a TO_CHAR one: "yyyy-MM-dd HH:mm:ss.SSS" gives
   * "YYYY-MM-DD HH24:MI:SS.FF3". The match is case-sensitive, so MM (month) and mm (minutes) stay
   * apart.
   */
  protected String toFormat(String javaFormat) {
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

  /**
   * Standard SQL literal text: a quote is doubled and a backslash stays as it is, so it's gives
   * it''s.
   */
  protected String quoteLiteral(String s) {
    return s.replace("'", "''");
  }
}
