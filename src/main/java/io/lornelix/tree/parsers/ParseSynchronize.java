/*
 * Parses SYNCHRONIZE table [ALL | PARTITION (key=value, ...)] into the shared SQL object. It
 * resolves and links the table, requires a JDBC URI on it, then records either the all flag or
 * each key=value pair as a data partition in the synchro settings. Several parenthesised groups
 * may follow one PARTITION keyword.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.file.PartFile;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;

import java.io.IOException;

/**
 * Parse Synchronize SQL queries
 */

public class ParseSynchronize {
    private static final String[][] RESULT_SCHEMA = {
            {  "path",    "STRING"},
            {  "inserts", "BIGINT"},
            {  "errors",  "BIGINT"},
            {  "message", "STRING"},
    };

    private static final String KEY_PARTITION = "partition";
    private static final String KEY_PARTITIONS = "partitions";
    private static final String KEY_ALL = "all";
    private static final String SEP = " \r\n\t";

    private final Parser owner;
    private final SQL sql;

    public ParseSynchronize(Parser owner) {
        this.owner = owner;
        this.sql = owner.getSql();
    }

    /*
        SYNCHRONIZE table [ ALL | PARTITION (key=value, ...) ]
     */
    public void parseSynchronize(String s) throws StandardException, IOException {
        sql.operation = SQL.Operation.SYNCHRONIZE;
        final SParse src = new SParse(s);
        src.testNext(SEP, "synchronize");
        sql.vtable = owner.parseTableName(src.next(SEP));
        // The link is loaded before the JDBC URI is read below.
        sql.vtable.loadLink();
        // Result columns are set only for tables that are not external.
        if (!sql.getVTable().isExternal()) {
            sql.setResultSchema(RESULT_SCHEMA);
        }
        if (sql.vtable.getJdbcUri() == null) {
            throw new StandardException("No JDBC URI found in table " + sql.vtable.getName());
        }

        // Adding "(" to the delimiters lets "PARTITION(year=1)" split without a space.
        String partition = src.next(SEP + "(");
        if (partition == null) {
            return;
        }
        if (partition.equalsIgnoreCase(KEY_ALL)) {
            sql.getSynchro().setAll(true);
            return;
        } else if (!partition.equalsIgnoreCase(KEY_PARTITION) && !partition.equalsIgnoreCase("partitions")){
            throw new StandardException("Unexpected keyword " + partition + " found after synchronize. It should be 'PARTITION'.");
        }

        // Repeats for as long as another "(" group follows.
        do {
            // Reads up to the closing parenthesis and splits on commas, keeping empty pieces:
            // "a=1,b=2" gives two pairs, while a trailing comma leaves an empty piece that fails
            // the = check.
            partition = src.next(")");
            // get key values assuming ( or , is the separator
            // we don't use token but split directly name = value
            String[] tab = partition.split(",", -1);
            partition = "";
            for (int n = 0; n < tab.length; n++) {
                if (n > 0)
                    partition += "/";
                String part = tab[n];
                int ieq = part.indexOf('=');
                if (ieq == -1) {
                    throw new StandardException("= is expected in partitions");
                }
                sql.getSynchro().addDataPartition(new PartFile.KeyValue(part));
            }
        } while (src.next("(") != null);
    }
}
