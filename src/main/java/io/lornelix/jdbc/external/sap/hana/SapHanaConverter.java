/*
 * Translates expression trees into HANA SQL text by visiting each function node and appending HANA
 * equivalents to the sb buffer inherited from HiveConverter, recursing into operands with
 * visit(this) where their text belongs. Boolean-valued nodes consult the shared context: in a
 * WHERE clause or inside a condition they write bare predicates, elsewhere they wrap them in CASE
 * expressions that yield TRUE or FALSE. Date-part visitors route operands through castDate, which
 * adds a CAST only when the operand is not already of the needed type. Some operands, such as
 * truncation units and split separators, are evaluated to strings at translation time rather than
 * rendered as SQL.
 */
package io.lornelix.jdbc.external.sap.hana;

import io.lornelix.Field;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.jdbc.external.hive.HiveConverter;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.OpBool;
import io.lornelix.tree.Tree;
import io.lornelix.tree.func.Add_months;
import io.lornelix.tree.func.Ceil;
import io.lornelix.tree.func.Ceiling;
import io.lornelix.tree.func.Coalesce;
import io.lornelix.tree.func.Concat;
import io.lornelix.tree.func.Concat_ws;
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
import io.lornelix.tree.func.Floor;
import io.lornelix.tree.func.From_unixtime;
import io.lornelix.tree.func.Hex;
import io.lornelix.tree.func.Hour;
import io.lornelix.tree.func.If;
import io.lornelix.tree.func.Is_not_null;
import io.lornelix.tree.func.Is_null;
import io.lornelix.tree.func.Isnotnull;
import io.lornelix.tree.func.Isnull;
import io.lornelix.tree.func.Last_day;
import io.lornelix.tree.func.Log10;
import io.lornelix.tree.func.Minute;
import io.lornelix.tree.func.Month;
import io.lornelix.tree.func.Months_between;
import io.lornelix.tree.func.Next_day;
import io.lornelix.tree.func.Not;
import io.lornelix.tree.func.Nvl;
import io.lornelix.tree.func.Pmod;
import io.lornelix.tree.func.Pow;
import io.lornelix.tree.func.Quarter;
import io.lornelix.tree.func.Rand;
import io.lornelix.tree.func.Random;
import io.lornelix.tree.func.Regexp_extract;
import io.lornelix.tree.func.Regexp_replace;
import io.lornelix.tree.func.Second;
import io.lornelix.tree.func.Split;
import io.lornelix.tree.func.Trunc;
import io.lornelix.tree.func.Unhex;
import io.lornelix.tree.func.Unix_timestamp;
import io.lornelix.tree.func.Weekofyear;
import io.lornelix.tree.func.Year;

public class SapHanaConverter extends HiveConverter {
  public SapHanaConverter(Dialect dialect, ExternalTable externalTable) {
    super(dialect, externalTable);
  }

  /**
   * Turns If into a searched CASE; the condition is visited with the inside-boolean flag set so
   * predicates in it come out bare, and the finally block clears the flag even if visiting throws.
   * A null third operand drops the ELSE, so the CASE yields NULL when the condition fails.
   */
  @Override public boolean visit(final If func) {
    final Tree[] ops = func.getOperands();

    sb.append("CASE WHEN (");
    try {
      context.setInsideBooleanContext(true);
      ops[0].visit(this);
    } finally {
      context.setInsideBooleanContext(false);
    }
    sb.append(") THEN (");
    ops[1].visit(this);
    if (ops[2] != null) {
      sb.append(") ELSE (");
      ops[2].visit(this);
    }
    sb.append(") END");
    return false;
  }

  /**
   * Operands are written in reverse, second before first, so DAYS_BETWEEN counts from the second
   * operand to the first and a later first operand gives a positive count.
   */
  @Override public boolean visit(final Datediff tree) {
    final Tree[] ops = tree.getOperands();
    sb.append("DAYS_BETWEEN(");
    ops[1].visit(this);
    sb.append(", ");
    ops[0].visit(this);
    sb.append(")");
    return false;
  }

  @Override public boolean visit(final Next_day tree) {
    sb.append("NEXT_DAY(");
    castDate(tree.getOperand(0), Field.Type.DATE);
    sb.append(")");
    return false;
  }

