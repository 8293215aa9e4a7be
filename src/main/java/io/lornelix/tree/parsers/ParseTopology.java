/*
 * Parses APPLY TOPOLOGY [IN schema]. The session users must pass the admin check before any text
 * is read; then TOPOLOGY is required, an optional schema is recorded, and the results list schema,
 * table and status.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;

public class ParseTopology {

    public static final String APPLY_KEYWORD = "apply";
    private static final String TOPOLOGY_KEYWORD = "topology"; // case insensitive
    private static final String IN_KEYWORD = "IN";
    private final SQL sql;
    /**
     * User names taken from the owner at construction and checked on every parse.
     */
    private final String[] users;

    public ParseTopology(Parser owner) {
        this.sql = owner.getSql();
        this.users = owner.getUsers();
    }

    public void parse(String s) throws StandardException {
        sql.operation = SQL.Operation.APPLY_TOPOLOGY;
        checkPrivileges();
        SParse tmp = new SParse(s);
        // Skips the first word, APPLY, without checking it.
        tmp.next(" \r\n\t");
        String topology = tmp.next(" \r\n\t");
        if (!TOPOLOGY_KEYWORD.equalsIgnoreCase(topology))
            throw new StandardException("APPLY TOPOLOGY [ IN schema ] expected");
        String next = tmp.next(" \r\n\t");
        // A word after TOPOLOGY that is not IN is ignored, and the schema is left unchanged.
        if (IN_KEYWORD.equalsIgnoreCase(next)) {
            String schema = tmp.next(" \r\n\t");
            sql.setSchema(schema);
        }

        sql.setResultSchema(new String[][]{
                {"schema", "STRING"},
                {"table", "STRING"},
                {"status", "STRING"},
        });
    }

    private void checkPrivileges() throws StandardException {
        String refusedUser = null;
        // isAdmin returns the name of a user who fails the check, or null when all pass; a
        // returned name is reported in the error.
        if ((refusedUser = PrivilegeEntryPoint.isAdmin(users)) != null) {
            throw new StandardException("User " + refusedUser + " is not in admin role");
        }
    }
}
