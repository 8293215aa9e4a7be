/*
 * Checks TimestampParser. Text without an offset is read as UTC, and text with an offset is
 * shifted to UTC. Values are truncated to a precision when formatted, the null instant passes
 * through unchanged, and castFormat returns the null instant on unreadable text instead of
 * throwing.
 */
package io.lornelix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.lornelix.Field.TimeStampPrecision;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import org.junit.jupiter.api.Test;

class TimestampParserTest {

  @Test
  void readsDatesAndTimestampsInUtcUnlessAnOffsetIsGiven() {
    assertEquals(Instant.parse("2021-03-04T00:00:00Z"), TimestampParser.turnToInstant("2021-03-04"));
    // Single-digit month, day and hour are accepted, and missing seconds count as zero.
    assertEquals(Instant.parse("2021-03-04T05:06:00Z"), TimestampParser.turnToInstant("2021-3-4 5:06"));
    // One fractional digit is tenths, so .5 gives 500 milliseconds.
    assertEquals(Instant.parse("2021-03-04T05:06:07.500Z"), TimestampParser.turnToInstant("2021-03-04T05:06:07.5"));
    // Both +02:00 and +0200 move 05:06 back two hours to 03:06 UTC.
    assertEquals(Instant.parse("2021-03-04T03:06:07Z"), TimestampParser.turnToInstant("2021-03-04 05:06:07+02:00"));
    assertEquals(Instant.parse("2021-03-04T03:06:07Z"), TimestampParser.turnToInstant("2021-03-04T05:06:07+0200"));
    assertEquals(Instant.parse("2021-03-04T00:00:00Z"), TimestampParser.turnToDate("2021-03-04 23:59:59"));
    // Impossible dates and day-first slashed dates are rejected rather than rolled over.
    assertThrows(DateTimeParseException.class, () -> TimestampParser.turnToInstant("2021-02-30"));
    assertThrows(DateTimeParseException.class, () -> TimestampParser.turnToInstant("04/03/2021"));
  }

  @Test
  void formatsTruncatedToThePrecision() {
    String text = "2021-03-04T05:06:07.250";
    // Fields below the precision drop to their lowest value, and only MILLISECOND prints the
    // fraction.
    assertEquals("2021-01-01 00:00:00", TimestampParser.format(text, TimeStampPrecision.YEAR));
    assertEquals("2021-03-01 00:00:00", TimestampParser.format(text, TimeStampPrecision.MONTH));
    assertEquals("2021-03-04 05:00:00", TimestampParser.format(text, TimeStampPrecision.HOUR));
    assertEquals("2021-03-04 05:06:07.250", TimestampParser.format(text, TimeStampPrecision.MILLISECOND));
    assertEquals("2021-03-04", TimestampParser.formatDate("2021-3-4 23:59"));
    // The null instant comes back as the very same object and formats as the null string.
    assertSame(Constants.NULL_INSTANT, TimestampParser.truncatedTo(Constants.NULL_INSTANT, TimeStampPrecision.DAY));
    assertEquals(Constants.NULL_STRING, TimestampParser.formatDateTime(Constants.NULL_INSTANT));
  }

  @Test
  void castIsLenient() {
    // With true, the time of day is dropped, so 10:00 comes back as midnight.
    assertEquals(Instant.parse("2021-03-04T00:00:00Z"), TimestampParser.castFormat(new Str("2021-03-04 10:00"), true));
    assertSame(Constants.NULL_INSTANT, TimestampParser.castFormat(new Str("not a date"), false));
    assertSame(Constants.NULL_INSTANT, TimestampParser.castFormat(Constants.NULL_STR, false));
  }
}
