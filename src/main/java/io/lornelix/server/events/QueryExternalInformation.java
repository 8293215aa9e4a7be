/*
 * Holds the measurements of one query against a named table: dialect, total and execution
 * durations, rows fetched and an error text. The data moves between three forms. save(PrintWriter)
 * writes text columns that the static load reads back. save(ClientChannel) and
 * load(DataInputStream) are a binary pair whose field order matches one to one. Because the text
 * reader tolerates rows that end early or skip numeric fields, it returns the index where the next
 * reader should continue.
 */
package io.lornelix.server.events;

import io.lornelix.file.IO;
import io.lornelix.server.ClientChannel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;

public class QueryExternalInformation implements Serializable {

    private String jdbcTableName;
    private String dialect;
    private long duration;
    private long nbRowsFetched;
    private long queryExecutionDuration;


    private String error;

    public QueryExternalInformation() {
    }

    public QueryExternalInformation(String jdbcTableName) {
        this.jdbcTableName = jdbcTableName;
    }

    public QueryExternalInformation(String jdbcTableName, String dialect, long duration, long nbRowsFetched, long queryExecutionDuration, String error) {
        this.jdbcTableName = jdbcTableName;
        this.dialect = dialect;
        this.duration = duration;
        this.nbRowsFetched = nbRowsFetched;
        this.queryExecutionDuration = queryExecutionDuration;
        this.error = error;
    }


    public String getJdbcTableName() {
        return jdbcTableName;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getNbRowsFetched() {
        return nbRowsFetched;
    }

    public void setNbRowsFetched(long nbRowsFetched) {
        this.nbRowsFetched = nbRowsFetched;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getDialect() {
        return dialect;
    }

    public void setDialect(String dialect) {
        this.dialect = dialect;
    }

    public long getQueryExecutionDuration() {
        return queryExecutionDuration;
    }

    public void setQueryExecutionDuration(long queryExecutionDuration) {
        this.queryExecutionDuration = queryExecutionDuration;
    }

    /**
     * Reads from col[start] onward and returns the index just past the last column consumed. The
     * first three columns are required. The two counters are optional: if a counter is missing or
     * not a number, start is stepped back so the same column is tried as the next field. For
     * example, col = {"t","pg","12","boom"} from 0 sets duration 12, then fails on both counters,
     * so error = "boom" and the method returns 4.
     */
    static int load(String[] col, int start, QueryExternalInformation info) {
        info.jdbcTableName = col[start++];
        info.dialect = col[start++];
        info.duration = Long.parseLong(col[start++]);
        if (start < col.length) {
            try {
                info.nbRowsFetched = Long.parseLong(col[start++]);
            } catch (NumberFormatException e) {
                start--;
            }
        }
        if (start < col.length) {
            try {
                info.queryExecutionDuration = Long.parseLong(col[start++]);
            } catch (NumberFormatException e) {
                start--;
            }
        }
        if (start < col.length) {
            info.error = col[start++];
            // An empty error column becomes null again, matching save, which writes "" for a null
            // error.
            if (info.error.isEmpty()) info.error = null;
        }
        return start;
    }

    void save(PrintWriter out) throws IOException {
        IO.save(out, jdbcTableName);
        // A null dialect is written as "", and load does not turn it back into null.
        IO.save(out, dialect != null ? dialect : "");
        IO.save(out, duration);
        IO.save(out, nbRowsFetched);
        IO.save(out, queryExecutionDuration);
        // Only the text form passes the error through IO.noTab; the binary form writes it as is.
        IO.save(out, error != null ? IO.noTab(error) : "");
    }

    /**
     * Binary counterpart of load(DataInputStream): the two strings, then three raw longs, then the
     * error, in exactly this order.
     */
    public void save(ClientChannel out) throws IOException {
        IO.save(out, jdbcTableName);
        IO.save(out, dialect != null ? dialect : "");
        out.writeLong(duration);
        out.writeLong(nbRowsFetched);
        out.writeLong(queryExecutionDuration);
        IO.save(out, error != null ? error : "");
    }

    /**
     * Reads fields in the order save(ClientChannel) writes them and returns this, so it can be
     * chained after construction.
     */
    public QueryExternalInformation load(DataInputStream in) throws IOException {
        this.jdbcTableName = IO.loadString(in);
        this.dialect = IO.loadString(in);
        this.duration = in.readLong();
        this.nbRowsFetched = in.readLong();
        this.queryExecutionDuration = in.readLong();
        this.error = IO.loadString(in);
        return this;
    }
}
