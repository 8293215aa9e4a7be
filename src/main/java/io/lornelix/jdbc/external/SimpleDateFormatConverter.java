/*
 * Turns a date_format call whose constant format is a single pattern letter into the matching
 * single-field date function, which it passes to the wrapped converter's visit. Longer formats are
 * left unconverted and reported as false, while non-constant formats and unknown letters throw.
 */
package io.lornelix.jdbc.external;

import io.lornelix.tree.Tree;
import io.lornelix.tree.func.Date_format;
import io.lornelix.tree.func.Day;
import io.lornelix.tree.func.Dayofweek;
import io.lornelix.tree.func.Dayofyear;
import io.lornelix.tree.func.Hour;
import io.lornelix.tree.func.Minute;
import io.lornelix.tree.func.Month;
import io.lornelix.tree.func.Second;
import io.lornelix.tree.func.Weekofyear;
import io.lornelix.tree.func.Year;

public class SimpleDateFormatConverter {

  private final AbstractConverter converter;

  public SimpleDateFormatConverter(AbstractConverter converter) {
    this.converter = converter;
  }

  /**
   * Converts a date_format call whose format is a single pattern letter into the matching date function.
   *
   * @param tree the tree to convert
   * @return true if we converted it successfully
   */
  public boolean convert(Tree tree) {
    // The cast assumes the caller only passes Date_format trees; operand 0 is the date value and
    // operand 1 is the format.
    Date_format dateFormat = (Date_format) tree;
    Tree formatOps = dateFormat.getOperand(1);
    if (!formatOps.isConstant()) {
      throw new IllegalArgumentException("Unable to delegate the date_format function if the format isn't "
          + "a constant string");
    }
    Tree field = dateFormat.getOperand(0);
    // Evaluating with a null row works here only because the constant check above passed.
    String format = formatOps.evalStr(null).toString();
    if (format.length() == 1) {
      // For example, format "M" emits Month(field), while "yyyy" has length 4 and returns false.
      convert(format.charAt(0), field);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Letters are case-sensitive: 'M' means month but 'm' means minute, and 'D' means day of year
   * but 'd' means day of month.
   */
  private void convert(char format, Tree field) {
    switch (format) {
      case 'D':
        converter.visit(new Dayofyear(field));
        return;
      case 'H':
        converter.visit(new Hour(field));
        return;
      case 'M':
        converter.visit(new Month(field));
        return;
      case 'd':
        converter.visit(new Day(field));
        return;
      case 'm':
        converter.visit(new Minute(field));
        return;
      case 's':
        converter.visit(new Second(field));
        return;
      case 'u':
        converter.visit(new Dayofweek(field));
        return;
      case 'w':
        converter.visit(new Weekofyear(field));
        return;
      case 'y':
        converter.visit(new Year(field));
        return;
      default:
        throw new UnsupportedOperationException("Format '" + format + "' isn't supported yet.");
    }
  }
}
