package io.lornelix.util;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.format.SignStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;

/**
 * Parses and formats the textual dates and timestamps of the engine.
 *
 * <p>Accepted text: a date {@code yyyy-MM-dd}, optionally followed by a space or 'T' and a time
 * {@code HH:mm}, {@code HH:mm:ss} or {@code HH:mm:ss.fraction} (1 to 9 digits), optionally
 * followed by an offset ({@code Z}, {@code +02:00}, {@code +0200}). Month, day and hour may have
 * one digit. Impossible dates such as 2021-02-30 are rejected.
 *
 * <p>Stored instants hold the wall-clock time in {@link Constants#DEFAULT_ZONE}: text without an
 * offset is read in that zone and instants are formatted in it. The JDBC conversions
 * ({@link #fromDateOrTsStringToMillis}, {@link #fromDateTimeStringToTS}, {@link #format(Timestamp)})
 * work in the JVM zone instead, as java.sql values do.
 */
public final class TimestampParser {

  /**
   * Day layout, {@code yyyy-MM-dd}, without zone: for LocalDate and zoned values.
   */
  public static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

  private static final DateTimeFormatter DATE_TIME_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  private static final DateTimeFormatter DATE_TIME_MILLIS_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

  private static final DateTimeFormatter PARSER = new DateTimeFormatterBuilder()
      .appendValue(ChronoField.YEAR, 4)
      .appendLiteral('-')
      .appendValue(ChronoField.MONTH_OF_YEAR, 1, 2, SignStyle.NOT_NEGATIVE)
      .appendLiteral('-')
      .appendValue(ChronoField.DAY_OF_MONTH, 1, 2, SignStyle.NOT_NEGATIVE)
      .optionalStart()
      .appendLiteral(' ')
      .appendValue(ChronoField.HOUR_OF_DAY, 1, 2, SignStyle.NOT_NEGATIVE)
      .appendLiteral(':')
      .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
      .optionalStart()
      .appendLiteral(':')
      .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
      .optionalStart()
      .appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true)
      .optionalEnd()
      .optionalEnd()
      .optionalStart()
      .parseLenient()
      .appendOffset("+HH", "Z")
      .parseStrict()
      .optionalEnd()
      .optionalEnd()
      .toFormatter()
      .withResolverStyle(ResolverStyle.STRICT);

  private TimestampParser() {
  }

  /**
   * Reads a date or timestamp text as an instant; text without offset is taken in
   * {@link Constants#DEFAULT_ZONE}. "2021-03-04 05:06:07.5" gives 2021-03-04T05:06:07.500Z.
   *
   * @throws java.time.format.DateTimeParseException when the text is not a date or timestamp
   */
  public static Instant turnToInstant(String text) {
    return parse(text, Constants.DEFAULT_ZONE).toInstant();
  }

  /**
   * Reads the text as for {@link #turnToInstant(String)}, truncated to the precision of the field
   * (to the day for a DATE field).
   */
  public static Instant turnToInstant(String text, Field field) {
    return truncatedTo(turnToInstant(text), precisionOf(field));
  }

  /**
   * Reads the text as for {@link #turnToInstant(String)}, truncated to the day.
   */
  public static Instant turnToDate(String text) {
    return truncatedTo(turnToInstant(text), Field.TimeStampPrecision.DAY);
  }

  /**
   * Lenient reading of a CAST: a null, NULL or unreadable text gives
   * {@link Constants#NULL_INSTANT}; with asDate the instant is truncated to the day.
   */
  public static Instant castFormat(Str text, boolean asDate) {
    if (Constants.isNullValue(text)) {
      return Constants.NULL_INSTANT;
    }
    try {
      Instant instant = turnToInstant(text.toString());
      return asDate ? truncatedTo(instant, Field.TimeStampPrecision.DAY) : instant;
    } catch (RuntimeException e) {
      return Constants.NULL_INSTANT;
    }
  }

  /**
   * Epoch milliseconds of a date or timestamp text read in the JVM zone, as java.sql.Date and
   * java.sql.Timestamp expect: "2021-03-04" is local midnight.
   */
  public static long fromDateOrTsStringToMillis(String text) {
    return parse(text, ZoneId.systemDefault()).toInstant().toEpochMilli();
  }

  /**
   * JDBC timestamp of a date or timestamp text read in the JVM zone, keeping nanoseconds.
   */
  public static Timestamp fromDateTimeStringToTS(String text) {
    return Timestamp.from(parse(text, ZoneId.systemDefault()).toInstant());
  }

  /**
   * Truncates in {@link Constants#DEFAULT_ZONE}: MONTH gives the first day of the month at
   * midnight, YEAR the first day of the year. Null, NULL_INSTANT and a null precision are
   * returned unchanged.
   */
  public static Instant truncatedTo(Instant instant, Field.TimeStampPrecision precision) {
    if (instant == null || precision == null || Constants.isNullValue(instant)) {
      return instant;
    }
    return truncatedTo(instant.atZone(Constants.DEFAULT_ZONE), precision).toInstant();
  }

  /**
   * Truncates in the zone of the value; a null value or precision is returned unchanged.
   */
  public static ZonedDateTime truncatedTo(ZonedDateTime dateTime, Field.TimeStampPrecision precision) {
    if (dateTime == null || precision == null) {
      return dateTime;
    }
    switch (precision) {
      case YEAR:
        return dateTime.truncatedTo(ChronoUnit.DAYS).withDayOfYear(1);
      case MONTH:
        return dateTime.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1);
      case DAY:
        return dateTime.truncatedTo(ChronoUnit.DAYS);
      case HOUR:
        return dateTime.truncatedTo(ChronoUnit.HOURS);
      case MINUTE:
        return dateTime.truncatedTo(ChronoUnit.MINUTES);
      case SECOND:
        return dateTime.truncatedTo(ChronoUnit.SECONDS);
      default:
        return dateTime.truncatedTo(ChronoUnit.MILLIS);
    }
  }

  /**
   * Truncates in {@link Constants#DEFAULT_ZONE} to a unit from MILLIS to YEARS; NULL_INSTANT is
   * returned unchanged.
   *
   * @throws java.time.temporal.UnsupportedTemporalTypeException for other units
   */
  public static Instant truncatedTo(Instant instant, ChronoUnit unit) {
    if (instant == null || Constants.isNullValue(instant)) {
      return instant;
    }
    switch (unit) {
      case YEARS:
        return truncatedTo(instant, Field.TimeStampPrecision.YEAR);
      case MONTHS:
        return truncatedTo(instant, Field.TimeStampPrecision.MONTH);
      default:
        return instant.atZone(Constants.DEFAULT_ZONE).truncatedTo(unit).toInstant();
    }
  }

  /**
   * {@code yyyy-MM-dd HH:mm:ss}, with {@code .SSS} when the milliseconds are not zero, in
   * {@link Constants#DEFAULT_ZONE}; NULL for null or NULL_INSTANT.
   */
  public static String formatDateTime(Instant instant) {
    if (instant == null || Constants.isNullValue(instant)) {
      return Constants.NULL_STRING;
    }
    return formatDateTime(LocalDateTime.ofInstant(instant, Constants.DEFAULT_ZONE));
  }

  /**
   * {@code yyyy-MM-dd} in {@link Constants#DEFAULT_ZONE}; NULL for null or NULL_INSTANT.
   */
  public static String formatDate(Instant instant) {
    if (instant == null || Constants.isNullValue(instant)) {
      return Constants.NULL_STRING;
    }
    return DATE_FMT.format(instant.atZone(Constants.DEFAULT_ZONE));
  }

  /**
   * Normalizes a date or timestamp text to {@code yyyy-MM-dd}: "2021-3-4 10:00" gives "2021-03-04".
   */
  public static String formatDate(String text) {
    return formatDate(turnToInstant(text));
  }

  /**
   * Normalizes a date or timestamp text to the date-time layout, truncated to the precision:
   * "2021-03-04T05:06:07" with HOUR gives "2021-03-04 05:00:00".
   */
  public static String format(String text, Field.TimeStampPrecision precision) {
    return formatDateTime(truncatedTo(turnToInstant(text), precision));
  }

  /**
   * Wall-clock time of a JDBC timestamp (JVM zone), in the date-time layout; NULL for null.
   */
  public static String format(Timestamp timestamp) {
    if (timestamp == null) {
      return Constants.NULL_STRING;
    }
    return formatDateTime(timestamp.toLocalDateTime());
  }

  /**
   * Epoch milliseconds shown in the JVM zone, in the date-time layout.
   */
  public static String format(long epochMillis) {
    return format(new Timestamp(epochMillis));
  }

  private static String formatDateTime(LocalDateTime dateTime) {
    return dateTime.getNano() / 1_000_000 == 0 ? DATE_TIME_FMT.format(dateTime) : DATE_TIME_MILLIS_FMT.format(dateTime);
  }

  private static Field.TimeStampPrecision precisionOf(Field field) {
    return field.getType() == Field.Type.DATE ? Field.TimeStampPrecision.DAY : field.getTimestampPrecision();
  }

  /**
   * Reads the text; without offset the wall-clock time is taken in the given zone.
   */
  private static ZonedDateTime parse(String text, ZoneId zoneWithoutOffset) {
    String normalized = text.trim();
    int tIndex = normalized.indexOf('T');
    if (tIndex > 0) {
      normalized = normalized.substring(0, tIndex) + ' ' + normalized.substring(tIndex + 1);
    }
    TemporalAccessor parsed = PARSER.parse(normalized);
    LocalDate date = parsed.query(TemporalQueries.localDate());
    LocalTime time = parsed.query(TemporalQueries.localTime());
    LocalDateTime dateTime = LocalDateTime.of(date, time == null ? LocalTime.MIDNIGHT : time);
    ZoneOffset offset = parsed.query(TemporalQueries.offset());
    return offset == null ? dateTime.atZone(zoneWithoutOffset) : dateTime.atOffset(offset).toZonedDateTime();
  }
}
