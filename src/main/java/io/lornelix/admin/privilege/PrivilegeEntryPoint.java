package io.lornelix.admin.privilege;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.View;
import io.lornelix.admin.privilege.api.PrivilegeAPI;
import io.lornelix.admin.privilege.impl.DefaultPrivilegeDriver;
import io.lornelix.admin.privilege.impl.DenyPrivilegeDriver;
import io.lornelix.conf.ConfSecurityOptions;
import io.lornelix.conf.DriversConfiguration;
import io.lornelix.conf.UserPrivilegeConfiguration;
import io.lornelix.server.Cluster;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is used by engine part while checking privileges, using it as an
 * interface to the privileges cache.
 *
 */
public class PrivilegeEntryPoint {

    /**
     * Single-bit flags that are OR-ed into one mask per user; each constant must stay a distinct
     * power of two.
     */
    public static final int SELECT = 1;
    public static final int INSERT = 2;
    public static final int DELETE = 4;
    public static final int UPDATE = 8;
    public static final int OWNER = 16;
    public static final int MONITOR_QUERIES = 64;
    public static final int MONITOR_ADMIN = 128;
    public static final int MONITOR_ANALYZER = 256;
    public static final int MONITOR_LOG = 512;
    /**
     * SELECT|INSERT|DELETE|UPDATE: 1+2+4+8 = 15. OWNER is not part of ALL.
     */
    public static final int ALL = 15;
    /**
     * MONITOR_QUERIES|MONITOR_ADMIN|MONITOR_ANALYZER|MONITOR_LOG: 64+128+256+512 = 960.
     */
    public final static int MONITOR_ALL = 960;
    /**
     * Only single-bit table privileges; the composite ALL is not listed.
     */
    public static final List<Integer> PRIVILEGES = ImmutableList.of(SELECT, INSERT, DELETE, UPDATE, OWNER);
    public static final List<Integer> WH_PRIVILEGES = ImmutableList.of(MONITOR_QUERIES, MONITOR_ADMIN, MONITOR_ANALYZER, MONITOR_LOG);

    private static final Logger LOGGER = LogManager.getLogger(PrivilegeEntryPoint.class);
    private static PrivilegeAPI PRIVILEGE;
    private static PrivilegeAPI DEFAULT_PRIVILEGE;
    /**
     * The only operations a limited user may run, apart from CREATE or DROP on a temporary table.
     */
    private static final Set<SQL.Operation> LIMITED_USER_ALLOWED_OPERATION = Sets.newHashSet(SQL.Operation.SELECT, SQL.Operation.SHOW, SQL.Operation.SHOW_MEMORY, SQL.Operation.SHOW_TABLECOUNT, SQL.Operation.SHOW_DICTIONARIES, SQL.Operation.DESCRIBE);

