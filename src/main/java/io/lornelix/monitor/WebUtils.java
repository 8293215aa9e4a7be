/*
 * Helpers for Spark request handlers that read parameters from the query string, from multipart
 * parts or from a parsed JSON body, and that write JSON error and success objects. When a required
 * parameter is missing or malformed, the decoders write {"error": ...} to the caller's
 * JsonGenerator and return null. That writer closes the generator, so a handler must stop writing
 * once it sees null. The rest resolves the session user, with an admin fallback when web auth is
 * off, decides whether a table may be listed for a user, and wraps the response in gzip.
 */
package io.lornelix.monitor;

import io.lornelix.Base;
import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.conf.UserPrivilegeConfiguration;
import io.lornelix.monitor.services.ExternalTableService;
import io.lornelix.tree.SQL;
import io.lornelix.util.TimestampParser;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonParser;
import javax.servlet.MultipartConfigElement;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Request;
import spark.Response;

public class WebUtils {
    /**
     * The pattern gives a 24-hour timestamp down to seconds; DATE is the same layout without the
     * time part.
     */
    public final static SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public final static SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd");
    private static final Logger LOGGER = LogManager.getLogger(WebUtils.class);
    /**
     * Chunk size used by decodeStringFromMultipart when copying a part into memory.
     */
    private static final int BUFFER_SIZE = 8192;

    public static String generateError(final Exception error) {
        Base.log(error);
        final StringWriter sw = new StringWriter();
        // The buffer is read only after try-with-resources has closed the generator, so the whole
        // object has been flushed into sw.
        try (final JsonGenerator builder = Json.createGenerator(sw)) {
            generateError(builder, error);
        }
        return sw.getBuffer().toString();
    }

    /**
     * The header is set before the raw stream is taken so it goes out with the response; the
     * caller must close the returned stream so the gzip trailer is written.
     */
    public static OutputStream getOutputStream(Response response) throws IOException {
        response.header("Content-Encoding", "gzip");
        return new GZIPOutputStream(new BufferedOutputStream(response.raw().getOutputStream()));
    }

    public static JsonGenerator buildJsonGenerator(OutputStream outputStream) {
        return Json.createGenerator(outputStream);
    }

    public static void generateError(JsonGenerator builder, Exception error) {
        Base.log(error);
        String s = error.getMessage();
        // An exception with no message, such as a typical NullPointerException, falls back to this
        // fixed text.
        generateError(builder, s != null ? s : "Null pointer exception");
    }

    /**
     * The first argument is a format string, so a literal % must be written as %%; e.g. ("Table %s
     * not found", "t1") gives {"error":"Table t1 not found"}.
     */
    public static String generateError(String error, Object... args) {
        return generateError(String.format(error, args));
    }

    public static String generateError(String error) {
        final StringWriter sw = new StringWriter();
        try (final JsonGenerator builder = Json.createGenerator(sw)) {
            generateError(builder, error);
        }
        return sw.getBuffer().toString();
    }

    /**
     * Every decode failure in this class ends here; the generator is closed afterwards, so the
     * caller cannot append more output.
     */
    public static void generateError(final JsonGenerator generator, final String error) {
        generator.writeStartObject();
        generator.write("error", error);
        generator.writeEnd();
        generator.close();
    }

    /**
     * The generator is never used; a null request or an absent parameter yields defaultValue, but
     * an empty string that is present is returned as is.
     */
    public static String decodeOptionalString(final String param, final Request request, final JsonGenerator generator, String defaultValue) {
        String s = request != null ? request.queryParams(param) : null;
        return s == null ? defaultValue : s;
    }

    /**
     * Only the first JSON value is read; getObject requires it to be an object, and input with no
     * tokens returns null.
     */
    public static JsonObject decodeJsonBody(final String body) {
        try (javax.json.stream.JsonParser jsonParser = Json.createParser(new StringReader(body))) {
            if (jsonParser.hasNext()) {
                jsonParser.next();
                return jsonParser.getObject();
            }
        }
        return null;
    }

    /**
     * With a null default, null also comes back when the key exists but its value is not a JSON
     * string, and in that case no error is written.
     */
    public static String extractJsonMandatory(final String param, final JsonObject body, final JsonGenerator generator) {
        return extractJson(param, body, true, null, generator);
    }

