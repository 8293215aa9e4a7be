package io.lornelix.jdbc.external.oracle;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.jdbc.external.CommonSqlConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.OpBool;
import io.lornelix.tree.OpCast;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValInstant;
import io.lornelix.tree.func.Abs;
import io.lornelix.tree.func.Add_months;
import io.lornelix.tree.func.Ceiling;
import io.lornelix.tree.func.Concat;
import io.lornelix.tree.func.Current_database;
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
import io.lornelix.tree.func.Isnotnull;
import io.lornelix.tree.func.Isnull;
import io.lornelix.tree.func.Last_day;
import io.lornelix.tree.func.Like;
import io.lornelix.tree.func.Locate;
import io.lornelix.tree.func.Minute;
import io.lornelix.tree.func.Month;
import io.lornelix.tree.func.Percentile_approx;
import io.lornelix.tree.func.Pow;
import io.lornelix.tree.func.Quarter;
import io.lornelix.tree.func.Rand;
import io.lornelix.tree.func.Regexp_extract;
import io.lornelix.tree.func.Second;
import io.lornelix.tree.func.Sign;
import io.lornelix.tree.func.Split;
import io.lornelix.tree.func.Substring;
import io.lornelix.tree.func.To_date;
import io.lornelix.tree.func.Trunc;
import io.lornelix.tree.func.Unhex;
import io.lornelix.tree.func.Unix_timestamp;
import io.lornelix.tree.func.Weekofyear;
import io.lornelix.tree.func.Year;

/**
 * Renders trees as Oracle SQL over the common forms. Oracle SQL has no boolean values, so a
 * condition selected as a value (outside WHERE) becomes CASE WHEN condition THEN 1 ELSE 0 END.
 */
public class OracleConverter extends CommonSqlConverter {

  private static final String DATE_FORMAT = "'YYYY-MM-DD'";
  private static final String EPOCH = "DATE '1970-01-01'";
  private static final int SECONDS_PER_DAY = 86400;

  public OracleConverter(Dialect dialect, ExternalTable table) {
    super(dialect, table);
  }

  /**
   * DATE and TIMESTAMP literals, so the value does not depend on the session's NLS formats.
   */
  @Override
  public boolean visit(ValInstant tree) {
    Str s = tree.castToString();
    if (Constants.isNullValue(s)) {
      sb.append("NULL");
      return false;
    }
    sb.append(tree.getFieldType() == Field.Type.DATE ? "DATE '" : "TIMESTAMP '");
    sb.append(s.toString()).append("'");
    return true;
  }

  @Override
  public boolean visit(Like t) {
    return asValue(t, () -> super.visit(t));
  }

  @Override
  public boolean visit(OpBool t) {
    return asValue(t, () -> super.visit(t));
  }

  @Override
  public boolean visit(Isnull t) {
    return asValue(t, () -> super.visit(t));
  }

  @Override
  public boolean visit(Isnotnull t) {
    return asValue(t, () -> super.visit(t));
  }

  /**
   * Implicit casts write their operand only. Strings are read as dates and timestamps with an
   * explicit ISO format rather than the session's.
   */
  @Override
  public boolean visit(OpCast t) {
    if (t.isImplicit()) {
      t.op1.visit(this);
      return false;
    }
    if (t.getFieldTypeIn() == Field.Type.STRING && t.getFieldType() == Field.Type.DATE) {
      sb.append("TO_DATE(SUBSTR(");
      t.op1.visit(this);
      sb.append(", 1, 10), ").append(DATE_FORMAT).append(")");
      return false;
    }
    if (t.getFieldTypeIn() == Field.Type.STRING && t.getFieldType() == Field.Type.TIMESTAMP) {
      sb.append("TO_TIMESTAMP(");
      t.op1.visit(this);
      sb.append(", 'YYYY-MM-DD HH24:MI:SS.FF')");
      return false;
    }
    castFieldAs(t.op1, opCastType(t.getFieldType()));
    return false;
  }

  @Override
  public boolean visit(Abs t) {
    return castToDouble("ABS", t);
  }

  @Override
  public boolean visit(Sign t) {
    return castToDouble("SIGN", t);
  }