  /**
   * The shifted date is turned back into text with TO_NVARCHAR; a third operand supplies the
   * format, otherwise 'yyyy-MM-dd' is used.
   */
  @Override public boolean visit(final Add_months tree) {
    final Tree[] ops = tree.getOperands();
    final boolean hasFormat = ops.length >= 3;
    sb.append("TO_NVARCHAR(ADD_MONTHS(");
    castDate(ops[0], Field.Type.DATE);
    sb.append(", ");
    ops[1].visit(this);
    sb.append("), ");
    if (hasFormat) {
      ops[2].visit(this);
    } else {
      sb.append("'").append("yyyy-MM-dd").append("'");
    }
    sb.append(")");
    return false;
  }

  /**
   * Hour, Minute and Second pass forTime true and cast their operand to TIMESTAMP, while Year,
   * Month, Day and Dayofmonth cast to DATE.
   */
  @Override
  public boolean visit(final Hour tree) {
    return extractDateOrTimestamp("HOUR", tree, true);
  }

  @Override
  public boolean visit(final Second tree) {
    // The helper's return value is ignored here because the EXTRACT it writes has to sit inside
    // the CAST to BIGINT.
    sb.append("CAST(");
    extractDateOrTimestamp("SECOND", tree, true);
    sb.append(" AS BIGINT)");
    return false;
  }

  @Override
  public boolean visit(final Minute tree) {
    return extractDateOrTimestamp("MINUTE", tree, true);
  }

  @Override
  public boolean visit(final Year tree) {
    return extractDateOrTimestamp("YEAR", tree, false);
  }

  @Override
  public boolean visit(final Month tree) {
    return extractDateOrTimestamp("MONTH", tree, false);
  }

  @Override
  public boolean visit(final Day tree) {
    return extractDateOrTimestamp("DAY", tree, false);
  }

  @Override
  public boolean visit(final Dayofmonth tree) {
    return extractDateOrTimestamp("DAY", tree, false);
  }

  @Override public boolean visit(final Ceil tree) {
    final Tree[] operands = tree.getOperands();

    // The CEIL result is cast to INT so the output is an integer, e.g. 2.1 gives 3; Floor does the
    // same with FLOOR, so 2.9 gives 2.
    sb.append("CAST(CEIL(");
    operands[0].visit(this);
    sb.append(") AS INT)");
    return false;
  }

  @Override public boolean visit(final Floor tree) {
    final Tree[] operands = tree.getOperands();

    sb.append("CAST(FLOOR(");
    operands[0].visit(this);
    sb.append(") AS INT)");
    return false;
  }

  @Override public boolean visit(final Ceiling tree) {
    // Ceiling is rendered by the Ceil visitor, which the cast selects.
    return visit((Ceil) tree);
  }

  @Override public boolean visit(final Coalesce tree) {
    return coalesce(tree);
  }

  @Override public boolean visit(final Nvl tree) {
    return coalesce(tree);
  }

  @Override
  public boolean visit(final Concat tree) {
    final Tree[] operands = tree.getOperands();

    // Each operand but the last is followed by ||, so a, b, c becomes a || b || c; the last is
    // written after the loop.
    for (int i = 0; i < operands.length - 1; i++) {
      operands[i].visit(this);
      sb.append(" || ");
    }
    operands[operands.length - 1].visit(this);
    return false;
  }


  @Override
  public boolean visit(final Concat_ws tree) {
    final Tree[] operands = tree.getOperands();

    // Operand 0 is the separator; starting at 1, each value but the last is followed by the
    // separator, so sep, a, b, c yields a || sep || b || sep || c, and a lone value is written
    // with no separator.
    for (int i = 1; i < operands.length - 1; i++) {
      operands[i].visit(this);
      sb.append(" || ");
      operands[0].visit(this);
      sb.append(" || ");
    }
    operands[operands.length - 1].visit(this);
    return false;
  }

  @Override public boolean visit(final Current_database current_database) {
    // Current_database maps to the session's current schema.
    sb.append("CURRENT_SCHEMA");
    return false;
  }

  @Override public boolean visit(final Current_user current_user) {
    sb.append("CURRENT_USER");
    return false;
  }

  @Override public boolean visit(final Current_date current_date) {
    sb.append("CURRENT_DATE");
    return false;
  }

  @Override public boolean visit(final Current_timestamp current_timestamp) {
    sb.append("CURRENT_TIMESTAMP");
    return false;
  }

