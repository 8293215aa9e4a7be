/*
 * Turns the text of a DROP statement into settings on the SQL object shared with the owning
 * Parser. parseDrop reads the object kind after drop and sends USER to dropUser. For other kinds
 * it reads an optional IF EXISTS and a name, resolves the name through Schemas.getTableFromName,
 * and passes it to dropSchema or dropTable. Both of those read a trailing CASCADE and refuse drops
 * blocked by views, prejoin use, remaining tables or the default schema. With IF EXISTS, a missing
 * schema, or a table whose lookup throws, sets the operation to NONE instead of failing.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.admin.HiveAuthProvider;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;

public class ParseDrop {
    /**
     * Token separators: space, carriage return, newline and tab.
     */
    private final static String SEP = " \r\n\t";

    private final Parser     owner;
    private final SQL        sql;

    public ParseDrop(Parser owner) {
        this.owner = owner;
        this.sql   = owner.getSql();
    }

    public void parseDrop(String s) throws StandardException {
        // DROP is the default; the helpers may later replace it with DROP_USER, DROP_SCHEMA or
        // NONE.
        sql.operation = SQL.Operation.DROP;
        SParse src = new SParse(s);

        src.testNext(SEP, "drop");
        String what = src.next(SEP);

        if (what.equalsIgnoreCase("USER")) {
            dropUser(src);
            return;
        }

        boolean isModel = "model".equalsIgnoreCase(what);
        // SCHEMA and DATABASE are accepted as the same kind.
        boolean isSchema = "schema".equalsIgnoreCase(what) || "database".equalsIgnoreCase(what);

        String next = src.next(SEP);
        boolean ifExist = false;
        // For "drop table if exists s.t", EXISTS must follow IF, next becomes "s.t" and ifExist is
        // true.
        if ("IF".equalsIgnoreCase(next)) {
            src.testNext(SEP, "EXISTS");
            next          = src.next(SEP);
            ifExist       = true;
        }

        String tableAndSchemaName = next.toLowerCase();
        Schemas.SchemaTable tableFromName = Schemas.getTableFromName(tableAndSchemaName, owner.getHiveSessionId());
        String schema = tableFromName.getSchema();
        String name   = tableFromName.getTable();

        // dropSchema receives the table component returned by getTableFromName, not its schema
        // component.
        if (isSchema) {
            dropSchema(name, ifExist , src);
            return;
        }

        dropTable(schema, name, ifExist, src);
    }

    /**
     * The token after USER is the user name; the remaining User constructor arguments are fixed.
     */
    private void dropUser(SParse src) {
        sql.operation = SQL.Operation.DROP_USER;
        String name = src.next(SEP);
        sql.setCreateUser(new HiveAuthProvider.User(name, null, false));
    }

    /**
     * Consumes the rest of the statement; cascade is on only when that whole trimmed remainder
     * equals CASCADE in any case.
     */
    private boolean isCascade(SParse src) {
        return "CASCADE".equalsIgnoreCase(src.nextEnd().trim());
    }

    /**
     * With ifExist, a lookup that throws turns the statement into NONE with a null table; without
     * it, a null table is an error.
     */
    private void dropTable(String schema, String name, boolean ifExist , SParse src) throws StandardException {
        VTable t ;
        if (ifExist) {
            try {
                t = owner.getVTable(schema, name, true);
            } catch (StandardException e) {
                sql.operation = SQL.Operation.NONE;
                t = null;
            }
        } else {
            t = owner.getVTable(schema, name, true);
            if (t == null) {
                throw new StandardException("Table '" + name + "' does not exist");
            }
        }

        boolean cascade = isCascade(src);
        // Both dependency checks are skipped when CASCADE was given or no table was found.
        if (!cascade && t != null && t.getViewCount() > 0) {
            throw new StandardException("You cannot drop a table that have views");
        }

        if (!cascade && t != null && isUsedInPrejoin(t)) {
            throw new StandardException("You cannot drop a table which is used in prejoin indexes.");
        }

        sql.vtable = t;
    }

    /**
     * The schema name is stored even when the schema is missing. The non-empty check runs before
     * the existence and default checks, so a default schema that still holds tables, dropped
     * without CASCADE, reports the tables error.
     */
    private void dropSchema(String name, boolean ifExist , SParse src) throws StandardException {
        boolean cascade = isCascade(src);

        sql.operation = SQL.Operation.DROP_SCHEMA;
        Schema schema = ParserUtils.parseSchema(name);
        sql.setSchema(name);

        if (!cascade && schema != null && !schema.getAllVTables().isEmpty()) {
            throw new StandardException("You cannot drop a schema that have tables");
        }

        if (ifExist) {
            if (schema == null) {
                sql.operation = SQL.Operation.NONE;
            } else if (schema.isDefault()) {
                throw  new StandardException("You cannot delete the default schema");
            }
        } else {
            if (schema == null) {
                throw new StandardException("Schema " + name + " does not exist");
            } else if (schema.isDefault()) {
                throw  new StandardException("You cannot delete the default schema");
            }
        }
    }

    /**
     * Scans every Table of every VTable in Schemas, including vt's own tables, and is true as soon
     * as one reports a join with vt.
     */
    private boolean isUsedInPrejoin(VTable vt) {
        return Schemas.getAllVTables().stream().map(v -> v.getTables()).flatMap(x -> x.stream())
            .anyMatch(t -> t.hasJoin(vt));
    }
}