  @Override
  public boolean visit(Ceiling t) {
    visitFunction("CEIL", t.getOperands());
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
    return hex(t, "RAWTOHEX(UTL_RAW.CAST_TO_RAW(", "))");
  }

  @Override
  public boolean visit(Unhex t) {
    sb.append("UTL_RAW.CAST_TO_VARCHAR2(HEXTORAW(");
    t.getOperand(0).visit(this);
    sb.append("))");
    return false;
  }

  /**
   * The delimiter is a regular expression, as in the engine; part n (from 0) is the (n+1)th
   * match of "anything up to the delimiter or the end". Without an index the first part is taken.
   */
  @Override
  public boolean visit(Split t) {
    Tree[] ops = t.getOperands();
    sb.append("REGEXP_SUBSTR(");
    ops[0].visit(this);
    sb.append(", '(.*?)(' || ");
    ops[1].visit(this);
    sb.append(" || '|$)', 1, ");
    if (ops.length < 3 || ops[2] == null) {
      sb.append("1");
    } else if (ops[2].isConstant()) {
      long index = ops[2].evalLong(null);
      if (index < 0) {
        throw new UnsupportedOperationException("SPLIT from the end isn't supported on Oracle.");
      }
      sb.append(index + 1);
    } else {
      sb.append('(');
      ops[2].visit(this);
      sb.append(" + 1)");
    }
    sb.append(", NULL, 1)");
    return false;
  }

  @Override
  public boolean visit(Substring t) {
    // SUBSTR counts a negative start from the end, as the engine does.
    visitFunction("SUBSTR", t.getOperands());
    return false;
  }

  /**
   * Locate takes (substring, string[, start]), INSTR (string, substring[, start]).
   */
  @Override
  public boolean visit(Locate t) {
    Tree[] ops = t.getOperands();
    sb.append("INSTR(");
    ops[1].visit(this);
    sb.append(", ");
    ops[0].visit(this);
    if (ops.length > 2) {
      sb.append(", ");
      ops[2].visit(this);
    }
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Rand t) {
    sb.append("DBMS_RANDOM.VALUE");
    return false;
  }

  @Override
  public boolean visit(Current_date t) {
    sb.append("TRUNC(SYSDATE)");
    return false;
  }

  @Override
  public boolean visit(Current_timestamp t) {
    sb.append("SYSTIMESTAMP");
    return false;
  }

  @Override
  public boolean visit(Current_user t) {
    sb.append(" USER ");
    return false;
  }

