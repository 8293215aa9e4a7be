/*
 * Parses UNLOAD TABLE name or UNLOAD SCHEMA name into the shared SQL object: a table sets vtable,
 * while a schema must exist, replaces the current schema and leaves vtable null.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;

/**
 * Parser for UNLOAD SQL queries
 */
public class ParseUnload {
    private static final String SEP = " \r\n\t";

    private final Parser owner;
    private final SQL sql;

    public ParseUnload(Parser owner) {
        this.owner = owner;
        this.sql = owner.getSql();
    }

    public void parseUnload(String source) throws StandardException {
        // The current schema is the default and stays in place for the TABLE form.
        sql.setSchema(owner.getCurrentSchema().getName());
        sql.operation = SQL.Operation.UNLOAD;

        SParse src = new SParse(source);
        // The first word is skipped without checking it.
        src.next(SEP); // unload keyword
        String tableKeyword = src.next(SEP); // table or schema keyword

        boolean unloadTable = "table".equalsIgnoreCase(tableKeyword);
        boolean unloadSchema = "schema".equalsIgnoreCase(tableKeyword);

        if(!unloadTable && !unloadSchema) {
            throw new StandardException("Keyword 'TABLE' or 'SCHEMA' is expected after 'UNLOAD'");
        }

        String fullTableOrSchema = src.next(SEP);
        if(unloadTable) {
            sql.vtable = owner.parseTableName(fullTableOrSchema);
        } else {
            // Schema names are looked up lower-cased, so UNLOAD SCHEMA Sales finds the schema
            // sales.
            Schema schema = Schemas.get(fullTableOrSchema.toLowerCase());
            if (schema == null) {
                throw new StandardException("Schema '" + fullTableOrSchema + "' doesn't exist.");
            }

            sql.setSchema(schema.getName());
            sql.vtable = null;
        }
    }
}
