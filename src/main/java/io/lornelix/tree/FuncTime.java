/*
 * Reads one ChronoField of the first operand's timestamp in the default zone, returning
 * Long.MIN_VALUE for the null instant.
 */
package io.lornelix.tree;

import io.lornelix.collection.Constants;

import java.time.Instant;
import java.time.temporal.ChronoField;

public abstract class FuncTime extends FuncTree {

  protected long evalLong(Line line, ChronoField field) {
    Instant t = ops[0].evalTimestamp(line);
    if (t == Constants.NULL_INSTANT) {
      return Long.MIN_VALUE;
    }
    return t.atZone(Constants.DEFAULT_ZONE).get(field);
  }

}