    /**
     * JsonObject.getString(name, default) returns the default both when the key is absent and when
     * its value is not a string.
     */
    public static String extractJson(final String param, final JsonObject body, final boolean mandatory, final String defaultValue, final JsonGenerator generator) {
        if (mandatory) {
            if (!body.containsKey(param)) {
                generateError(generator, "Missing parameter '" + param + "'");
                return null;
            }
        }
        return body.getString(param, defaultValue);
    }

    /**
     * The value must be a JSON document stored as a string, e.g. {"filter":"[1,2]"} yields the
     * array [1,2]; a blank or non-string value gives null even when mandatory, without an error.
     */
    public static JsonValue extractJsonValue(final String param, final JsonObject body, final boolean mandatory, final JsonGenerator generator) {
        if (mandatory) {
            if (!body.containsKey(param)) {
                generateError(generator, "Missing parameter '" + param + "'");
                return null;
            }
        }
        final String json = body.getString(param, null);
        if (StringUtils.isNotBlank(json)) {
            final JsonReader reader = Json.createReader(new StringReader(json));
            if (reader != null) {
                return reader.readValue();
            }
        }
        return null;
    }

    /**
     * The 0 default is reached only when the key is present but does not hold a number.
     */
    public static Integer extractIntegerJsonMandatory(final String param, final JsonObject body, final JsonGenerator generator) {
        return extractIntegerJson(param, body, true, 0, generator);
    }

    /**
     * getInt(name, default) falls back to defaultValue when the key is absent or its value is not
     * a JSON number.
     */
    public static Integer extractIntegerJson(final String param, final JsonObject body, final boolean mandatory, int defaultValue, final JsonGenerator generator) {
        if (mandatory) {
            if (!body.containsKey(param)) {
                generateError(generator, "Missing parameter '" + param + "'");
                return null;
            }
        }
        return body.getInt(param, defaultValue);
    }

    /**
     * The false default applies only when the key exists but does not hold a JSON boolean.
     */
    public static Boolean extractBooleanJsonMandatory(final String param, final JsonObject body, final JsonGenerator generator) {
        return extractBooleanJson(param, body, true, false, generator);
    }

    public static Boolean extractBooleanJson(final String param, final JsonObject body, final boolean mandatory, boolean defaultValue, final JsonGenerator generator) {
        if (mandatory) {
            if (!body.containsKey(param)) {
                generateError(generator, "Missing parameter '" + param + "'");
                return null;
            }
        }
        return body.getBoolean(param, defaultValue);
    }

    /**
     * An absent optional key gives an empty list rather than null; every element of a present
     * array must be a JSON string.
     */
    public static List<String> extractStringArrayJson(final String param, final JsonObject body, final boolean mandatory, final JsonGenerator generator) {
        boolean hasParameter = body.containsKey(param);
        if (mandatory && !hasParameter) {
            generateError(generator, "Missing parameter '" + param + "'");
            return null;
        }
        if (!hasParameter) {
            return Collections.emptyList();
        }
        final JsonArray array = body.getJsonArray(param);
        return array.getValuesAs(JsonString.class).stream().map(val -> val.getString()).collect(Collectors.toList());
    }

    /**
     * Always mandatory; each array element must be a JSON object, and each becomes one TableInput
     * in array order.
     */
    public static List<ExternalTableService.TableInput> extractTableInput(final String param, final JsonObject body, final JsonGenerator generator) {
        if (!body.containsKey(param)) {
            generateError(generator, "Missing parameter '" + param + "'");
            return null;
        }
        final JsonArray array = body.getJsonArray(param);
        return array.getValuesAs(JsonObject.class).stream().map(obj -> new ExternalTableService.TableInput(obj)).collect(Collectors.toList());
    }

    /**
     * An empty value counts as present here, unlike decodeInteger and decodeDouble, which treat it
     * as missing.
     */
    public static String decodeString(final String param, final Request request, final JsonGenerator generator) {
        final String s = request.queryParams(param);
        if (s == null) {
            generateError(generator, "Missing parameter '" + param + "'");
            return null;
        }
        return s;
    }

    /**
     * The query string is checked before the multipart body, and the error is written only when
     * neither holds the parameter.
     */
    public static String decodeStringFromParamOrMultipart(String param, Request request, JsonGenerator generator) {
        String value = request.queryParams(param);
        if (value != null) {
            return value;
        }
        value = decodeStringFromMultipart(param, request);
        if (value != null) {
            return value;
        }
        generateError(generator, "Missing parameter '" + param + "'");
        return null;
    }