  @Override public boolean visit(final Date_add date_add) {
    sb.append("ADD_DAYS(");
    date_add.getOperand(0).visit(this);
    sb.append(", ");
    date_add.getOperand(1).visit(this);
    sb.append(")");
    return false;
  }

  @Override public boolean visit(final Date_sub date_sub) {
    sb.append("ADD_DAYS(");
    date_sub.getOperand(0).visit(this);
    // The day count is negated inside parentheses so an expression operand such as n + 1 is
    // subtracted as a whole.
    sb.append(", -(");
    date_sub.getOperand(1).visit(this);
    sb.append("))");
    return false;
  }

  @Override public boolean visit(final Date_format date_format) {
    sb.append("TO_NVARCHAR(");
    castDate(date_format.getOperand(0), Field.Type.DATE);
    sb.append(", ");
    date_format.getOperand(1).visit(this);
    sb.append(")");
    return false;
  }

  /**
   * Operand 0, the unit, is evaluated to a string at translation time and turned into a format by
   * createTruncFormat; operand 1 is the value, so a MONTH unit gives TO_NVARCHAR(value,
   * 'YYYY-MM').
   */
  @Override public boolean visit(final Date_trunc date_trunc) {
    sb.append("TO_NVARCHAR(");
    date_trunc.getOperand(1).visit(this);
    sb.append(", '");
    sb.append(createTruncFormat(date_trunc.getOperand(0).evalStr(null).toString()));
    sb.append("')");
    return false;
  }

  /**
   * Same rendering as Date_trunc, but here the value is operand 0 and the unit operand 1.
   */
  @Override public boolean visit(final Trunc trunc) {
    sb.append("TO_NVARCHAR(");
    trunc.getOperand(0).visit(this);
    sb.append(", '");
    sb.append(
        createTruncFormat(trunc.getOperand(1).evalStr(null).toString()));
    sb.append("')");
    return false;
  }

  @Override
  public boolean visit(final OpBool bool) {
    // Outside a WHERE clause and outside a condition the comparison has to yield a value, so it is
    // wrapped in a CASE returning TRUE or FALSE.
    if (!context.isWhere() && !context.insideBooleanContext()) {
      sb.append("CASE WHEN (");
      super.visit(bool);
      sb.append(") THEN TRUE ELSE FALSE END");
      return false;
    } else {
      return super.visit(bool);
    }
  }

  @Override public boolean visit(final Isnull isnull) {
    final Tree[] ops = isnull.getOperands();

    // Same value-versus-predicate choice as for OpBool.
    if (!context.isWhere() && !context.insideBooleanContext()) {
      sb.append("CASE WHEN (");
      ops[0].visit(this);
      sb.append(" IS NULL)").append(" THEN TRUE ELSE FALSE END");
    } else {
      ops[0].visit(this);
      sb.append(" IS NULL");
    }
    return false;
  }

  @Override
  public boolean visit(final Isnotnull isnotnull) {
    final Tree[] ops = isnotnull.getOperands();

    if (!context.isWhere() && !context.insideBooleanContext()) {
      sb.append("CASE WHEN (");
      ops[0].visit(this);
      sb.append(" IS NOT NULL)").append(" THEN TRUE ELSE FALSE END");
    } else {
      ops[0].visit(this);
      sb.append(" IS NOT NULL");
    }
    return false;
  }

  @Override
  public boolean visit(final Not not) {
    final Tree[] ops = not.getOperands();

    // In value context the flag is set so the inner predicate is written bare, and the CASE gives
    // FALSE when it holds and TRUE otherwise; the flag is cleared afterwards.
    if (!context.isWhere() && !context.insideBooleanContext()) {
      try {
        context.setInsideBooleanContext(true);
        sb.append("CASE WHEN (");
        ops[0].visit(this);
        sb.append(") THEN FALSE ELSE TRUE END");
      } finally {
        context.setInsideBooleanContext(false);
      }
    } else {
      sb.append("NOT(");
      ops[0].visit(this);
      sb.append(")");
    }
    return false;
  }

  @Override public boolean visit(final Is_null is_null) {
    // Is_null and Is_not_null reuse the Isnull and Isnotnull renderings through these casts.
    return visit((Isnull) is_null);
  }

  @Override public boolean visit(final Is_not_null is_not_null) {
    return visit((Isnotnull) is_not_null);
  }

