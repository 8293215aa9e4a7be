package io.lornelix.jdbc.external.snowflake;

import io.lornelix.Field;
import io.lornelix.jdbc.external.CommonSqlConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Tree;
import io.lornelix.tree.func.Concat_ws;
import io.lornelix.tree.func.Dayofweek;
import io.lornelix.tree.func.From_unixtime;
import io.lornelix.tree.func.Hex;
import io.lornelix.tree.func.If;
import io.lornelix.tree.func.Instr;
import io.lornelix.tree.func.Locate;
import io.lornelix.tree.func.Percentile_approx;
import io.lornelix.tree.func.Rand;
import io.lornelix.tree.func.Regexp_extract;
import io.lornelix.tree.func.Unhex;
import io.lornelix.tree.func.Unix_timestamp;

/**
 * Renders trees as Snowflake SQL. Snowflake accepts Hive's type names, string escapes and most of
 * its date functions (YEAR, QUARTER, TRUNC, LAST_DAY, ADD_MONTHS...), which are kept; the other
 * forms are the common ones or overridden here.
 */
public class SnowflakeConverter extends CommonSqlConverter {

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
   * Seconds since the epoch of the value, or of now without operand; a second operand is the
   * format the string value is read with.
   */
  @Override
  public boolean visit(Unix_timestamp t) {
    sb.append("DATE_PART(EPOCH_SECOND, ");
    appendUnixTimestampOperand(t, "CURRENT_TIMESTAMP()");
    sb.append(")");
    return false;
  }

  /**
   * The epoch seconds as text, by default 'YYYY-MM-DD HH24:MI:SS' like the engine.
   */
  @Override
  public boolean visit(From_unixtime t) {
    return fromUnixtime(t, "TO_TIMESTAMP(", ")");
  }

  /**
   * Group 0 is the whole match; another group is extracted with the 'e' parameter.
   */
  @Override
  public boolean visit(Regexp_extract t) {
    return regexpSubstr(t, "'e'");
  }

  /**
   * RANDOM() gives a 64-bit integer; UNIFORM turns it into a double in [0, 1] as the engine's
   * RAND. A seed operand seeds RANDOM. Random is written the same way.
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
  public boolean visit(Hex t) {
    return hex(t, "HEX_ENCODE(", ")");
  }

  @Override
  public boolean visit(Unhex t) {
    sb.append("HEX_DECODE_STRING(");
    t.getOperand(0).visit(this);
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
   * Hive's string escapes, which Snowflake takes: backslashes are escaped before quotes, so the
   * backslash added for a quote isn't doubled again. a'b\c gives a\'b\\c.
   */
  @Override
  protected String quoteLiteral(String s) {
    return s.replace("\\", "\\\\").replace("'", "\\'");
  }
}