    public static String decodeStringFromMultipart(String param, Request request) {
        // Jetty parses multipart bodies only when this attribute is set before getPart, with /temp
        // as the location for spooled parts.
        request.attribute("org.eclipse.jetty.multipartConfig", new MultipartConfigElement("/temp"));
        // A missing part makes getPart return null, and the resulting exception is caught below,
        // so the method returns null.
        try (InputStream is = request.raw().getPart(param).getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int res = 0;
            byte[] data = new byte[BUFFER_SIZE];
            while ((res = is.read(data)) != -1) {
                bos.write(data, 0, res);
            }

            // The bytes are decoded with the platform default charset.
            return new String(bos.toByteArray());
        } catch (Exception e) {
            LOGGER.error("unable to get multipart param (" + param + ")", e);
            return null;
        }
    }

    public static Double decodeDouble(final String param, final Request request, final JsonGenerator generator) {
        return decodeDouble(param, request, generator, false);
    }

    /**
     * A parse failure writes an error even when allowMissingParameter is true; only an absent or
     * empty value is silently accepted.
     */
    public static Double decodeDouble(final String param, final Request request, final JsonGenerator generator, final boolean allowMissingParameter) {
        final String s = request.queryParams(param);
        if (StringUtils.isEmpty(s)) {
            if (!allowMissingParameter) {
                generateError(generator, "Missing parameter '" + param + "'");
            }
            return null;
        }
        final Double d;
        try {
            d = Double.parseDouble(s);
        } catch (NumberFormatException nfe) {
            generateError(generator, "Parameter '" + param + "' must be a double.");
            return null;
        }

        return d;
    }

    /**
     * E.g. ?ratio= returns defaultValue with nothing written, while ?ratio=abc writes the "must be
     * a double" error and still returns defaultValue.
     */
    public static double decodeOptionalDouble(final String param, final Request request, final JsonGenerator generator, double defaultValue) {
        final Double res = decodeDouble(param, request, generator, true);
        return (res == null) ? defaultValue : res.doubleValue();
    }

    public static Integer decodeInteger(final String param, final Request request, final JsonGenerator generator) {
        return decodeInteger(param, request, generator, false);
    }

    /**
     * parseInt rejects decimals such as "1.5" and values outside int range such as "3000000000";
     * both produce the "must be an integer" error.
     */
    public static Integer decodeInteger(final String param, final Request request, final JsonGenerator generator, final boolean allowMissingParameter) {
        final String s = request.queryParams(param);
        if (StringUtils.isEmpty(s)) {
            if (!allowMissingParameter) {
                generateError(generator, "Missing parameter '" + param + "'");
            }
            return null;
        }
        final Integer d;
        try {
            d = Integer.parseInt(s);
        } catch (NumberFormatException nfe) {
            generateError(generator, "Parameter '" + param + "' must be an integer.");
            return null;
        }

        return d;
    }

    public static int decodeOptionalInteger(final String param, final Request request, final JsonGenerator generator, int defaultValue) {
        final Integer res = decodeInteger(param, request, generator, true);
        return (res == null) ? defaultValue : res.intValue();
    }

    public static boolean decodeOptionalBoolean(final String param, final Request request, final JsonGenerator generator, boolean defaultValue) {
        final Boolean res = decodeBoolean(param, request, generator, true);
        return (res == null) ? defaultValue : res.booleanValue();
    }

    /**
     * parseBoolean yields true only for "true" in any letter case; any other non-empty text
     * becomes false without an error.
     */
    public static Boolean decodeBoolean(final String param, final Request request, final JsonGenerator generator, final boolean isOptional) {
        final String s = request.queryParams(param);
        if (StringUtils.isEmpty(s)) {
            if (!isOptional) {
                generateError(generator, "Missing parameter '" + param + "'");
            }
            return null;
        }
        return Boolean.parseBoolean(s);
    }

    public static LocalDate decodeDate(final String param, final Request request, final JsonGenerator generator) {
        final String s = request.queryParams(param);
        if (StringUtils.isEmpty(s)) {
            generateError(generator, "Missing parameter '" + param + "'");
            return null;
        }
        final LocalDate d;
        try {
            // TimestampParser.DATE_FMT sets the accepted layout; text it cannot parse produces the
            // "must be a date" error.
            d = LocalDate.parse(s, TimestampParser.DATE_FMT);
        } catch (DateTimeParseException nfe) {
            generateError(generator, "Parameter '" + param + "' must be a date.");
            return null;
        }

        return d;
    }