    static {
        // Picks the driver once, when the class loads. With no driver name, one default driver
        // serves both roles.
        String privilegeDriverName = DriversConfiguration.privilegeDriverName();

        if (StringUtils.isEmpty(privilegeDriverName)) {
            PRIVILEGE = new DefaultPrivilegeDriver();
            DEFAULT_PRIVILEGE = PRIVILEGE;
        } else {
            // Starts as the deny driver, so a failed load, or a class with no one-argument public
            // constructor, leaves access refused rather than open.
            PrivilegeAPI tmp = new DenyPrivilegeDriver();
            // The default driver is always kept, because admin, limited-user and subquery checks
            // go through it whatever driver is configured.
            final PrivilegeAPI tmpDefault = new DefaultPrivilegeDriver();

            try {
                LOGGER.info("Using privilege driver: (" + privilegeDriverName + ")");
                final Class<?> clazz = Class.forName(privilegeDriverName);

                // The first public constructor with exactly one parameter is used and given the
                // driver config. The order of getConstructors() is not specified.
                for (Constructor<?> c : clazz.getConstructors()) {
                    if (c.getParameterCount() == 1) {
                        // A class that does not implement PrivilegeAPI fails this cast; the catch
                        // below handles it like any other load failure.
                        tmp = (PrivilegeAPI) c.newInstance(DriversConfiguration.privilegeDriverConfig());
                        break;
                    }
                }
            } catch (final Exception e) {
                final String errorMsg = "Unable to use privilege driver: (" + privilegeDriverName + ")  access is restricted.";
                // Reflection wraps constructor failures, so the cause's message is preferred when
                // there is one.
                Cluster.getInstance().getStatus().setCriticalError(errorMsg + "reason: (" + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()) + ")");
                LOGGER.error(errorMsg, e);
            }

            PRIVILEGE = tmp;
            DEFAULT_PRIVILEGE = tmpDefault;
        }
    }

    /**
     * Calling this forces the static block to run, so the driver is chosen and any load failure is
     * reported at a known time.
     */
    public static void init() {
        // Do nothing
        // Call to this method will trigger the static initializer.
    }

    private static boolean checkLimitedUser(final String user, final SQL.Operation op, final VTable vtable) {
        // CREATE and DROP are allowed only on temporary tables, and this reads vtable for them.
        if ((op == SQL.Operation.CREATE || op == SQL.Operation.DROP) && vtable.isTemporaryTable()) {
            return true;
        }
        return LIMITED_USER_ALLOWED_OPERATION.contains(op);
    }

    /**
     * Checks the operation with no column restriction.
     */
    public static Privilege.NoPrivilegeOn checkRights(final String[] users, final SQL.Operation op, final Schema schema, final VTable vtable) {
        return checkRights(users, op, schema, vtable, Collections.emptySet());
    }

    /**
     * Every user must pass. The first refusal is returned, and an empty array grants.
     */
    public static Privilege.NoPrivilegeOn checkRights(final String[] users, final SQL.Operation op, final Schema schema, final VTable vtable, final Set<String> columns) {
        for (final String user : users) {
            final Privilege.NoPrivilegeOn noRight = checkRights(user, op, schema, vtable, columns);
            if (noRight != null) {
                return noRight;
            }
        }
        return null;
    }

    /**
     * Reason message for lack of owner privilege on the given schema.
     *
     * @param schema the schema
     * @return message
     */
    private static String notOwner(final Schema schema) {
        return "not owner of the schema '" + schema.getName() + "'";
    }

    /**
     * Reason message for lack of owner privilege on the given vtable.
     *
     * @param table the vtable
     * @return message
     */
    private static String notOwner(final VTable table) {
        return "not owner of the table '" + table.getFullName() + "'";
    }

    /**
     * Reason message for lack of select privilege on the given schema.
     *
     * @param schema the schema
     * @return message
     */
    private static String notSelect(final Schema schema) {
        return "no select right on table '" + schema.getName() + "'";
    }

    /**
     * Reason message for lack of select privilege on the given vtable.
     *
     * @param table the vtable
     * @return message
     */
    private static String notSelect(final VTable table) {
        // For a view, the message names the table the view is built on.
        String tableFullName = table.isView() ? ((View) table).getVTable().getFullName() : table.getFullName();
        return "no select right on table '" + tableFullName + "'";
    }

    /**
     * Reason message for lack of insert privilege on the given vtable.
     *
     * @param table the vtable
     * @return message
     */
    private static String notInsert(final VTable table) {
        return "no insert right on table '" + table.getFullName() + "'";
    }

    /**
     * Reason message for lack of delete privilege on the given vtable.
     *
     * @param table the vtable
     * @return message
     */
    private static String notDelete(final VTable table) {
        return "no delete right on table '" + table.getFullName() + "'";
    }

    /**
     * Checks pair user/operation on the table's own schema.
     *
     * @param userName the user name
     * @param op       operation
     * @param vtable   table
     * @return the refusal details, or null if granted
     */
    public static Privilege.NoPrivilegeOn checkRights(final String userName, final SQL.Operation op, final VTable vtable) {
        return checkRights(userName, op, vtable.getSchema(), vtable, Collections.emptySet());
    }

    /**
     * Checks pair user/operation.
     *
     * @param user user
     * @param op   operation
     * @return the refusal details, or null if granted
     */
    public static Privilege.NoPrivilegeOn checkRights(final String user, final SQL.Operation op, final Schema schema, final VTable vtable) {
        return checkRights(user, op, schema, vtable, Collections.emptySet());
    }

    /**
     * Check CREATE Rights.
     *
     * @param privileges cache
     * @param on         privilege denied infos
     * @param user       user name
     * @param groups     user's groups
     * @param schema     schema
     * @param vtable     vtable
     * @return the refusal details, or null if granted
     */
    private static Privilege.NoPrivilegeOn checkCreateRights(final PrivilegeAPI privileges, final Privilege.NoPrivilegeOn on, final String user, final Set<String> groups, final Schema schema, final VTable vtable, final Set<String> columns) {
        // CREATE needs OWNER on the schema. When ALLOW_CREATE_ONLY_IF_SELECT is set, it also needs
        // SELECT on the vtable for the given columns.
        if (!privileges.isGranted(user, groups, OWNER, schema)) {
            on.setReason(notOwner(schema));
            return on;
        } else if (ConfSecurityOptions.ALLOW_CREATE_ONLY_IF_SELECT.getBoolean()) {
            if (!privileges.isGranted(user, groups, SELECT, vtable, columns)) {
                on.setReason(notSelect(vtable));
                return on;
            }
        }
        return null;
    }

    /**
     * Checks privilege on vtable or schema.
     *
     * @param user    user name
     * @param op      operation
     * @param schema  schema, used when vtable is null
     * @param vtable  vtable to check
     * @param columns columns concerned
     * @return the refusal details, or null if granted
     */
    public static Privilege.NoPrivilegeOn checkRights(final String user, final SQL.Operation op, final Schema schema, final VTable vtable, final Set<String> columns) {
        // Admins and dummy tables are granted before any driver or group lookup happens.
        if (isAdmin(user) || (vtable != null && vtable.isDummy())) {
            return null; // Granted
        } else {
            // Subqueries are checked by the default driver. All other tables, and schema-only
            // checks, use the configured driver.
            final PrivilegeAPI privileges = vtable != null ? getPrivilegeImpl(vtable) : PRIVILEGE;
            // Group membership is resolved in the way the chosen driver asks for, so it can differ
            // between the two drivers.
            final Set<String> groups = Groups.getGroups(user, privileges.handleGroup());
            final Privilege.NoPrivilegeOn on = new Privilege.NoPrivilegeOn(user);
            on.setTable(vtable);
            // The schema name is only set on the refusal when a schema is given; the table is
            // always set, and may be null.
            if (schema != null) {
                on.setSchema(schema.getName());
            }

            // The limited-user rule runs before the per-operation rules, so a limited user is
            // refused even with a matching grant.
            if (UserPrivilegeConfiguration.isUserLimited(user) && !checkLimitedUser(user, op, vtable)) {
                return on.setReason("Limited user restriction");
            }

            switch (op) {
                case CREATE_SCHEMA:
                    return on.setReason("Only administrators may create schema.");
                case DROP_SCHEMA:
                    return privileges.isGranted(user, groups, OWNER, schema) ? null : on.setReason(notOwner(schema));
                case CREATE:
                    return checkCreateRights(privileges, on, user, groups, schema, vtable, columns);
                case SELECT:
                case DESCRIBE:
                    // Here and below, checkRightOrOwner lets OWNER stand in for the named right.
                    return checkRightOrOwner(privileges, user, groups, SELECT, vtable, columns) ? null : on.setReason(notSelect(vtable));
                case SHOW:
                case SHOW_MEMORY:
                case SHOW_TABLECOUNT:
                case SHOW_DICTIONARIES:
                    // SHOW with no table checks SELECT on the schema. It is granted outright when
                    // the schema is null or the default schema.
                    if (vtable == null) {
                        if (schema != null && !schema.isDefault()) {
                            return checkRightOrOwner(privileges, user, groups, SELECT, schema) ? null : on.setReason(notSelect(schema));
                        } else {
                            return null;
                        }
                    } else {
                        return checkRightOrOwner(privileges, user, groups, SELECT, vtable, columns) ? null : on.setReason(notSelect(vtable));
                    }
                case INSERT:
                case LOAD:
                case ROLLBACK:
                case COMMIT:
                    return checkRightOrOwner(privileges, user, groups, INSERT, vtable, columns) ? null : on.setReason(notInsert(vtable));
                case SYNCHRONIZE:
                    // SYNCHRONIZE needs both INSERT and DELETE. A missing INSERT is reported
                    // first.
                    final boolean hasInsertPrivilege = checkRightOrOwner(privileges, user, groups, INSERT, vtable, columns);
                    if (!hasInsertPrivilege) {
                        return on.setReason(notInsert(vtable));
                    } else {
                        return checkRightOrOwner(privileges, user, groups, DELETE, vtable, columns) ? null : on.setReason(notDelete(vtable));
                    }
                case TRUNCATE:
                case DELETE:
                    return checkRightOrOwner(privileges, user, groups, DELETE, vtable, columns) ? null : on.setReason(notDelete(vtable));
                case ADD_INDEX:
                case DROP_INDEX:
                case DROP:
                case UNLOAD:
                    // These structural operations need OWNER itself; no lesser right stands in for
                    // it.
                    return privileges.isGranted(user, groups, OWNER, vtable, columns) ? null : on.setReason(notOwner(vtable));
                case ALTER_DDL:
                case COMPACT:
                    // With no table, the operation applies to the schema, so OWNER is checked on
                    // the schema.
                    if (vtable == null) {
                        return privileges.isGranted(user, groups, OWNER, schema) ? null : on.setReason(notOwner(schema));
                    } else {
                        return privileges.isGranted(user, groups, OWNER, vtable, columns) ? null : on.setReason(notOwner(vtable));
                    }
                case EXPORT:
                case IMPORT:
                    return on.setReason("Only administrators may export and import.");
                case CREATE_USER:
                case DROP_USER:
                    return on.setReason("Only administrators may create or drop users.");
                case SET:
                    return on.setReason("Only administrators may set variables.");
                case SHOW_CONFIG:
                    return on.setReason("Only administrators may show config.");
                // Operations not listed above are granted to any user who passes the limited-user
                // rule.
                default:
                    return null;
            }
        }
    }

    /**
     * Checks privilege if fails, check OWNER.
     *
     * @param privileges cache
     * @param user       user
     * @param groups     the groups
     * @param priv       privilege to check
     * @param vtable     vtable scope
     * @param columns    columns concerned
     * @return check ok
     */
    private static boolean checkRightOrOwner(final PrivilegeAPI privileges, final String user, final Set<String> groups, final int priv, final VTable vtable, final Set<String> columns) {
        // OWNER on the table implies any narrower right on it.
        boolean ok = privileges.isGranted(user, groups, priv, vtable, columns);
        if (!ok) {
            ok = privileges.isGranted(user, groups, OWNER, vtable, columns);
        }
        return ok;
    }

    /**
     * Checks privilege if fails, check OWNER.
     *
     * @param privileges cache
     * @param user       user
     * @param groups     the groups
     * @param priv       privilege to check
     * @param schema     schema
     * @return check ok
     */
    private static boolean checkRightOrOwner(final PrivilegeAPI privileges, final String user, final Set<String> groups, final int priv, final Schema schema) {
        // Same as the table version, with OWNER checked on the schema.
        boolean ok = privileges.isGranted(user, groups, priv, schema);
        if (!ok) {
            ok = privileges.isGranted(user, groups, OWNER, schema);
        }
        return ok;
    }

    private static PrivilegeAPI getPrivilegeImpl(final VTable vtable) {
        if (vtable.isSubQuery()) {
            return DEFAULT_PRIVILEGE;
        } else {
            return PRIVILEGE;
        }
    }

    /**
     * The value may be a composite mask such as ALL or MONITOR_ALL. How it is matched is left to
     * the configured driver.
     */
    public static boolean isGranted(final String user, final PrivilegeNames name) {
        if (isAdmin(user)) {
            return true;
        }

        final Set<String> groups = Groups.getGroups(user, PRIVILEGE.handleGroup());

        return PRIVILEGE.isGranted(user, groups, name.getValue());
    }

    /**
     * Admin status always comes from the default driver, never from the configured one.
     */
    public static boolean isAdmin(final String user) {
        return DEFAULT_PRIVILEGE.isAdmin(user);
    }

    public static boolean isLimited(final String user) {
        return DEFAULT_PRIVILEGE.isLimited(user);
    }

    /**
     * Returns the first user who is not an admin, or null when all are admins or the array is
     * empty.
     */
    public static String isAdmin(final String[] users) {
        for (final String user : users) {
            if (!isAdmin(user)) {
                return user;
            }
        }
        return null;
    }

    public static void grantUserRole(final String user, final String[] roles) throws IOException {
        PRIVILEGE.grantUserRole(user, roles);
    }

    public static void revokeUserRole(final String user, final String[] roles) throws IOException {
        PRIVILEGE.revokeUserRole(user, roles);
    }

    /**
     * Get roles list from directory for a given user.
     *
     * @param user The user on which we apply filter.
     * @return a List<String> containing roles list, an empty list if not.
     */
    public static List<String> getUserRoles(final String user) {
        return PRIVILEGE.getUserRoles(user);
    }

    /**
     * Get user list from directory for a given role.
     *
     * @param role The role on which we apply filter.
     * @return a List<String> containing user list, an empty list if not.
     */
    public static List<String> getRoleUsers(final String role) {
        return PRIVILEGE.getRoleUsers(role);
    }

    /**
     * Get all roles from directory
     *
     * @return a List<String> containing roles list, an empty list if not.
     */
    public static List<String> getAllRoles() {
        return PRIVILEGE.getAllRoles();
    }

    /**
     * Gets the grant privileges on vtable for all users.
     *
     * @param vtable      scope, if null for whole database
     * @param res         echo results
     * @param currentUser the user currently running the query
     */
    public static void getPrivileges(final VTable vtable, final List<Object[]> res, final String currentUser) {
        PRIVILEGE.getPrivileges(vtable, res, currentUser);
    }

    /**
     * Gets the grant privileges on schema for all users.
     *
     * @param schema      schema used to filter privileges
     * @param res         echo results
     * @param currentUser the user currently running the query
     */
    public static void getPrivileges(final Schema schema, final List<Object[]> res, final String currentUser) {
        PRIVILEGE.getPrivileges(schema, res, currentUser);
    }

    /**
     * Gets the grant privileges on the all scope for all users.
     *
     * @param res         echo results
     * @param currentUser the user currently running the query
     */
    public static void getPrivileges(final List<Object[]> res, final String currentUser) {
        PRIVILEGE.getPrivileges(res, currentUser);
    }

    @SuppressWarnings("ImpureStaticMethod")
    public static String getPrivilegeName(final int priv) {
        // Only single-bit privileges have names here. Composites such as ALL (15) or MONITOR_ALL
        // (960) throw.
        switch (priv) {
            case SELECT:
                return "SELECT";
            case INSERT:
                return "INSERT";
            case DELETE:
                return "DELETE";
            case UPDATE:
                return "UPDATE";
            case OWNER:
                return "OWNER";
            case MONITOR_QUERIES:
                return "MONITOR_QUERIES";
            case MONITOR_ADMIN:
                return "MONITOR_ADMIN";
            case MONITOR_ANALYZER:
                return "MONITOR_ANALYZER";
            case MONITOR_LOG:
                return "MONITOR_LOG";
            default:
                throw new IllegalArgumentException("Privilege " + priv + " doesn't exist");
        }
    }

    /**
     * Admin role membership is kept in the default driver, the same one isAdmin reads.
     */
    public static void clearUsersInAdminRole() {
        DEFAULT_PRIVILEGE.clearUsersInAdminRole();
    }

    public static void addUserInAdminRole(final String user) {
        DEFAULT_PRIVILEGE.addUserInAdminRole(user);
    }

    /**
     * Gets the SchemaTable object associated to a cubeName / table name
     *
     * @param cubeName the cube name or the table name.
     * @return SchemaTable
     */
    public static Schemas.SchemaTable getSchemaTable(final String cubeName) {
        final Schemas.SchemaTable t;
        // The name is cut to at most its first two dot-separated parts: "a.b.c" looks up "a.b",
        // while "a" and "a.b" are passed whole.
        final int firstDot = cubeName.indexOf('.');
        if (firstDot == -1) {
            t = Schemas.getTableFromName(cubeName);
        } else {
            final int secondDot = cubeName.indexOf('.', firstDot + 1);
            if (secondDot == -1) {
                t = Schemas.getTableFromName(cubeName);
            } else {
                t = Schemas.getTableFromName(cubeName.substring(0, secondDot));
            }
        }
        return t;
    }

}
