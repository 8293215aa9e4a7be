package io.lornelix.jdbc.external.redshift;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.jdbc.external.hive.HiveConverter;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.ArithDiv;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.OpCast;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValStr;
import io.lornelix.tree.func.Abs;
import io.lornelix.tree.func.Add_months;
import io.lornelix.tree.func.Concat;
import io.lornelix.tree.func.Concat_ws;
import io.lornelix.tree.func.Corr;
import io.lornelix.tree.func.Covar_pop;
import io.lornelix.tree.func.Covar_samp;
import io.lornelix.tree.func.Current_date;
import io.lornelix.tree.func.Current_timestamp;
import io.lornelix.tree.func.Current_user;
import io.lornelix.tree.func.Date_add;
import io.lornelix.tree.func.Date_format;
import io.lornelix.tree.func.Date_sub;
import io.lornelix.tree.func.Date_trunc;
import io.lornelix.tree.func.Datediff;
import io.lornelix.tree.func.Day;
import io.lornelix.tree.func.Dayofmonth;
import io.lornelix.tree.func.Dayofweek;
import io.lornelix.tree.func.Dayofyear;
import io.lornelix.tree.func.From_unixtime;
import io.lornelix.tree.func.Hex;
import io.lornelix.tree.func.Hour;
import io.lornelix.tree.func.If;
import io.lornelix.tree.func.Instr;
import io.lornelix.tree.func.Is_not_null;
import io.lornelix.tree.func.Is_null;
import io.lornelix.tree.func.Isnotnull;
import io.lornelix.tree.func.Isnull;
import io.lornelix.tree.func.Last_day;
import io.lornelix.tree.func.Like;
import io.lornelix.tree.func.Locate;
import io.lornelix.tree.func.Log;
import io.lornelix.tree.func.Log10;
import io.lornelix.tree.func.Minute;
import io.lornelix.tree.func.Month;
import io.lornelix.tree.func.Nvl;
import io.lornelix.tree.func.Percentile;
import io.lornelix.tree.func.Percentile_approx;
import io.lornelix.tree.func.Pmod;
import io.lornelix.tree.func.Pow;
import io.lornelix.tree.func.Quarter;
import io.lornelix.tree.func.Rand;
import io.lornelix.tree.func.Random;
import io.lornelix.tree.func.Regexp_extract;
import io.lornelix.tree.func.Second;
import io.lornelix.tree.func.Sign;
import io.lornelix.tree.func.Split;
import io.lornelix.tree.func.To_date;
import io.lornelix.tree.func.Trunc;
import io.lornelix.tree.func.Unhex;
import io.lornelix.tree.func.Unix_timestamp;
import io.lornelix.tree.func.Weekofyear;
import io.lornelix.tree.func.Year;

/**
 * Renders trees as Amazon Redshift SQL, overriding the Hive forms Redshift does not accept. The
 * PostgreSQL converter starts from these rules, so the forms here stay valid in PostgreSQL unless
 * it overrides them.
 */
public class RedshiftConverter extends HiveConverter {

  public RedshiftConverter(Dialect dialect, ExternalTable table) {
    super(dialect, table);
  }

  /**
   * Standard SQL literal: a quote is doubled and a backslash stays as it is, so it's gives 'it''s'.
   */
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
  public boolean visit(Abs t) {
    sb.append("CAST(ABS(");
    t.getOperand(0).visit(this);
    sb.append(") AS ").append(opCastType(Field.Type.DOUBLE)).append(")");
    return false;
  }

  @Override
  public boolean visit(Sign t) {
    sb.append("CAST(SIGN(");
    t.getOperand(0).visit(this);
    sb.append(") AS ").append(opCastType(Field.Type.DOUBLE)).append(")");
    return false;
  }

  /**
   * Implicit casts write their operand only. A boolean has no cast to an integer type, so it
   * becomes CASE WHEN b THEN 1 ELSE 0 END.
   */
  @Override
  public boolean visit(OpCast t) {
    if (t.isImplicit()) {
      t.op1.visit(this);
      return false;
    }
    if (t.op1.getFieldType() == Field.Type.BOOLEAN && isInteger(t.getFieldType())) {
      sb.append("(CASE WHEN ");
      t.op1.visit(this);
      sb.append(" THEN 1 ELSE 0 END)");
      return false;
    }
    castFieldAs(t.op1, opCastType(t.getFieldType()));
    return false;
  }