  @Override public boolean visit(final Last_day last_day) {
    final Tree[] ops = last_day.getOperands();
    // Yields the day number of the month's last day rather than a date, e.g. 30 for any value in
    // April.
    sb.append("EXTRACT(DAY FROM LAST_DAY(");
    castDate(ops[0], Field.Type.DATE);
    sb.append("))");
    return false;
  }

  @Override public boolean visit(final Hex hex) {
    final Tree[] ops = hex.getOperands();

    sb.append("BINTOHEX(");
    ops[0].visit(this);
    sb.append(")");
    return false;
  }

  @Override public boolean visit(final Unhex unhex) {
    final Tree[] ops = unhex.getOperands();

    sb.append("HEXTOBIN(");
    ops[0].visit(this);
    sb.append(")");
    return false;
  }

  @Override public boolean visit(final Log10 tree) {
    final Tree[] ops = tree.getOperands();
    // LOG takes the base first, so log10(x) becomes LOG(10, x).
    sb.append("LOG(10, ");
    ops[0].visit(this);
    sb.append(")");
    return false;
  }

  @Override public boolean visit(final From_unixtime unixtime) {
    final Tree[] ops = unixtime.getOperands();
    // Exactly two operands mean the second is the format; otherwise 'yyyy-MM-dd HH:mm:ss' is used,
    // so 3600 gives the text for one hour past the epoch start.
    final boolean hasFormat = ops.length == 2;
    // The epoch seconds are added to the epoch start with ADD_SECONDS, then formatted back to
    // text.
    sb.append("TO_NVARCHAR(TO_TIMESTAMP(ADD_SECONDS('1970-01-01 00:00:00', ");
    ops[0].visit(this);
    sb.append(")), ");
    if (hasFormat) {
      ops[1].visit(this);
    } else {
      sb.append("'").append("yyyy-MM-dd HH:mm:ss").append("'");
    }
    sb.append(")");
    return false;
  }


  @Override public boolean visit(final Regexp_replace replace) {
    final Tree[] ops = replace.getOperands();
    // Operand 0 is the source, 1 the pattern and 2 the replacement; the pattern comes first here,
    // and OCCURRENCE ALL replaces every match.
    sb.append("REPLACE_REGEXPR(");
    ops[1].visit(this);
    sb.append(" IN ");
    ops[0].visit(this);
    sb.append(" WITH ");
    ops[2].visit(this);
    sb.append(" OCCURRENCE ALL)");
    return false;
  }

  @Override public boolean visit(final Regexp_extract regexp_extract) {
    final Tree[] ops = regexp_extract.getOperands();
    sb.append("SUBSTR_REGEXPR(");
    ops[1].visit(this);
    sb.append(" IN ");
    ops[0].visit(this);
    sb.append(" GROUP ");
    // Without a group index, group 0 selects the whole match.
    if (ops.length > 2) {
      ops[2].visit(this);
    } else {
      sb.append("0");
    }
    sb.append(")");
    return false;
  }

