/*
 * Turns a "CHECK TABLES" statement into a TABLE_INTEGRITY_CHECK operation with a six-column result
 * schema, then refuses the statement unless the users taken from the owner Parser pass the admin
 * check.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;

public class ParseIntegrityCheck {

    private final SQL sql;
    private final String[] users;

    public ParseIntegrityCheck(Parser owner) {
        sql = owner.getSql();
        users = owner.getUsers();
    }

    public void parse(String statement) throws StandardException {
        sql.operation = SQL.Operation.TABLE_INTEGRITY_CHECK;
        final String[][] schema = { { "schema", "STRING" }, { "table", "STRING" }, { "index", "STRING" },
                { "error", "STRING" }, { "threshold", "BIGINT" }, { "trigger", "BIGINT" } };
        sql.setResultSchema(schema);
        SParse p = new SParse(statement);
        p.testNext(" \r\n\t", "CHECK");
        p.testNext(" \r\n\t", "TABLES");
        checkPrivileges();
    }

    private void checkPrivileges() throws StandardException {
        String refusedUser = null;
        // In this code a non-null result from isAdmin names the refused user, and null lets the
        // statement through.
        if ((refusedUser = PrivilegeEntryPoint.isAdmin(users)) != null) {
            throw new StandardException("User " + refusedUser + " is not in admin role");
        }
    }

}