    /**
     * Writes {"status":"success"} and closes the generator, the counterpart of the error writer.
     */
    public static void generateSuccess(final JsonGenerator builder) {
        builder.writeStartObject();
        builder.write("status", "success");
        builder.writeEnd();
        builder.close();
    }

    public static List<String> decodeStringArray(final String param, final Request request, final JsonGenerator generator) {
        return decodeStringArray(param, request, generator, false);
    }

    /**
     * Duplicates collapse and order is lost; an absent or blank parameter gives an empty set, and
     * no error is ever written because mandatory is false.
     */
    public static Set<String> decodeStringArraySet(final String param, final Request request, final JsonGenerator generator) {
        List<String> results = decodeStringArray(param, request, generator, false);
        if (results == null || results.isEmpty()) {
            return Collections.emptySet();
        } else {
            return new HashSet<>(results);
        }
    }

    /**
     * Even after writing the missing-parameter error, this returns the empty list, not null, so
     * callers must test for emptiness.
     */
    public static List<String> decodeStringArray(final String param, final Request request, final JsonGenerator generator, final boolean mandatory) {
        final ArrayList<String> list = new ArrayList<>();
        decodeStringArray(param, request, generator, f -> list.add(f));
        if (list.isEmpty() && mandatory) {
            generateError(generator, "Missing parameter '" + param + "'");
        }
        return list;
    }

    /**
     * The pattern trims whitespace around commas but not at the ends: " a , b,c" gives ["
     * a","b","c"], "a,,b" keeps an empty middle item, and "a,b," drops the trailing empty one.
     */
    public static void decodeStringArray(final String param, final Request request, final JsonGenerator generator, final Consumer<String> handler) {
        final String s = request.queryParams(param);
        if (StringUtils.isNotBlank(s)) {
            Arrays.asList(s.split("\\s*,\\s*")).stream().forEach(handler);
        }
    }

    /**
     * Unlike extractJsonValue, the JSON text comes straight from the query string; text that is
     * not valid JSON makes readValue throw rather than return null.
     */
    public static JsonValue decodeJsonValue(final String param, final Request request) {
        final String json = request.queryParams(param);
        if (StringUtils.isNotBlank(json)) {
            final JsonReader reader = Json.createReader(new StringReader(json));
            if (reader != null) {
                return reader.readValue();
            }
        }
        return null;
    }

    /**
     * A null or empty user is never treated as limited.
     */
    public static boolean isLimitedUser(String user) {
        return StringUtils.isNotEmpty(user) && UserPrivilegeConfiguration.isUserLimited(user);
    }

    /**
     * The user name is whatever was stored under the "user" session attribute.
     */
    private static String currentUser(Request request) {
        return (String) request.session().attribute("user");
    }

    public static String currentIP(Request request) {
        // Depending on container settings, getRemoteHost returns the client's host name or only
        // its IP address.
        return request.raw().getRemoteHost();
    }


    public static void writeColumn(Field field, JsonGenerator builder) {
        builder.writeStartObject();
        builder.write("name", field.name);
        builder.write("type", field.type.name());
        // A column counts as main when it is not calculated (no calcSource) and is not a join key.
        builder.write("isMain", field.calcSource == null && !field.isJoinKey());
        builder.writeEnd();
    }

    public static String currentUserOrOverride(Request request) {
        String user = currentUser(request);
        if (user != null) {
            return user;
        }
        return overrideEmptyUserWhenWebAuthDisable(user);
    }

    /**
     * Substitution happens only when the user is empty and web auth is off; the first admin-role
     * user is used, or "" if none exists, and a null user otherwise becomes "".
     */
    public static String overrideEmptyUserWhenWebAuthDisable(String user) {
        if (StringUtils.isEmpty(user) &&
                !Web.get().authIsOn()) {

            return UserPrivilegeConfiguration.firstUserInAdminRole().orElse("");
        }
        return user == null ? "" : user;
    }

    /**
     * Dummy tables are always hidden; an empty user sees every other table, and a named user sees
     * a table only when checkRights returns null for a SELECT.
     */
    public static boolean doShow(VTable t, String user) {
        if (t.isDummy()) {
            return false;
        }
        if (StringUtils.isEmpty(user)) {
            return true;
        } else {
            return PrivilegeEntryPoint.checkRights(user, SQL.Operation.SELECT, t) == null;
        }
    }
}