  @Override public boolean visit(final Unix_timestamp unix_timestamp) {
    // Counts the seconds from the epoch start to the operand, which castFieldAs renders as a
    // SECONDDATE.
    sb.append("SECONDS_BETWEEN ('1970-01-01 00:00:00', ");
    castFieldAs(unix_timestamp.getOperand(0), "SECONDDATE");
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(final Months_between months_between) {
    final Tree[] ops = months_between.getOperands();
    // Operands are written in reverse order and the result is cast to DOUBLE.
    sb.append("CAST(MONTHS_BETWEEN (");
    ops[1].visit(this);
    sb.append(",");
    ops[0].visit(this);
    sb.append(")");
    sb.append("AS DOUBLE)");
    return false;
  }

  /**
   * The divisor is added and the MOD taken again, so -7 and 3 give 2.
   */
  @Override
  public boolean visit(final Pmod tree) {
    final Tree[] ops = tree.getOperands();
    sb.append("MOD(MOD(");
    // Writes every operand comma-separated, so two operands a and b give MOD(MOD(a,b) + b, b).
    for (int i = 0; i < ops.length; i++) {
      ops[i].visit(this);
      if (i < ops.length - 1) {
        sb.append(",");
      }
    }
    sb.append(") + ");
    ops[1].visit(this);
    sb.append(", ");
    ops[1].visit(this);
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(final Pow tree) {
    final Tree[] ops = tree.getOperands();
    sb.append("POWER(");
    ops[0].visit(this);
    sb.append(", ");
    ops[1].visit(this);
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(final Quarter quarter) {
    // QUARTER returns text; SUBSTRING from position 7 drops the first six characters and TO_INT
    // reads the rest as a number.
    sb.append("TO_INT(SUBSTRING(QUARTER (");
    castDate(quarter.getOperand(0), Field.Type.DATE);
    sb.append("), 7))");
    return false;
  }

  @Override public boolean visit(final Weekofyear weekofyear) {
    // Same extraction as for Quarter, applied to the text ISOWEEK returns.
    sb.append("TO_INT(SUBSTRING(ISOWEEK (");
    castDate(weekofyear.getOperand(0), Field.Type.DATE);
    sb.append("), 7))");
    return false;
  }

  @Override
  public boolean visit(final Random random) {
    // Random and Rand both render as RAND_SECURE().
    return visit((Rand) random);
  }

  @Override
  public boolean visit(final Rand rand) {
    sb.append("RAND_SECURE()");
    return false;
  }

  @Override
  public boolean visit(final Split tree) {
    final Tree[] ops = tree.getOperands();
    // Builds a pattern matching runs of characters that are not in the separator, so each
    // character of the separator acts as a delimiter; the separator is evaluated with
    // evalStr(null) at translation time.
    sb.append("SUBSTRING_REGEXPR('[^");
    // the separator is written into a quoted SQL literal
    sb.append(ops[1].evalStr(null).toString().replace("'", "''"));
    sb.append("]+' IN ");
    ops[0].visit(this);
    sb.append(" OCCURRENCE ");
    // OCCURRENCE is one-based, so the index has 1 added: index 1 picks the second token, and with
    // no index the first is picked.
    if (ops.length > 2) {
      ops[2].visit(this);
      sb.append(" + 1");
    } else {
      sb.append("1");
    }
    sb.append(")");
    return false;
  }

  /**
   * forTime chooses a TIMESTAMP cast over a DATE cast for the operand; the method returns false on
   * both paths.
   */
  @Override
  protected boolean extractDateOrTimestamp(final String functionName, final FuncTree tree,
      boolean forTime) {
    final Tree[] ops = tree.getOperands();
    sb.append("EXTRACT(").append(functionName).append(" FROM ");
    if (forTime) {
      castDate(ops[0], Field.Type.TIMESTAMP);
    } else {
      castDate(ops[0], Field.Type.DATE);
    }
    sb.append(")");
    return false;
  }

  /**
   * Maps INT, FLOAT and STRING to HANA type names; other types use the enum constant's name as is.
   */
  @Override
  protected String opCastType(final Field.Type fld_type) {
    switch (fld_type) {
      case INT:
        return "INTEGER";
      case FLOAT:
        return "DOUBLE";
      case STRING:
        return "VARCHAR";
      default:
        return fld_type.toString();
    }
  }

  /**
   * Only lowercase mm is replaced, so 'yyyy-MM-dd HH:mm' becomes 'yyyy-MM-dd HH:MI' with the month
   * MM untouched.
   */
  @Override
  public String formatDate(final String date_format) {
    return date_format.replaceAll("mm", "MI");
  }

  /**
   * Leaves the operand uncast when it is a date function or already has the target type, else
   * wraps it in a CAST to the HANA name of that type.
   */
  private void castDate(final Tree operator, final Field.Type fld_type) {
    final Field.Type fieldType = operator.getFieldType();
    if (operator.isDateFunction() || fieldType == fld_type) {
      operator.visit(this);
    } else {
      sb.append("CAST(");
      operator.visit(this);
      sb.append(" AS ").append(opCastType(fld_type));
      sb.append(")");
    }
  }

  /**
   * Builds a format keeping parts down to the given precision, compared case-insensitively: YEAR
   * gives YYYY, MONTH gives YYYY-MM and any other value YYYY-MM-DD.
   */
  static String createTruncFormat(final String timestampPrecision) {
    final StringBuilder sb = new StringBuilder("YYYY");
    if (Field.TimeStampPrecision.YEAR.name().equalsIgnoreCase(timestampPrecision)) {
      return sb.toString();
    } else {
      sb.append("-MM");
      if (Field.TimeStampPrecision.MONTH.name().equalsIgnoreCase(timestampPrecision)) {
        return sb.toString();
      } else {
        sb.append("-DD");
        return sb.toString();
      }
    }
  }
}
