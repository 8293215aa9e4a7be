/*
 * Shared helpers for requests: running SQL as hidden requests through the Master and turning their
 * error text into exceptions, recording errors and cleaning up a request, and converting raw
 * result values into Java objects by the select field type. The string form of getObject parses
 * the value and hands numeric types on to the long or double overloads, which build Date or
 * Timestamp values for date and timestamp columns.
 */
package io.lornelix.server;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.tree.SQL;
import io.lornelix.util.TimestampParser;

import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneId;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RequestHelper {

    private static final Logger LOGGER = LogManager.getLogger(RequestHelper.class);

    /**
     * Creates the hidden request under the given user, runs it to completion and cleans it up,
     * then returns it so callers can read its error message.
     */
    public static Request executeHiddenRequest(String user, String sql) throws IOException {
        final Master master = Master.get();

        final Request hidden = master.createHiddenRequest(sql, user);
        master.executeAndCleanRequest(hidden);

        return hidden;
    }

    /**
     * Runs under the request's user and drops the hidden request, so any error it hit is not
     * reported to the caller.
     */
    public static void executeHiddenRequest(Request request, String sql) throws IOException {
        executeHiddenRequest(request.getSql().getUser(), sql);
    }

    public static void executeHiddenRequestAndCheckError(String user, String sql) throws IOException {
        Request hidden = executeHiddenRequest(user, sql);
        checkRequestError(hidden);
    }

    public static void executeHiddenRequestAndCheckError(Request request, String sql) throws IOException {
        executeHiddenRequestAndCheckError(request.getSql().getUser(), sql);
    }

    /**
     * A null or empty error message counts as success; any other message becomes an IOException.
     */
    public static void checkRequestError(Request hidden) throws IOException {
        if (!StringUtils.isEmpty(hidden.getErrorMessage())) {
            throw new IOException(hidden.getErrorMessage());
        }
    }

    /**
     * Store the error in the request info object and update the exception level of the request. If an error is
     * already stored, a different error is only logged.
     *
     * @param request the request to set the error
     * @param error the error to set
     * @param level the severity of the error
     */
    public static void handleError(Request request, String error, Level level) {
        // The level only rises: it is replaced when unset or when the new level is more specific,
        // so a later call with a lower severity keeps the earlier higher one.
        try {
            // First, set the exception level if possible
            if (request.getExceptionLevel() == null
                    || (request.getExceptionLevel().isLessSpecificThan(level))) {
                request.setExceptionLevel(level);
            }

            QueryInfo info = request.getInfos();
            if (StringUtils.isEmpty(info.getError())) {
                // There is no error yet.
                // Set the exception level first, since it might be logged asynchronously
                if (request.getExceptionLevel() == null || request.getExceptionLevel().isLessSpecificThan(level)) {
                    request.setExceptionLevel(level);
                }
                info.setError(error);
            } else {
                // Log the same exception only once
                if (!error.equalsIgnoreCase(info.getError())) {
                    // Only a different error, compared without regard to case, is logged; the
                    // first stored error stays in place either way.
                    LOGGER.error("The same request encountered 2 errors: '{}' and '{}'", error, info.getError());
                }
            }
        } catch (Exception e) {
            // Any failure while recording is logged and swallowed, so this method never throws to
            // its caller.
            LOGGER.error("Fail to handle the error", e);
        }
    }

    public static void setErrorFromNode(Request request, String errorMessage, int inode) {
        // For example node 3 with message timeout gives [Node 3] timeout.
        request.setError(
                String.format("[Node %s] %s", inode, errorMessage));
    }

    public static void cleanRequestAfterExecution(Request request) {
        cleanRequestAfterExecution(request, false);
    }

    /**
     * Closes the request and cleans up its resources
     *
     * @param request the request to release resources
     * @param forceIsRunningToFalse passed on when closing the request
     */
    public static void cleanRequestAfterExecution(Request request, boolean forceIsRunningToFalse) {
        request.close(forceIsRunningToFalse);
        request.cleanup();
    }

    public static Object getObject(Request request, final String val, final int nselect) {
        final SQL sql = request.getSql();

        try {
            // A value matching the null marker returns null before any parsing.
            if (Constants.isNullValue(val)) {
                return null;
            }

            Object value;

            switch (sql.selectFieldType[nselect]) {
                case DOUBLE:
                case FLOAT:
                    value = Double.parseDouble(val);
                    return getObject(request, (Double) value, nselect);
                case TINYINT:
                case BOOLEAN:
                case SMALLINT:
                case INT:
                case BIGINT:
                    // Boolean and small integer types are all parsed as long, so their text must
                    // be numeric; anything else throws into the catch below and yields null.
                    value = Long.parseLong(val);
                    return getObject(request, (Long) value, nselect);
                case STRING:
                    return val;
                case TIMESTAMP:
                    if (!request.isSubRequest()) {
                        // A value of exactly 10 characters is taken as a date alone and built into
                        // a Timestamp from its milliseconds; longer values go through the
                        // date-time parser.
                        if (val.length() == "yyyy-MM-dd".length()) {
                            return new Timestamp(TimestampParser.fromDateOrTsStringToMillis(val));
                        }
                        return TimestampParser.fromDateTimeStringToTS(val);
                    }
                // A TIMESTAMP column in a sub-request falls through to here and, like DATE, is
                // returned as the raw string.
                case DATE:
                    if (request.isSubRequest()) {
                        return val;
                    }
                    return new Date(TimestampParser.fromDateOrTsStringToMillis(val));
                default:
                    return val;
            }
        } catch (final Exception e) {
            // Reached by any parse failure in the switch, including the date and timestamp
            // parsers; the bad value shows only at debug level.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Wrong format: " + val + " for " + sql.select[nselect].getFullName() + "@"
                        + sql.selectFieldType[nselect].name());
            }

            return null;
        }
    }

    public static Object getObject(Request request, final long lval, final int nselect) {
        if (Constants.isNullValue(lval)) {
            return null;
        }

        final SQL sql = request.getSql();
        if (sql.selectFieldType[nselect] == Field.Type.DATE) {
            return new Date(lval);
        } else if (sql.selectFieldType[nselect] == Field.Type.TIMESTAMP) {
            // The epoch millis are read as wall-clock time in the Constants default zone and
            // re-expressed at the same local time in the JVM zone; for example, with that zone UTC
            // and the JVM at UTC+2, an instant at 10:00 UTC becomes 10:00 local, which is 08:00
            // UTC.
            return Timestamp.from(Instant.ofEpochMilli(lval).atZone(Constants.DEFAULT_ZONE)
                    .withZoneSameLocal(ZoneId.systemDefault()).toInstant());
        }
        return lval;
    }

    public static Object getObject(Request request, final double dval, final int nselect) {
        if (Constants.isNullValue(dval)) {
            return null;
        }

        final SQL sql = request.getSql();
        if (sql.selectFieldType[nselect] == Field.Type.DATE) {
            // The double is truncated to whole milliseconds before the Date or Timestamp is built.
            return new Date((long) dval);
        } else if (sql.selectFieldType[nselect] == Field.Type.TIMESTAMP) {
            return Timestamp.from(Instant.ofEpochMilli((long) dval).atZone(Constants.DEFAULT_ZONE)
                    .withZoneSameLocal(ZoneId.systemDefault()).toInstant());
        }
        return dval;
    }

}