  @Override
  public boolean visit(Current_database t) {
    sb.append("SYS_CONTEXT('USERENV', 'DB_NAME')");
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

  /**
   * HOUR, MINUTE and SECOND can't be extracted from a DATE, so the value is a TIMESTAMP here.
   */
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

  @Override
  public boolean visit(Quarter t) {
    return dateNumber(t, "Q");
  }

  @Override
  public boolean visit(Dayofyear t) {
    return dateNumber(t, "DDD");
  }

  @Override
  public boolean visit(Weekofyear t) {
    return dateNumber(t, "IW");
  }

  /**
   * Days since the ISO week's Monday (0 to 6) shifted so that Sunday is 1 and Saturday 7, whatever
   * the session's territory.
   */
  @Override
  public boolean visit(Dayofweek t) {
    String date = render(t.getOperand(0), Field.Type.DATE);
    sb.append("(MOD(TRUNC(").append(date).append(") - TRUNC(").append(date).append(", 'IW') + 1, 7) + 1)");
    return false;
  }

  /**
   * EXTRACT(part FROM value), the value read as a DATE or a TIMESTAMP. Seconds lose their
   * fraction.
   */
  @Override
  protected boolean extractDateOrTimestamp(String functionName, FuncTree t, boolean asTimestamp) {
    boolean floor = "SECOND".equals(functionName);
    if (floor) {
      sb.append("FLOOR(");
    }
    sb.append("EXTRACT(").append(functionName).append(" FROM ");
    sb.append(render(t.getOperand(0), asTimestamp ? Field.Type.TIMESTAMP : Field.Type.DATE));
    sb.append(")");
    if (floor) {
      sb.append(")");
    }
    return false;
  }

  /**
   * The unit comes first and must be a constant.
   */
  @Override
  public boolean visit(Date_trunc t) {
    String unit = t.getOperand(0).evalStr(null).toString();
    dialect.truncTimeStamp(this, unit, sb, render(t.getOperand(1), Field.Type.DATE));
    return false;
  }

  /**
   * Trunc takes the value first and the unit second.
   */
  @Override
  public boolean visit(Trunc t) {
    String unit = t.getOperand(1).evalStr(null).toString();
    dialect.truncTimeStamp(this, unit, sb, render(t.getOperand(0), Field.Type.DATE));
    return false;
  }

  /**
   * Unit of TRUNC for a timestamp precision or a Hive truncation unit: YEAR gives YYYY, MONTH MM,
   * WEEK IW (ISO week), DAY DD, HOUR HH24, MINUTE MI. Other text is passed upper-cased.
   */
  @Override
  public String formatDate(String precision) {
    String unit = precision.toUpperCase();
    switch (unit) {
      case "YEAR":
      case "YY":
      case "YYYY":
        return "YYYY";
      case "QUARTER":
        return "Q";
      case "MONTH":
      case "MON":
        return "MM";
      case "WEEK":
        return "IW";
      case "DAY":
        return "DD";
      case "HOUR":
        return "HH24";
      case "MINUTE":
        return "MI";
      default:
        return unit;
    }
  }

  /**
   * A DATE plus a number adds days.
   */
  @Override
  public boolean visit(Date_add t) {
    sb.append('(').append(render(t.getOperand(0), Field.Type.DATE)).append(" + ");
    t.getOperand(1).visit(this);
    sb.append(')');
    return false;
  }

  @Override
  public boolean visit(Date_sub t) {
    sb.append('(').append(render(t.getOperand(0), Field.Type.DATE)).append(" - (");
    t.getOperand(1).visit(this);
    sb.append("))");
    return false;
  }

  /**
   * Whole days from operand 1 to operand 0, times of day ignored.
   */
  @Override
  public boolean visit(Datediff t) {
    sb.append("(TRUNC(").append(render(t.getOperand(0), Field.Type.DATE)).append(") - TRUNC(");
    sb.append(render(t.getOperand(1), Field.Type.DATE)).append("))");
    return false;
  }

  /**
   * The day number of the month's last day, 28 to 31, as in the engine.
   */
  @Override
  public boolean visit(Last_day t) {
    sb.append("EXTRACT(DAY FROM LAST_DAY(").append(render(t.getOperand(0), Field.Type.DATE)).append("))");
    return false;
  }

  /**
   * A third operand is the output format, applied with TO_CHAR.
   */
  @Override
  public boolean visit(Add_months t) {
    Tree[] ops = t.getOperands();
    boolean format = ops.length > 2;
    if (format) {
      sb.append("TO_CHAR(");
    }
    sb.append("ADD_MONTHS(").append(render(ops[0], Field.Type.DATE)).append(", ");
    ops[1].visit(this);
    sb.append(")");
    if (format) {
      sb.append(", ");
      appendFormat(ops[2]);
      sb.append(")");
    }
    return false;
  }

  @Override
  public boolean visit(Date_format t) {
    sb.append("TO_CHAR(").append(render(t.getOperand(0), Field.Type.TIMESTAMP)).append(", ");
    appendFormat(t.getOperand(1));
    sb.append(")");
    return false;
  }

  /**
   * The date part of the value, as a DATE.
   */
  @Override
  public boolean visit(To_date t) {
    sb.append("TRUNC(").append(render(t.getOperand(0), Field.Type.DATE)).append(")");
    return false;
  }

  /**
   * Seconds since 1970-01-01 00:00:00 of the value, or of now without operand; a second operand is
   * the format the string value is read with.
   */
  @Override
  public boolean visit(Unix_timestamp t) {
    Tree[] ops = t.getOperands();
    sb.append("ROUND((");
    if (ops.length == 0) {
      sb.append("SYSDATE");
    } else if (ops.length == 1) {
      sb.append("CAST(").append(render(ops[0], Field.Type.TIMESTAMP)).append(" AS DATE)");
    } else {
      sb.append("TO_DATE(");
      ops[0].visit(this);
      sb.append(", ");
      appendFormat(ops[1]);
      sb.append(")");
    }
    sb.append(" - ").append(EPOCH).append(") * ").append(SECONDS_PER_DAY).append(")");
    return false;
  }

  /**
   * The epoch seconds as text, by default 'YYYY-MM-DD HH24:MI:SS' like the engine.
   */
  @Override
  public boolean visit(From_unixtime t) {
    return fromUnixtime(t, EPOCH + " + ", " / " + SECONDS_PER_DAY);
  }

  /**
   * Group 0 is the whole match; another group is passed as REGEXP_SUBSTR's subexpression.
   */
  @Override
  public boolean visit(Regexp_extract t) {
    return regexpSubstr(t, "NULL");
  }

  @Override
  public boolean visit(Pow t) {
    visitFunction("POWER", t.getOperands());
    return false;
  }

  @Override
  public boolean visit(Percentile_approx tree) {
    Tree[] ops = tree.getOperands();
    sb.append("APPROX_PERCENTILE(");
    ops[1].visit(this);
    sb.append(") WITHIN GROUP (ORDER BY ");
    ops[0].visit(this);
    sb.append(")");
    return false;
  }

  /**
   * Oracle names: NUMBER(p) for integers, BINARY_FLOAT and BINARY_DOUBLE for floating values,
   * VARCHAR2 for strings and NUMBER(1) for booleans.
   */
  @Override
  protected String opCastType(Field.Type type) {
    switch (type) {
      case TINYINT:
        return "NUMBER(3)";
      case SMALLINT:
        return "NUMBER(5)";
      case INT:
        return "NUMBER(10)";
      case BIGINT:
        return "NUMBER(19)";
      case FLOAT:
        return "BINARY_FLOAT";
      case DOUBLE:
        return "BINARY_DOUBLE";
      case STRING:
        return "VARCHAR2(4000)";
      case BOOLEAN:
        return "NUMBER(1)";
      default:
        return type.toString();
    }
  }

  /**
   * Writes the condition t with condition. At the root of a SELECT, GROUP BY or ORDER BY expression
   * it must be turned into a value; nested or in WHERE it stays a condition.
   */
  private boolean asValue(Tree t, Runnable condition) {
    boolean asValue = !context.isWhere() && context.getRoot() == t;
    if (asValue) {
      sb.append("(CASE WHEN ");
    }
    condition.run();
    if (asValue) {
      sb.append(" THEN 1 ELSE 0 END)");
    }
    return false;
  }

  private boolean dateNumber(FuncTree t, String format) {
    sb.append("TO_NUMBER(TO_CHAR(").append(render(t.getOperand(0), Field.Type.DATE));
    sb.append(", '").append(format).append("'))");
    return false;
  }

  private void visitFunction(String name, Tree[] ops) {
    sb.append(name).append('(');
    boolean comma = false;
    for (Tree op : ops) {
      if (op == null) {
        continue;
      }
      if (comma) {
        sb.append(", ");
      }
      op.visit(this);
      comma = true;
    }
    sb.append(')');
  }

  /**
   * The value as a DATE or a TIMESTAMP: a string is read with the ISO format, a value of the other
   * temporal type is cast, and one of that type is written as it is. Rendered apart, so it can be
   * written several times.
   */
  private String render(Tree tree, Field.Type type) {
    OracleConverter converter = new OracleConverter(dialect, table);
    converter.aliases.putAll(aliases);
    converter.context.setState(context.getState());
    Field.Type in = tree.getFieldType();
    if (in == Field.Type.STRING && type == Field.Type.DATE) {
      converter.sb.append("TO_DATE(SUBSTR(");
      tree.visit(converter);
      converter.sb.append(", 1, 10), ").append(DATE_FORMAT).append(")");
    } else if (in == Field.Type.STRING) {
      converter.sb.append("TO_TIMESTAMP(");
      tree.visit(converter);
      converter.sb.append(", 'YYYY-MM-DD HH24:MI:SS.FF')");
    } else if (in != type && (in == Field.Type.DATE || in == Field.Type.TIMESTAMP)) {
      converter.castFieldAs(tree, type.toString());
    } else {
      tree.visit(converter);
    }
    return converter.getResult();
  }
}