  /**
   * Integer division truncates here, while the engine divides as doubles, so the dividend is cast
   * first. An average (aggregate division) becomes AVG over the counted operand, cast the same way.
   */
  @Override
  public boolean visit(ArithDiv t) {
    if (!t.isAggregate()) {
      sb.append('(');
      castFieldAs(t.getOperand1(), opCastType(Field.Type.DOUBLE));
      sb.append(" / ");
      t.getOperand2().visit(this);
      sb.append(')');
      return false;
    }
    Tree divisor = t.getOperand2();
    if (divisor instanceof OpCast) {
      divisor = ((OpCast) divisor).op1;
    }
    if (!(divisor instanceof AggregateOp)) {
      return super.visit(t);
    }
    Tree operand = ((AggregateOp) divisor).getOperand1();
    if (operand == null) {
      return super.visit(t);
    }
    if (operand.getFieldType() == Field.Type.BOOLEAN) {
      operand = OpCast.toBoolean(operand);
    }
    sb.append("AVG(");
    castFieldAs(operand, opCastType(Field.Type.DOUBLE));
    sb.append(')');
    return false;
  }

  /**
   * CONCAT takes two arguments only, so operands are joined with ||, which like Hive gives NULL
   * when one operand is NULL.
   */
  @Override
  public boolean visit(Concat c) {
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

  @Override
  public boolean visit(Hex t) {
    Tree op = t.getOperand(0);
    if (op.getType() == SQL.Type.STRING) {
      throw new UnsupportedOperationException("HEX of a string isn't supported by Redshift.");
    }
    sb.append("TO_HEX(");
    op.visit(this);
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Unhex t) {
    throw new UnsupportedOperationException("UNHEX isn't supported by Redshift.");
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
    appendPartIndex(ops);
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

  @Override
  public boolean visit(Nvl t) {
    sb.append("COALESCE(");
    t.getOperand(0).visit(this);
    sb.append(", ");
    t.getOperand(1).visit(this);
    sb.append(")");
    return false;
  }

  /**
   * RANDOM() takes no seed; a seed operand is dropped.
   */
  @Override
  public boolean visit(Random t) {
    sb.append("RANDOM()");
    return false;
  }

  @Override
  public boolean visit(Rand t) {
    sb.append("RANDOM()");
    return false;
  }

  @Override
  public boolean visit(Instr t) {
    // Instr takes (string, substring), as STRPOS does.
    sb.append("STRPOS(");
    t.getOperand(0).visit(this);
    sb.append(", ");
    t.getOperand(1).visit(this);
    sb.append(")");
    return false;
  }

  /**
   * Locate takes (substring, string[, start]). With a start, the position is searched in the
   * string from start and shifted back, 0 still meaning not found.
   */
  @Override
  public boolean visit(Locate t) {
    Tree[] ops = t.getOperands();
    if (ops.length < 3) {
      sb.append("STRPOS(");
      ops[1].visit(this);
      sb.append(", ");
      ops[0].visit(this);
      sb.append(")");
      return false;
    }
    StringBuilder found = new StringBuilder("STRPOS(SUBSTRING(");
    found.append(render(ops[1])).append(", ").append(render(ops[2])).append("), ");
    found.append(render(ops[0])).append(")");
    sb.append("(CASE WHEN ").append(found).append(" = 0 THEN 0 ELSE ").append(found);
    sb.append(" + ").append(render(ops[2])).append(" - 1 END)");
    return false;
  }

  @Override
  public boolean visit(Current_date t) {
    sb.append("CURRENT_DATE");
    return false;
  }

  @Override
  public boolean visit(Current_timestamp t) {
    sb.append("GETDATE()");
    return false;
  }

  @Override
  public boolean visit(Current_user t) {
    sb.append(" CURRENT_USER ");
    return false;
  }

  @Override
  public boolean visit(Year t) {
    return extractDateOrTimestamp("YEAR", t, false);
  }

  @Override
  public boolean visit(Month t) {
    return extractDateOrTimestamp("MONTH", t, false);
  }

  @Override
  public boolean visit(Day t) {
    return extractDateOrTimestamp("DAY", t, false);
  }

  @Override
  public boolean visit(Dayofmonth t) {
    return extractDateOrTimestamp("DAY", t, false);
  }

  @Override
  public boolean visit(Dayofyear t) {
    return extractDateOrTimestamp("DOY", t, false);
  }

  @Override
  public boolean visit(Weekofyear t) {
    return extractDateOrTimestamp("WEEK", t, false);
  }

  @Override
  public boolean visit(Quarter t) {
    return extractDateOrTimestamp("QUARTER", t, false);
  }

  @Override
  public boolean visit(Hour t) {
    return extractDateOrTimestamp("HOUR", t, true);
  }

  @Override
  public boolean visit(Minute t) {
    return extractDateOrTimestamp("MINUTE", t, true);
  }

  @Override
  public boolean visit(Second t) {
    return extractDateOrTimestamp("SECOND", t, true);
  }

  /**
   * DOW counts from 0 for Sunday, the engine from 1.
   */
  @Override
  public boolean visit(Dayofweek t) {
    sb.append('(');
    extractDateOrTimestamp("DOW", t, false);
    sb.append(" + 1)");
    return false;
  }

  /**
   * CAST(EXTRACT(part FROM value) AS INT), the value cast to TIMESTAMP or DATE when it has another
   * type. Seconds may carry a fraction, which is dropped rather than rounded.
   */
  @Override
  protected boolean extractDateOrTimestamp(String functionName, FuncTree t, boolean asTimestamp) {
    boolean floor = "SECOND".equals(functionName);
    sb.append("CAST(");
    if (floor) {
      sb.append("FLOOR(");
    }
    sb.append("EXTRACT(").append(functionName).append(" FROM ");
    castFieldAsIfNeeded(t.getOperand(0), asTimestamp ? Field.Type.TIMESTAMP : Field.Type.DATE);
    sb.append(")");
    if (floor) {
      sb.append(")");
    }
    sb.append(" AS INT)");
    return false;
  }

  /**
   * The unit comes first and must be a constant.
   */
  @Override
  public boolean visit(Date_trunc t) {
    dateTrunc(t.getOperand(0), t.getOperand(1));
    return false;
  }

  /**
   * Trunc takes the value first and the unit second.
   */
  @Override
  public boolean visit(Trunc t) {
    dateTrunc(t.getOperand(1), t.getOperand(0));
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
   * The day number of the month's last day, 28 to 31, as in the engine.
   */
  @Override
  public boolean visit(Last_day t) {
    sb.append("CAST(EXTRACT(DAY FROM LAST_DAY(");
    castFieldAsIfNeeded(t.getOperand(0), Field.Type.DATE);
    sb.append(")) AS INT)");
    return false;
  }

  /**
   * A third operand is the output format, applied with TO_CHAR.
   */
  @Override
  public boolean visit(Add_months t) {
    if (t.getOperands().length <= 2) {
      sb.append("ADD_MONTHS(");
      castFieldAsIfNeeded(t.getOperand(0), Field.Type.DATE);
      sb.append(", ");
      t.getOperand(1).visit(this);
      sb.append(")");
      return false;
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

  @Override
  public boolean visit(To_date t) {
    sb.append("CAST(");
    t.getOperand(0).visit(this);
    sb.append(" AS DATE)");
    return false;
  }

  /**
   * Seconds since 1970-01-01 00:00:00 UTC of the value, or of now without operand; a second
   * operand is the format the string value is read with.
   */
  @Override
  public boolean visit(Unix_timestamp t) {
    Tree[] ops = t.getOperands();
    sb.append("CAST(EXTRACT(EPOCH FROM ");
    if (ops.length == 0) {
      sb.append("GETDATE()");
    } else if (ops.length == 1) {
      castFieldAsIfNeeded(ops[0], Field.Type.TIMESTAMP);
    } else {
      sb.append("TO_TIMESTAMP(");
      ops[0].visit(this);
      sb.append(", ");
      appendFormat(ops[1]);
      sb.append(")");
    }
    sb.append(") AS BIGINT)");
    return false;
  }

  /**
   * The epoch seconds as text, by default 'YYYY-MM-DD HH24:MI:SS' like the engine.
   */
  @Override
  public boolean visit(From_unixtime t) {
    Tree[] ops = t.getOperands();
    sb.append("TO_CHAR(TIMESTAMP 'epoch' + ");
    ops[0].visit(this);
    sb.append(" * INTERVAL '1 second', ");
    if (ops.length > 1) {
      appendFormat(ops[1]);
    } else {
      sb.append("'YYYY-MM-DD HH24:MI:SS'");
    }
    sb.append(")");
    return false;
  }

  /**
   * REGEXP_SUBSTR returns the whole match, or with 'e' the first group; other groups can't be
   * extracted.
   */
  @Override
  public boolean visit(Regexp_extract t) {
    Tree[] ops = t.getOperands();
    long group = ops.length > 2 ? ops[2].evalLong(null) : 0;
    if (group > 1) {
      throw new UnsupportedOperationException("REGEXP_EXTRACT of group " + group + " isn't supported by Redshift.");
    }
    sb.append("REGEXP_SUBSTR(");
    ops[0].visit(this);
    sb.append(", ");
    ops[1].visit(this);
    if (group == 1) {
      sb.append(", 1, 1, 'e'");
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

  @Override
  public boolean visit(Pow t) {
    sb.append("POWER(");
    t.getOperand(0).visit(this);
    sb.append(", ");
    t.getOperand(1).visit(this);
    sb.append(")");
    return false;
  }

  /**
   * LOG takes one argument and is base 10.
   */
  @Override
  public boolean visit(Log10 t) {
    sb.append("LOG(");
    t.getOperand(0).visit(this);
    sb.append(")");
    return false;
  }

  /**
   * Log(base, value) as a ratio of natural logarithms.
   */
  @Override
  public boolean visit(Log t) {
    sb.append("(LN(");
    castFieldAs(t.getOperand(1), opCastType(Field.Type.DOUBLE));
    sb.append(") / LN(");
    castFieldAs(t.getOperand(0), opCastType(Field.Type.DOUBLE));
    sb.append("))");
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
    sb.append("APPROXIMATE PERCENTILE_DISC(");
    ops[1].visit(this);
    sb.append(") WITHIN GROUP (ORDER BY ");
    castPotentialBooleanToInt(ops[0]).visit(this);
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Covar_pop tree) {
    throw new UnsupportedOperationException("COVAR_POP isn't supported by Redshift.");
  }

  @Override
  public boolean visit(Covar_samp tree) {
    throw new UnsupportedOperationException("COVAR_SAMP isn't supported by Redshift.");
  }

  @Override
  public boolean visit(Corr tree) {
    throw new UnsupportedOperationException("CORR isn't supported by Redshift.");
  }

  /**
   * Redshift has no TINYINT and no DOUBLE, and a bare VARCHAR holds 256 bytes only.
   */
  @Override
  protected String opCastType(Field.Type type) {
    switch (type) {
      case TINYINT:
      case SMALLINT:
        return "SMALLINT";
      case INT:
        return "INTEGER";
      case FLOAT:
        return "REAL";
      case DOUBLE:
        return "DOUBLE PRECISION";
      case STRING:
        return "VARCHAR(65535)";
      default:
        return type.toString();
    }
  }

  private static boolean isInteger(Field.Type type) {
    return type == Field.Type.TINYINT || type == Field.Type.SMALLINT || type == Field.Type.INT
        || type == Field.Type.BIGINT;
  }

  private static String quoteLiteral(String s) {
    return s.replace("'", "''");
  }

  /**
   * Renders a tree with a converter of its own, so it can be written several times.
   */
  private String render(Tree tree) {
    RedshiftConverter converter = new RedshiftConverter(dialect, table);
    converter.aliases.putAll(aliases);
    tree.visit(converter);
    return converter.getResult();
  }

  /**
   * Index of the part for SPLIT_PART, from the engine's zero-based one (operand 2, 0 if absent).
   */
  private void appendPartIndex(Tree[] ops) {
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
  }

  private void dateTrunc(Tree unit, Tree value) {
    sb.append("DATE_TRUNC('").append(truncUnit(unit)).append("', ");
    castFieldAsIfNeeded(value, Field.Type.TIMESTAMP);
    sb.append(")");
  }

  /**
   * The unit is evaluated without a row, so it must be a constant. Hive's abbreviations become
   * date parts: MM and MON give MONTH, YY and YYYY give YEAR, Q gives QUARTER, DD gives DAY.
   */
  private static String truncUnit(Tree unit) {
    String val = unit.evalStr(null).toString().toUpperCase();
    switch (val) {
      case "MM":
      case "MON":
        return "MONTH";
      case "YY":
      case "YYYY":
        return "YEAR";
      case "Q":
        return "QUARTER";
      case "DD":
        return "DAY";
      default:
        return val;
    }
  }

  /**
   * A constant format is turned from the engine's Java pattern into a TO_CHAR one; any other
   * operand is written as it is.
   */
  private void appendFormat(Tree format) {
    if (!format.isConstant()) {
      format.visit(this);
      return;
    }
    sb.append("'").append(quoteLiteral(toCharFormat(format.evalStr(null).toString()))).append("'");
  }

  /**
   * Java date pattern to TO_CHAR pattern: "yyyy-MM-dd HH:mm:ss" gives "YYYY-MM-DD HH24:MI:SS". The
   * match is case-sensitive, so MM (month) and mm (minutes) stay apart.
   */
  private static String toCharFormat(String javaFormat) {
    return javaFormat
        .replace("yyyy", "YYYY")
        .replace("yy", "YY")
        .replace("dd", "DD")
        .replace("HH", "HH24")
        .replace("hh", "HH12")
        .replace("mm", "MI")
        .replace("ss", "SS")
        .replace("SSS", "MS");
  }
}
