package io.lornelix.jdbc.external.redshift;

import io.lornelix.Field;
import io.lornelix.jdbc.external.CommonSqlConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.ArithDiv;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.OpCast;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.func.Abs;
import io.lornelix.tree.func.Add_months;
import io.lornelix.tree.func.Concat;
import io.lornelix.tree.func.Corr;
import io.lornelix.tree.func.Covar_pop;
import io.lornelix.tree.func.Covar_samp;
import io.lornelix.tree.func.Current_date;
import io.lornelix.tree.func.Current_timestamp;
import io.lornelix.tree.func.Current_user;
import io.lornelix.tree.func.Date_trunc;
import io.lornelix.tree.func.Day;
import io.lornelix.tree.func.Dayofmonth;
import io.lornelix.tree.func.Dayofweek;
import io.lornelix.tree.func.Dayofyear;
import io.lornelix.tree.func.From_unixtime;
import io.lornelix.tree.func.Hex;
import io.lornelix.tree.func.Hour;
import io.lornelix.tree.func.Instr;
import io.lornelix.tree.func.Last_day;
import io.lornelix.tree.func.Locate;
import io.lornelix.tree.func.Log;
import io.lornelix.tree.func.Log10;
import io.lornelix.tree.func.Minute;
import io.lornelix.tree.func.Month;
import io.lornelix.tree.func.Nvl;
import io.lornelix.tree.func.Percentile_approx;
import io.lornelix.tree.func.Pow;
import io.lornelix.tree.func.Quarter;
import io.lornelix.tree.func.Rand;
import io.lornelix.tree.func.Regexp_extract;
import io.lornelix.tree.func.Second;
import io.lornelix.tree.func.Sign;
import io.lornelix.tree.func.To_date;
import io.lornelix.tree.func.Trunc;
import io.lornelix.tree.func.Unhex;
import io.lornelix.tree.func.Unix_timestamp;
import io.lornelix.tree.func.Weekofyear;
import io.lornelix.tree.func.Year;

/**
 * Renders trees as Amazon Redshift SQL, overriding the common forms Redshift does not accept. The
 * PostgreSQL converter starts from these rules, so the forms here stay valid in PostgreSQL unless
 * it overrides them.
 */
public class RedshiftConverter extends CommonSqlConverter {

  public RedshiftConverter(Dialect dialect, ExternalTable table) {
    super(dialect, table);
  }

  @Override
  public boolean visit(Abs t) {
    return castToDouble("ABS", t);
  }

  @Override
  public boolean visit(Sign t) {
    return castToDouble("SIGN", t);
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
   * CONCAT takes two arguments only.
   */
  @Override
  public boolean visit(Concat c) {
    return concatWithPipes(c);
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
   * RANDOM() takes no seed; a seed operand is dropped. Random is written the same way.
   */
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
   * The value is cast to a DATE if needed; a third operand is the output format, applied with
   * TO_CHAR.
   */
  @Override
  public boolean visit(Add_months t) {
    if (t.getOperands().length > 2) {
      return super.visit(t);
    }
    sb.append("ADD_MONTHS(");
    castFieldAsIfNeeded(t.getOperand(0), Field.Type.DATE);
    sb.append(", ");
    t.getOperand(1).visit(this);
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
    sb.append("CAST(EXTRACT(EPOCH FROM ");
    appendUnixTimestampOperand(t, "GETDATE()");
    sb.append(") AS BIGINT)");
    return false;
  }

  /**
   * The epoch seconds as text, by default 'YYYY-MM-DD HH24:MI:SS' like the engine.
   */
  @Override
  public boolean visit(From_unixtime t) {
    return fromUnixtime(t, "TIMESTAMP 'epoch' + ", " * INTERVAL '1 second'");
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

  /**
   * Renders a tree with a converter of its own, so it can be written several times.
   */
  private String render(Tree tree) {
    RedshiftConverter converter = new RedshiftConverter(dialect, table);
    converter.aliases.putAll(aliases);
    tree.visit(converter);
    return converter.getResult();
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
   * Java date pattern to TO_CHAR pattern: "yyyy-MM-dd HH:mm:ss" gives "YYYY-MM-DD HH24:MI:SS", and
   * milliseconds are MS. The match is case-sensitive, so MM (month) and mm (minutes) stay apart.
   */
  @Override
  protected String toFormat(String javaFormat) {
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
