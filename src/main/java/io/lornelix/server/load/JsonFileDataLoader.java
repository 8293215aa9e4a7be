/*
 * Loads rows from a JSON source opened through IO.getInputStreamCompressed by streaming it through
 * a javax.json parser, with one insert per object. extractJSONRow flattens each object into a map.
 * Each table field after the line-pattern prefix then looks up its value by the field's comment,
 * or by its name when it has no comment, and dotted paths walk into nested maps. The filled array
 * goes through buildLine and then sendInsertRow, with one LineInsertContext shared by the whole
 * file. The first skip objects are dropped without being turned into maps.
 */
package io.lornelix.server.load;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.collection.Constants;
import io.lornelix.file.IO;
import io.lornelix.server.Client;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonNumber;
import javax.json.JsonValue;
import javax.json.stream.JsonParser;

class JsonFileDataLoader extends AbstractFileDataLoader {

    JsonFileDataLoader(
            LoadContext context,
            int masterNodeId,
            VTable vTable,
            int uniqueId,
            long limit,
            String user,
            String tableName) {
        super(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
    }

    @Override
    protected boolean processExecuteLoad() throws IOException {
        boolean isInterruped = false;
        String path = context.getPath();
        Map<String, Object> mapJson;

        // Each skipped row uses up one object from the stream, so skip counts objects, not text
        // lines.
        long skip = context.getParams().getSkip();

        LinePattern linePattern = buildLinePattern();

        Object[] line;
        try (InputStream in = IO.getInputStreamCompressed(path)) {
            try (JsonParser parser = Json.createParser(new BufferedInputStream(in))) {

                // One buffer serves every row; each of its slots is overwritten for each new row.
                Object[] tline = new Object[linePattern.expectedReadLength()];
                Client.LineInsertContext ctx = new Client.LineInsertContext(context.getParams().isNoCheck(), this::doError);

                while (parser.hasNext()) {
                    try {
                        if (skip > 0) {
                            skipJsonRow(parser);
                            skip--;
                            continue;
                        }

                        mapJson = extractJSONRow(parser);
                        // An empty map stops the loop and reports the load as interrupted. The
                        // parser yields one at the closing bracket of a top-level array, for an
                        // object with no keys, or when events run out.
                        if (mapJson.isEmpty()) {
                            isInterruped = true;
                            break;
                        }

                        if (cannotSendInsert()) {
                            isInterruped = true;
                            break;
                        }

                        for (int i = 0; i < linePattern.expectedReadLength(); i++) {
                            Field fi = vTable.getFields()[i + linePattern.prefixLength()];
                            // For example, a field whose comment is "address.city" reads
                            // map["address"]["city"]; without a comment the field name is used the
                            // same way.
                            tline[i] = getJsonObject(mapJson, (fi.getComment() != null ? fi.getComment() : fi.getName()));
                        }

                        line = buildLine(linePattern, tline);
                        sendInsertRow(line, ctx);
                    } catch (IOException ioe) {
                        // back to caller (file load)
                        isInterruped = true;
                        // An IOException ends the whole file as interrupted after it is reported.
                        doError(ioe);
                        break;
                    } catch (Throwable e) {
                        doError(e);
                    }
                }
            }
        }

        return isInterruped;
    }

    /**
     * Throws away events up to the next START_OBJECT, such as an opening array bracket, then skips
     * that whole object.
     */
    private static void skipJsonRow(JsonParser parser) {
        while (parser.hasNext()) {
            JsonParser.Event event = parser.next();
            if (JsonParser.Event.START_OBJECT == event) {
                parser.skipObject();
                break;
            }
        }
    }

    /**
     * Collects key/value pairs until the first END_OBJECT or END_ARRAY at this level, which returns
     * the map built so far. Nested object values become nested maps and nested array values are
     * kept as their JSON text. A value seen before any key is stored under a null key.
     */
    private static Map<String, Object> extractJSONRow(JsonParser parser) {
        JsonParser.Event event;
        String keyName = null;
        Map<String, Object> mapLine = new HashMap<>();

        while (parser.hasNext()) {
            event = parser.next();

            switch (event) {
                case START_OBJECT:
                    // A keyed nested object becomes a nested map, and the recursion consumes it
                    // through its END_OBJECT. An object with no key before it is entered flat, so
                    // its keys land in this same map.
                    if (keyName != null) {
                        mapLine.put(keyName, extractJSONRow(parser));
                    }
                    break;
                case START_ARRAY:
                    if (keyName != null) {
                        // getArray consumes the whole array, so its elements never reach this
                        // loop; only its JSON text is kept.
                        mapLine.put(keyName, parser.getArray().toString());
                    }
                    break;
                case VALUE_NUMBER:
                    mapLine.put(keyName, extractNumberValue(parser));
                    break;
                case VALUE_STRING:
                    mapLine.put(keyName, parser.getString());
                    break;
                case VALUE_TRUE:
                    mapLine.put(keyName, Boolean.TRUE);
                    break;
                case VALUE_FALSE:
                    mapLine.put(keyName, Boolean.FALSE);
                    break;
                case VALUE_NULL:
                    mapLine.put(keyName, Constants.NULL_VALUE);
                    break;
                case KEY_NAME:
                    keyName = parser.getString();
                    break;
                default:
                    // END_OBJECT or END_ARRAY closes this level and returns what has been
                    // collected.
                    return mapLine;
            }
        }

        return mapLine;
    }

    private static Object extractNumberValue(JsonParser parser) {
        JsonValue jsonValue = parser.getValue();
        if (jsonValue instanceof JsonNumber) {
            JsonNumber jsonNumber = (JsonNumber) jsonValue;
            // Integral numbers become Long and the rest become Double; for example, 42 gives 42L,
            // while 42.0 has a nonzero scale and gives the Double 42.0.
            if (jsonNumber.isIntegral()) {
                return jsonNumber.longValue();
            } else {
                return jsonNumber.doubleValue();
            }
        }
        // Reached only when the value is not a JsonNumber; its text is returned as a String.
        return parser.getString();
    }

    private static Object getJsonObject(Map<String, Object> hdata, String name) {
        // Every segment except the last must resolve to a nested map; a missing one returns null
        // for the field.
        String[] recs = name.split("\\.");
        for (int n = 0; n < recs.length - 1; n++) {
            hdata = (Map<String, Object>) getJsonValue(hdata, recs[n]);
            if (hdata == null) {
                return null;
            }
        }
        return getJsonValue(hdata, recs[recs.length - 1]);
    }

    private static Object getJsonValue(Map<String, Object> hdata, String name) {
        Object obj;
        if ((obj = hdata.get(name)) != null) {
            return obj;
        }
        int i;
        // When the exact key is absent, the first underscore and the letter after it become that
        // letter in upper case: order_id is retried as orderId, and a_b_c as aB_c. A trailing
        // underscore, as in ab_, leaves the name unchanged.
        if ((i = name.indexOf('_')) != -1 && i + 2 <= name.length()) {
            name = name.substring(0, i) + Character.toUpperCase(name.charAt(i + 1)) + name.substring(i + 2);
        }

        return hdata.get(name);
    }

    @Override
    Object extractValueFromNativeType(Field field, Object value) {
        return value;
    }
}
