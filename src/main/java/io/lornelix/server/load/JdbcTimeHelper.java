/*
 * Reads SQL timestamp and date columns from a ResultSet and turns them into Instant or LocalDate
 * values that suit the target field's type. Each read first asks the driver for the value through
 * a shared UTC Calendar. If the driver throws a SQLException whose message is exactly "Method not
 * supported", the matching flag is cleared. That read, and every later read of the same kind on
 * this instance, then uses the plain getter instead. The two flags are mutable state owned by the
 * instance, so one instance carries the fallback decision across every row it reads.
 */
package io.lornelix.server.load;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.util.TimestampParser;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * <p>
 * Helper class to handle issues with handling of Date and Timestamp objects with Calendars in JDBC drivers.
 * When a driver reports the calendar variant as not supported, the plain variant is used from then on.
 * </p>
 */
class JdbcTimeHelper {

    /**
     * A single UTC calendar, reused for every calendar-based timestamp and date read.
     */
    private final Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    /**
     * Starts true and is set to false the first time the driver rejects the calendar variant;
     * nothing sets it back.
     */
    private boolean timestampWithCalSupported = true;
    private boolean dateWithCalSupported = true;

    Object readTimestamp(ResultSet res, int idx, Field field) throws SQLException {
        Instant instant;
        if (timestampWithCalSupported) {
            instant = handleTimestampWithCalendar(res, idx);
        } else {
            instant = handleTimestampWithoutCalendar(res, idx);
        }
        if (null == instant) {
            return null;
        }
        // TIMESTAMP fields get the instant truncated to the field's precision, DATE fields get its
        // calendar day in DEFAULT_ZONE, and any other field type gets the Instant unchanged.
        if (Field.Type.TIMESTAMP == field.getType()) {
            return TimestampParser.truncatedTo(instant, field.getTimestampPrecision());
        } else if (Field.Type.DATE == field.getType()) {
            // This getDate is already "clean" (without time), so there is no need for truncate.
            return instant.atZone(Constants.DEFAULT_ZONE).toLocalDate();
        }
        return instant;
    }

    private Instant handleTimestampWithCalendar(ResultSet res, int idx) throws SQLException {
        try {
            Timestamp ts = res.getTimestamp(idx, utcCal);
            return ts == null ? null : ts.toInstant();
        } catch (SQLException e) {
            // Only the exact not-supported message switches to the fallback; any other
            // SQLException is rethrown unchanged.
            if (isNotSupportedException(e)) {
                timestampWithCalSupported = false;
                return handleTimestampWithoutCalendar(res, idx);
            }
            throw e;
        }
    }

    private static Instant handleTimestampWithoutCalendar(ResultSet res, int idx) throws SQLException {
        Timestamp ts = res.getTimestamp(idx);
        if (ts == null) {
            return null;
        }
        // Without a calendar, the driver's value is read in the JVM default zone; its wall-clock
        // reading is kept and re-anchored to DEFAULT_ZONE. For example, with the system zone at
        // UTC+2 and DEFAULT_ZONE at UTC, a local 10:00 (08:00Z) becomes 10:00Z.
        return OffsetDateTime.ofInstant(ts.toInstant(), ZoneId.systemDefault()).
                atZoneSimilarLocal(Constants.DEFAULT_ZONE).
                toInstant();
    }

    Object readDate(ResultSet res, int idx, Field field) throws SQLException {
        LocalDate localDate;
        if (dateWithCalSupported) {
            localDate = handleDateWithCalendar(res, idx);
        } else {
            localDate = handleDateWithoutCalendar(res, idx);
        }
        if (null == localDate) {
            return null;
        }
        // A date becomes midnight of that day in DEFAULT_ZONE; only TIMESTAMP fields are then
        // truncated to their precision.
        Instant instant = localDate.atStartOfDay(Constants.DEFAULT_ZONE).toInstant();
        if (Field.Type.TIMESTAMP == field.getType()) {
            return TimestampParser.truncatedTo(instant, field.getTimestampPrecision());
        }
        return instant;
    }

    private LocalDate handleDateWithCalendar(ResultSet res, int idx) throws SQLException {
        try {
            Date date = res.getDate(idx, utcCal);
            // The millis of the calendar-read Date are taken as UTC, so the day is read in UTC
            // rather than in the JVM default zone.
            return date == null ? null : Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.of("UTC")).toLocalDate();
        } catch (SQLException e) {
            if (isNotSupportedException(e)) {
                dateWithCalSupported = false;
                return handleDateWithoutCalendar(res, idx);
            }
            throw e;
        }
    }

    private static LocalDate handleDateWithoutCalendar(ResultSet res, int idx) throws SQLException {
        Date date = res.getDate(idx);
        // Date.toLocalDate reads the day as seen in the JVM default zone, which differs from the
        // calendar path above.
        return date == null ? null : date.toLocalDate();
    }

    private static boolean isNotSupportedException(SQLException e) {
        // Matches on the exact message text only; a null exception returns false.
        return e != null && "Method not supported".equals(e.getMessage());
    }
}
