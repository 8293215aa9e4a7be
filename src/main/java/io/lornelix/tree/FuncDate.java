/*
 * Base for date functions that use Long.MIN_VALUE as the null result: evalDouble turns that marker
 * into NaN, and evalFieldTime reads one field of the first operand's timestamp in the default
 * zone.
 */
package io.lornelix.tree;

import io.lornelix.collection.Constants;

import java.time.Instant;
import java.time.temporal.TemporalField;

public abstract class FuncDate extends FuncTree {

  @Override
  public boolean isDateFunction() {
    return true;
  }

  @Override
  public long evalLong(Line line) {
    return Long.MIN_VALUE;
  }

  @Override
  public double evalDouble(Line line) {
    long l = evalLong(line);
    if (l != Long.MIN_VALUE) {
      return l;
    }
    return Double.NaN;
  }

  protected long evalFieldTime(Line line, TemporalField field) {
    try {
      Instant t = ops[0].evalTimestamp(line);
      if (t == Constants.NULL_INSTANT) {
        return Long.MIN_VALUE;
      }
      return t.atZone(Constants.DEFAULT_ZONE).get(field);
    } catch (Exception e) {
      return Long.MIN_VALUE;
    }
  }
}
