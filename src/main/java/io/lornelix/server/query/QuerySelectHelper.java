/*
 * Serialises select result lines into a QuerySelectOutput. printAll evaluates each select
 * expression once against the current line and writes the same values nb times. printMerge writes
 * the group-key dimensions decoded from the stored row bytes, followed by the saved aggregate
 * Results. Every line starts with the byte 1, followed by the columns in select order.
 */
package io.lornelix.server.query;

import io.lornelix.collection.Str;
import io.lornelix.file.IO;
import io.lornelix.tree.Line;
import io.lornelix.tree.Results;
import io.lornelix.tree.ResultsMultiple;
import io.lornelix.tree.ResultsSingle;
import io.lornelix.tree.SQL;
import io.lornelix.tree.ValStr;
import io.lornelix.util.SafeCast;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class QuerySelectHelper {

    private static final Logger LOGGER = LogManager.getLogger(QuerySelectHelper.class);

    private QuerySelectHelper() {
        //Utility class
    }

    /**
     * The values are evaluated once and shared by all nb copies; when nb is zero, nothing is
     * written.
     */
    static void printAll(QuerySelectOutput output, SQL sql, final Line line, int nb) throws IOException {
        Object[] data = readData(sql, line);
        for (int i = 0; i < nb; i++) {
            output.writeLine(dataOutputStream -> printSelect(dataOutputStream, sql, data));
        }
    }

    /**
     * A failed evaluation is logged and falls back to Long.MIN_VALUE, NaN or ValStr.NULL. Columns
     * of any other type stay null.
     */
    private static Object[] readData(SQL sql, Line line) {
        Object[] data = new Object[sql.getSelectLength()];

        for (int n = 0; n < sql.getSelectLength(); n++) {
            switch (sql.getSelectType(n)) {

                case LONG: {
                    long lval = Long.MIN_VALUE;
                    try {
                        lval = sql.getSelect(n).evalLong(line);
                    } catch (Exception e) {
                        LOGGER.error("Value evaluation error.", e);
                    }
                    data[n] = lval;
                    break;
                }
                case DOUBLE: {
                    double dval = Double.NaN;
                    try {
                        dval = sql.getSelect(n).evalDouble(line);
                    } catch (Exception e) {
                        LOGGER.error("Value evaluation error.", e);
                    }
                    data[n] = dval;
                    break;
                }
                case STRING: {
                    Str val = ValStr.NULL;
                    try {
                        val = sql.getSelect(n).evalStr(line);
                    } catch (Exception e) {
                        LOGGER.error("Value evaluation error.", e);
                    }
                    data[n] = val;
                }
                default: break;
            }
        }

        return data;
    }

    /**
     * LONG and DOUBLE columns are written as 8-byte values and STRING columns through IO.save. A
     * missing or mistyped value is written as 0 or as an empty string.
     */
    private static void printSelect(DataOutputStream dataOutputStream, SQL sql, Object[] object) throws IOException {
        dataOutputStream.write(1);

        for (int n = 0; n < sql.getSelectLength(); ++n) {

            switch (sql.getSelectType(n)) {

                case LONG: {
                    // SafeCast yields null when the slot does not hold a Long, and that is written
                    // as 0.
                    Long l = SafeCast.as(Long.class, object[n]);
                    dataOutputStream.writeLong(l != null ? l : 0L);
                }
                break;
                case DOUBLE: {
                    Double l = SafeCast.as(Double.class, object[n]);
                    dataOutputStream.writeDouble(l != null ? l : 0);
                }
                break;
                case STRING: {
                    String s = object[n] != null ? object[n].toString() : "";
                    IO.save(dataOutputStream, s);
                }
                break;
                default:
                    break;
            }
        }
    }

    static void printMerge(QuerySelectOutput output, SQL sql, final Line line, final byte[] row, Results results) throws IOException {
        output.writeLine(dataOutputStream -> printMerge(dataOutputStream, sql, line, row, results));
    }

    /**
     * Only columns marked as dimensions print from the key bytes. pdim advances by what printDim
     * returns, so each dimension starts where the previous one ended.
     */
    private static void printMerge(DataOutputStream dataOutputStream, SQL sql, final Line line, final byte[] row, Results results) throws IOException {
        dataOutputStream.write(1);

        int pdim = 0;
        for (int n = 0; n < sql.getSelectLength(); ++n) {
            if (sql.getSelectDim(n)) {
                pdim += sql.getSelect(n).printDim(line, row, pdim, dataOutputStream, sql.getSelectType(n));
            }
        }

        // Null results are replaced by empty ones of the same shape, matching the result count
        // when there are multiple results, so the line still ends with a result block.
        if (results == null) {
            LOGGER.warn("No Results to write on printMerge, sending empty one");
            //to avoid NPE on union, we send empty results
            if (sql.results.isMultiple()) {
                ResultsMultiple.createEmpty(sql.results.size()).save(dataOutputStream);
            } else {
                ResultsSingle.EMPTY.save(dataOutputStream);
            }
        } else {
            results.save(dataOutputStream);
        }

    }
}
