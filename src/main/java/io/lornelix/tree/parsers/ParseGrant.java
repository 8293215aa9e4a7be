/*
 * Parses GRANT and REVOKE statements and applies them to tables, schemas, the warehouse, or the
 * roles held by users. parseGrant normalises spacing and splits the privilege list into privilege
 * codes, each with an optional column set. It then resolves the target (warehouse, all tables,
 * schema.*, a schema or one table) and the grantees, and checks the caller's rights.
 * grantPrivileges writes the changes. If the first listed name is not a known privilege, the list
 * is taken as role names and grantRole handles it. The fields privileges, columns, vTables,
 * isGrant, isRole and onWareHouse are filled by parseGrant in that order and read by the later
 * helpers. When the owner is only master parsing, every path stops after validation and changes
 * nothing.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.View;
import io.lornelix.admin.privilege.Privilege;
import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.admin.privilege.PrivilegeNames;
import io.lornelix.server.Cluster;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParseGrant {

    private final String SEPARATOR         = " \r\n\t";

    private final Parser owner;
    private final SQL    sql;

    private List<VTable> vTables;
    /**
     * Maps a privilege code to its column names. An empty set stands for every column of each
     * target table, filled in later by grantPrivileges.
     */
    private Map<Integer, Set<String>> columns;
    /**
     * Privilege codes in statement order; when empty after the loop, the list is treated as roles.
     */
    private final List<Integer> privileges = new ArrayList<>();

    private boolean             isGrant;
    private boolean             isRole;
    private boolean             onWareHouse;

    public ParseGrant(Parser owner) {
        this.owner = owner;
        this.sql   = owner.getSql();
    }

    public void parseGrant(String s) throws StandardException, IOException {
        sql.operation = SQL.Operation.ALTER_DDL;
        // Makes a privilege list with columns a single token: "SELECT (a, b), INSERT" becomes
        // "SELECT(a,b),INSERT".
        s       = normalizeString(s);
        SParse src = new SParse(s);
        String grant = src.next(SEPARATOR);
        isGrant = "grant".equalsIgnoreCase(grant);

        String selectedPrivileges = src.next(SEPARATOR).toLowerCase();
        // Splitting on commas also cuts column lists apart; the loop below joins them again.
        String[] priv_role = selectedPrivileges.replaceAll(" |\r|\n|\t","").split(",");
        columns = new HashMap<>(priv_role.length);

        for (int i =0;i<priv_role.length;i++) {
            String priv = priv_role[i];
            int paren = priv.indexOf("(");
            String pName = paren > 0 ? priv.substring(0,paren) : priv;
            PrivilegeNames p = PrivilegeNames.getByName(pName);
            // An unknown first name breaks out so the list becomes roles ("admin,select"), while
            // an unknown later name throws ("select,admin").
            if (p != null) {
                privileges.add(p.getValue());
            } else if (!privileges.isEmpty()) {
                throw new StandardException("Unknown privilege " + pName);
            }
            if (privileges.isEmpty()) break;

            // For "select(a,b)" the split gives "select(a" and "b)". Pieces are appended until one
            // contains ")" and i skips past them, giving "select(a,b)".
            if (priv.contains("(")) {
                if (!priv.contains(")")) {
                    for (int j  =i;j + 1 < priv_role.length;j++) {
                        priv += ',' + priv_role[j+1];
                        i++;
                        if (priv_role[j+1].contains(")")) break;
                    }
                    if (!priv.contains(")")) {
                        throw new StandardException("Expected ) in privilege list " + priv);
                    }
                }
                String[] allColumns = priv.substring(priv.indexOf('(') + 1, priv.indexOf(')')).split(",");
                Set<String> columnsForPriv = new HashSet<>();
                for (String column :allColumns) {
                    columnsForPriv.add(column.trim());
                }
                // The column set belongs to the privilege just added; naming the same privilege
                // twice overwrites its set.
                columns.put(privileges.get(privileges.size()-1), columnsForPriv);
            } else {
                columns.put(privileges.get(privileges.size()-1), new HashSet<>());
            }
        }

        if (!privileges.isEmpty()) {
            String next = src.next(SEPARATOR);
            boolean isAllTable = false;
            String table = null;
            boolean onKeyword = true;

            // Without ON, the privileges target the warehouse, and the token already read must
            // itself be TO or FROM, checked below.
            if (!next.equalsIgnoreCase("ON")) {
                onWareHouse = true;
                onKeyword = false;
            } else {
                table = src.next(SEPARATOR);
                onWareHouse = table.equalsIgnoreCase("WAREHOUSE");
                isAllTable = table.equals("*") || table.equals("*.*");
            }
            Schema schemaOnly = null, grantOnSchema= null;

            if (!onWareHouse && !isAllTable) {
                // Any target ending in * is taken as a whole schema, named by the text before the
                // first dot, for example "sales.*" gives sales.
                if (table.endsWith("*")) {
                    String schemaName = table.split("\\.")[0];
                    schemaOnly = ParserUtils.parseSchema(schemaName);
                    if (schemaOnly == null) {
                        throw new StandardException("Schema "+ schemaName + " doesn't exist");
                    }
                } else {
                    // A plain name is tried as a schema first; only when no schema matches is it
                    // resolved as a table in the session's schema.
                    grantOnSchema = Schemas.get(table.toLowerCase());
                    if (grantOnSchema == null) {
                        sql.setVTable(Schemas.getVTable(Schemas.getTableFromName(table.toLowerCase(), owner.getHiveSessionId())));
                        if (sql.getVTable() == null) {
                            throw new StandardException("Unknown table "+table);
                        }
                    }
                }
            }
            // With ON, TO or FROM is still to come; without ON, it was already consumed into next.
            if (onKeyword) {
                src.testNext(SEPARATOR, isGrant ? "TO" : "FROM");
            } else {
                String expected = isGrant ? "TO" : "FROM";
                if (!next.equalsIgnoreCase(expected)) {
                    throw new StandardException("Expected keyword " + expected + " instead of " +next);
                }
            }
            String user_role = src.next(SEPARATOR);
            isRole = "role".equalsIgnoreCase(user_role);
            if (!isRole && !"user".equalsIgnoreCase(user_role)) {
                throw new StandardException("USER or ROLE is expected");
            }
            String[] users = parseUsers(src);
            // vTables is only set here, so checkTables must come after selectTables.
            selectTables(schemaOnly, grantOnSchema, isAllTable);

            checkTables();

            // Table targets must name existing columns, schema targets need ALTER_DDL on the
            // schema, and warehouse targets need an admin user.
            if (!onWareHouse) {
                if (grantOnSchema == null) {
                    checkGrantColumnExists(vTables, privileges, columns);

                } else {
                    Privilege.NoPrivilegeOn noPrivilegeOn = PrivilegeEntryPoint.checkRights(owner.getUsers(),
                        SQL.Operation.ALTER_DDL, grantOnSchema, null);
                    if (noPrivilegeOn != null) {
                        throw new StandardException("User " + noPrivilegeOn.getUser() + " is not allowed to execute " +
                            sql.operation.name() + " on schema " + grantOnSchema);
                    }
                }
            } else if (!PrivilegeEntryPoint.isAdmin(sql.getUser())) {
                throw new StandardException("User " + sql.getUser() + " is not allowed to execute "
                    + sql.operation.name() + " on warehouse.");
            }
            // A master-parsing pass stops here, after all checks, without changing any privileges.
            if (owner.isMasterParsing()) return;
            grantPrivileges(users, grantOnSchema);


        } else {
            grantRole(src, priv_role);
        }
    }

    /**
     * Reads one token, lowercases it, drops whitespace, splits on commas and strips quotes:
     * "'Ann',\"bob\"" gives ann and bob.
     */
    private String[] parseUsers(SParse src) {
        String userList = src.next(SEPARATOR).toLowerCase();
        String[] users = userList.replaceAll(" |\r|\n|\t","").split(",");
        for (int i = 0; i < users.length;i++) {
            users[i] = users[i].replaceAll("'|\"","");
        }
        return users;
    }

    /**
     * The single-table case uses sql.vtable, and the all-tables case records the schema as
     * "default".
     */
    private void selectTables(Schema schemaOnly, Schema grantOnSchema,  boolean isAllTable) {
        if (onWareHouse) {
            vTables = Collections.emptyList();
        } else if (schemaOnly != null) {
            vTables = new ArrayList<>(schemaOnly.getAllVTables());
            sql.setSchema(schemaOnly.getName());
        } else if (grantOnSchema != null) {
            vTables = Collections.emptyList();
            sql.setSchema(grantOnSchema.getName());
        } else if (isAllTable) {
            vTables = Schemas.getVTables();
            sql.setSchema("default");
        } else {
            vTables = Arrays.asList(sql.vtable);
        }
    }

    /**
     * Views are skipped. Every other table needs ALTER_DDL for the calling users on all of its
     * fields, and must be on its latest version.
     */
    private void checkTables() throws StandardException {
        for (VTable vTable: vTables) {
            if (vTable instanceof View) continue;

            Privilege.NoPrivilegeOn noRights = PrivilegeEntryPoint.checkRights(owner.getUsers(), SQL.Operation.ALTER_DDL, vTable.getSchema(), vTable,
                vTable.hfields.keySet());
            if (noRights != null) {
                throw new StandardException("User "+ noRights.getUser() + " is not allowed to execute "
                    + sql.operation.name() + " on " + vTable.getName());
            }
            if (!vTable.isOnLatestVersion()) {
                throw new StandardException("VTable " + vTable.getFullName() + " is not on latest version. Please first do a empty COMMIT.");
            }
        }
    }

    /**
     * Role grantees are stored with a role_ prefix, so analyst becomes role_analyst. For each
     * grantee, warehouse changes are saved through the cluster, schema changes through the schema,
     * and table changes through one saveMetadata call per table after all of its privileges.
     */
    private void grantPrivileges(String[] users, Schema grantOnSchema) throws IOException, StandardException {
        for (String user :users) {
            if (isRole) {
                user = "role_" + user;
            }

            if (onWareHouse) {
                Cluster cluster = Cluster.getInstance();
                for (Integer privilege :privileges) {
                    if (isGrant) {
                        cluster.getHost().getPrivileges().grant(privilege, user);
                    } else {
                        cluster.getHost().getPrivileges().revoke(privilege, user);
                    }
                }
                cluster.save();
            }

            if (grantOnSchema != null) {
                for (Integer privilege : privileges) {
                    if (isGrant) {
                        grantOnSchema.getPrivileges().grant(privilege, user);
                    } else {
                        // validateRevokeOwner throws unless this user holds OWNER and at least one
                        // other holder would remain.
                        if (privilege == PrivilegeEntryPoint.OWNER) validateRevokeOwner(grantOnSchema, user);
                        grantOnSchema.getPrivileges().revoke(privilege, user);
                    }
                }
                grantOnSchema.save();
            }

            for (VTable t : vTables) {
                for (Integer privilege :privileges) {
                    // work on a copy so the requested columns stay intact for the next user and table
                    Set<String> columnsByPrivileges = new HashSet<>(columns.get(privilege));
                    // An empty requested set applies the privilege to every field of this table.
                    if (columnsByPrivileges.isEmpty()) {
                        columnsByPrivileges.addAll(t.getHFields());
                    }

                    if (isGrant) {
                        t.grant(user, privilege, columnsByPrivileges);
                    } else {
                        if (privilege == PrivilegeEntryPoint.OWNER) validateRevokeOwner(t, user);
                        t.revoke(user, privilege, columnsByPrivileges);
                    }
                }
                t.saveMetadata(false);
            }
        }
    }

    /**
     * The list holds lowercased, whitespace-free role names. isAdmin returns the name of a
     * non-admin caller, or null when all are admins. The statement must continue with TO or FROM,
     * then USER, then the user list.
     */
    private void grantRole(SParse src, String[] roles) throws StandardException, IOException {
        String notAdmin;
        if ((notAdmin = PrivilegeEntryPoint.isAdmin(owner.getUsers())) != null) {
            throw new StandardException("User " + notAdmin+" is not in admin role");
        }

        src.testNext(SEPARATOR,isGrant ? "to" : "from");
        src.testNext(SEPARATOR, "user");
        String[] users = parseUsers(src);
        if (owner.isMasterParsing()) return;
        for (String user: users) {
            if (isGrant) {
                PrivilegeEntryPoint.grantUserRole(user, roles);
            } else {
                PrivilegeEntryPoint.revokeUserRole(user, roles);
            }
        }
    }

    /**
     * Collapses runs of spaces and removes spaces around commas and parentheses: "a ,  b ( c )"
     * becomes "a,b(c)".
     */
    private static String normalizeString(String source) {
        return source.replaceAll(" +", " ")
            .replaceAll(", +", ",")
            .replaceAll(" +,", ",")
            .replaceAll("\\( +", "(")
            .replaceAll(" +\\(", "(")
            .replaceAll(" +\\)", ")");
    }

    /**
     * A privilege with an empty column set passes trivially, since it means all columns.
     */
    private void checkGrantColumnExists(List<VTable> tables, List<Integer> privileges,
                                        Map<Integer, Set<String>> columns) throws StandardException {
        for (VTable t : tables) {
            for (Integer privilege: privileges) {
                Set<String> columnsByPrivileges = columns.get(privilege);

                for (String column : columnsByPrivileges) {
                    if (!t.hfields.containsKey(column)) {
                        throw new StandardException("Field "+ column + " doesn't exist in table " + t);
                    }
                }
            }
        }
    }

    private void validateRevokeOwner(VTable table, String user) throws StandardException {
        boolean fewOwners = containsFewOwners(table.userPrivileges.values());
        // The revoking user must hold OWNER, and more than one holder must exist before the revoke,
        // so at least one remains afterwards.
        if (!table.userPrivileges.containsKey(user) || !table.userPrivileges.get(user).can(PrivilegeEntryPoint.OWNER)) {
            throw new StandardException("Only owners can revoke OWNER rights from a table.");
        } else if (!fewOwners) {
            throw new StandardException("Can't revoke the last owner: there must always remain at least one owner.");
        }
    }

    /**
     * Unlike the table variant, the default schema may lose its last owner; every other schema
     * must keep at least one.
     */
    private void validateRevokeOwner(Schema schema, String user) throws StandardException {
        Map<String, Privilege> privileges = schema.getPrivileges().getUserPrivileges();
        boolean fewOwners = containsFewOwners(privileges.values());
        if (!privileges.containsKey(user) || !privileges.get(user).can(PrivilegeEntryPoint.OWNER)) {
            throw new StandardException("Only owners can revoke OWNER rights from a schema.");
        } else if (!fewOwners && !schema.isDefault()) {
            throw new StandardException("Can't revoke the last owner: there must always remain at least one owner.");
        }
    }

    private boolean containsFewOwners(Collection<Privilege> privileges) {
        // "Few" means more than one holder of OWNER.
        return privileges.stream().filter(privilege -> privilege.can(PrivilegeEntryPoint.OWNER)).count() > 1;
    }
}
