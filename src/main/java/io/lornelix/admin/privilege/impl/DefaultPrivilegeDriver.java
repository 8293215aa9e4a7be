/*
 * Keeps user-to-role assignments in static in-memory maps, filled once at class load from one file
 * per user under a roles directory, and answers privilege questions against them. Grant checks
 * first try the user's own privilege, then for schema and table checks the public role, then each
 * role stored for the user. Role names are kept with the role_ prefix internally and shown without
 * it. Granting or revoking updates the maps at once but writes the user's file only on the primary
 * master. Listing methods turn a name-to-Privilege map into rows of name, USER or ROLE, privilege
 * name and, for tables, the column list.
 */
package io.lornelix.admin.privilege.impl;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import io.lornelix.Schema;
import io.lornelix.VTable;
import io.lornelix.admin.privilege.Privilege;
import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.admin.privilege.api.PrivilegeAPI;
import io.lornelix.conf.UserPrivilegeConfiguration;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.file.IO;
import io.lornelix.server.ClientChannel;
import io.lornelix.server.Cluster;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultPrivilegeDriver implements PrivilegeAPI {

    private static final Logger LOGGER = LogManager.getLogger(DefaultPrivilegeDriver.class);
    public static final String ROLE_PRIVILEGE_PREFIX = "role_";
    private static final String PUBLIC = "public";
    private static final String ROLE_PUBLIC = ROLE_PRIVILEGE_PREFIX + PUBLIC;
    private static final String ADMIN = "admin";
    private static final String ROLE_ADMIN = ROLE_PRIVILEGE_PREFIX + ADMIN;


    /**
     * Keyed by lower-cased user name with the name as given as value; isAdmin only tests the keys.
     */
    final static Map<String, String> USERS_ADMIN_ROLE = new ConcurrentHashMap<>();
    /**
     * User name to the stored role names, each carrying the role_ prefix, for example "role_dev";
     * shared by every instance of the driver.
     */
    final static Map<String, ArrayList<String>> USER_ROLES = new ConcurrentHashMap<>();
    /**
     * Holds one file per user, named after the user, with one prefixed role name per line.
     */
    final static String ROLES_DIR = WarehouseConfiguration.getInstance().getPath("_roles/users");

    static {
        // A missing directory leaves both maps empty; a failure on one user's file is logged and
        // skips only that user, while a failure listing the directory is logged and ends loading.
        try {
            if (IO.fileExists(ROLES_DIR)) {
                for (IO.FileSpec fs : IO.listFiles(ROLES_DIR, IO.Listing.FILES)) {
                    String user = fs.getName();
                    try {
                        ArrayList<String> roles = new ArrayList<>();
                        try (BufferedReader in = new BufferedReader(new InputStreamReader(IO.getInputStream(ROLES_DIR + "/" + user)));) {
                            for (String line = in.readLine(); line != null; line = in.readLine()) {
                                roles.add(line);
                                // The match ignores case, so a line "ROLE_ADMIN" also marks the
                                // user as admin while the line is kept as read.
                                if (line.equalsIgnoreCase(ROLE_ADMIN)) {
                                    USERS_ADMIN_ROLE.put(user.toLowerCase(), user);
                                }
                            }
                        }
                        // Reached only after the whole file was read, so a read error adds no
                        // partial list for that user.
                        USER_ROLES.put(user, roles);
                    } catch (Exception e) {
                        LOGGER.error("Faild reading roles for user " + user, e);
                    }

                }
            }
        } catch (Exception e) {
            LOGGER.error("Faild reading roles.", e);
        }
    }

    @Override
    public boolean isAdmin(String user) {
        // With no users configured in the admin role every user counts as admin, even a limited
        // one; otherwise being limited outranks both the admin role and the configuration.
        if(UserPrivilegeConfiguration.usersInAdminRole().isEmpty()) return true;
        user = user.toLowerCase();
        if (isLimited(user)) return false;
        if (USERS_ADMIN_ROLE.containsKey(user)) return true;
        return UserPrivilegeConfiguration.isUserAdmin(user);
    }

    @Override
    public void grantUserRole(String user, String[] roles) throws IOException {
        // Each role gets the role_ prefix; an exact duplicate is skipped, so granting {"dev",
        // "dev"} stores "role_dev" once. The list is saved even when nothing was added.
        ArrayList<String> vroles = USER_ROLES.get(user.toLowerCase());
        if (vroles == null) {
            USER_ROLES.put(user.toLowerCase(), vroles = new ArrayList<>());
        }
        for (String role : roles) {
            String current = ROLE_PRIVILEGE_PREFIX + role;
            if (!vroles.contains(current)) {
                if (current.equalsIgnoreCase(ROLE_ADMIN)) {
                    USERS_ADMIN_ROLE.put(user.toLowerCase(), user);
                }
                vroles.add(current);
            }
        }
        saveUserRoles(user, vroles);
    }

    @Override
    public void revokeUserRole(String user, String[] roles) throws IOException {
        // A user with no stored roles returns without touching any file.
        ArrayList<String> vroles = USER_ROLES.get(user.toLowerCase());
        if (vroles == null) {
            return;
        }
        for (String role : roles) {
            String current = ROLE_PRIVILEGE_PREFIX + role;
            vroles.remove(current);
            // Case-insensitive, so revoking "ADMIN" clears the admin mark even though the
            // exact-match removal above leaves a stored "role_admin" in place.
            if (current.equalsIgnoreCase(ROLE_ADMIN)) {
                USERS_ADMIN_ROLE.remove(user.toLowerCase());
            }
        }
        saveUserRoles(user, vroles);
    }

    @Override
    public List<String> getUserRoles(String user) {
        ArrayList<String> res = new ArrayList<>();
        // Strips the prefix and always ends with "public", so stored ["role_dev"] gives ["dev",
        // "public"] and a user with no roles gets ["public"].
        ArrayList<String> vroles = USER_ROLES.get(user.toLowerCase());
        if (vroles != null) {
            // skip the role_ prefix for user facing
            for (String role : vroles) {
                res.add(role.substring(ROLE_PRIVILEGE_PREFIX.length()));
            }
        }
        res.add(PUBLIC);
        return res;
    }

    @Override
    public List<String> getRoleUsers(String role) {
        HashSet<String> vusers = new HashSet<>();
        for (Map.Entry<String, ArrayList<String>> en : USER_ROLES.entrySet()) {
            // Matches the exact prefixed name; the set drops duplicates and the returned order is
            // unspecified.
            if (en.getValue().contains(ROLE_PRIVILEGE_PREFIX + role)) vusers.add(en.getKey());
        }
        return new ArrayList<>(vusers);
    }

    @Override
    public List<String> getAllRoles() {
        // The result always holds "public" and "admin" plus every stored role without its prefix,
        // deduplicated, in no fixed order.
        HashSet<String> vroles = new HashSet<>();
        HashMap<String, String> hroles = new HashMap<>();
        for (Map.Entry<String, ArrayList<String>> en : USER_ROLES.entrySet()) {
            for (String role : en.getValue()) {
                // skip the role_ prefix for user facing
                hroles.put(role.substring(ROLE_PRIVILEGE_PREFIX.length()), role);
            }
        }
        vroles.add(PUBLIC);
        vroles.add(ADMIN);
        for (String role : hroles.keySet()) {
            vroles.add(role);
        }
        return new ArrayList<>(vroles);
    }

    @Override
    public boolean isLimited(String user) {
        return UserPrivilegeConfiguration.isUserLimited(user);
    }

    public void getPrivilegesByTableOrSchema(Schema schema, VTable vtable, List<Object[]> res, Map<String, Privilege> privilegesByUser) {
        // Passed to every can call, so each privilege is tested with an empty column set.
        Set<Integer> columnsRights = Collections.emptySet();
        if (privilegesByUser.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Privilege> en : privilegesByUser.entrySet()) {
            Privilege priv = en.getValue();
            String name = en.getKey();
            String type = "USER";
            // Keys carrying the role_ prefix are reported as ROLE with the prefix removed:
            // "role_dev" holding a privilege gives the row ["dev", "ROLE", privilege name].
            if (name.startsWith(DefaultPrivilegeDriver.ROLE_PRIVILEGE_PREFIX)) {
                type = "ROLE";
                name = name.substring(DefaultPrivilegeDriver.ROLE_PRIVILEGE_PREFIX.length());
            }
            for (final int privilegeEntry : PrivilegeEntryPoint.PRIVILEGES) {
                if (priv.can(privilegeEntry, columnsRights)) {
                    List<Object> row = Lists.newArrayList(name, type, PrivilegeEntryPoint.getPrivilegeName(privilegeEntry));
                    // A null schema means a table listing, which adds a fourth cell with the
                    // comma-joined column names for that privilege.
                    if (schema == null) {
                        String columns = getColumnsName(vtable, priv, privilegeEntry);
                        row.add(columns);
                    }
                    res.add(row.toArray());
                }
            }
        }
    }

    /**
     * Same row building as the schema and table listing but over the warehouse privilege list,
     * with three cells per row and no column tests.
     */
    public void getPrivileges(List<Object[]> res, Map<String, Privilege> privilegesByUser) {
        for (Map.Entry<String, Privilege> en : privilegesByUser.entrySet()) {
            Privilege priv = en.getValue();
            String name = en.getKey();
            String type = "USER";
            if (name.startsWith(DefaultPrivilegeDriver.ROLE_PRIVILEGE_PREFIX)) {
                type = "ROLE";
                name = name.substring(DefaultPrivilegeDriver.ROLE_PRIVILEGE_PREFIX.length());
            }
            for (final int privilegeEntry : PrivilegeEntryPoint.WH_PRIVILEGES) {
                if (priv.can(privilegeEntry)) {
                    List<Object> row = Lists.newArrayList(name, type, PrivilegeEntryPoint.getPrivilegeName(privilegeEntry));
                    res.add(row.toArray());
                }
            }
        }
    }

    @Override
    public void getPrivileges(Schema schema, List<Object[]> res, String currentUser) {
        // Lists whatever the schema's privilege store returns for the lower-cased current user.
        Map<String, Privilege> privilegesByUser = schema.getPrivileges().getUserPrivileges(currentUser.toLowerCase());
        getPrivilegesByTableOrSchema(schema, null, res, privilegesByUser);
    }

    @Override
    public void getPrivileges(VTable vtable, List<Object[]> res, String currentUser) {
        currentUser = currentUser.toLowerCase();
        // The rows are first narrowed by what the current user may see on this table.
        Map<String, Privilege> privilegesByUser = getPrivilegesByUser(vtable, currentUser);
        getPrivilegesByTableOrSchema(null, vtable, res, privilegesByUser);
    }

    @Override
    public void getPrivileges(List<Object[]> res, String currentUser) {
        currentUser = currentUser.toLowerCase();
        Map<String, Privilege> privilegesByUser = Cluster.getInstance().getHost().getPrivileges().getUserPrivileges(currentUser);
        getPrivileges(res, privilegesByUser);
    }

    @Override
    public boolean isGranted(String user, Set<String> groups, int priv) {
        user = user.toLowerCase();
        // The user's own strict grant is tried first, then each of the user's stored roles; a user
        // without stored roles is refused once the direct check fails.
        if (Cluster.getInstance().getHost().getPrivileges().isStriclyGranted(priv, user)) {
            return true;
        }
        List<String> roles = USER_ROLES.get(user);
        if (roles == null) {
            return false;
        }
        return roles.stream().filter(r -> Cluster.getInstance().getHost().getPrivileges().isStriclyGranted(priv, r)).findAny().isPresent();
    }

    @Override
    public boolean isGranted(String user, Set<String> groups, int priv, Schema schema) {
        // Order of checks: the user on the schema, for SELECT any table of the schema, the public
        // role on the schema, then each of the user's roles.
        user = user.toLowerCase();
        boolean granted = schema.getPrivileges().isGranted(priv, user);
        if (granted) {
            return true;
        }
        // a grant on any table of the schema is enough for this privilege
        if(priv == PrivilegeEntryPoint.SELECT){
            for(VTable t : schema.getTables()){
                // An empty column set is passed, so the table-level check asks about the table
                // without naming columns.
                if(isGranted(user, groups, priv, t, new HashSet<>())){
                    return true;
                }
            }
        }
        if (schema.getPrivileges().isGranted(priv, ROLE_PUBLIC)) {
            return true;
        }
        ArrayList<String> roles = USER_ROLES.get(user);
        if (roles == null) {
            return false;
        }
        for (String role : roles) {
            if (schema.getPrivileges().isGranted(priv, role)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isGranted(String user, Set<String> groups, int priv, VTable vtable, Set<String> columns) {
        user = user.toLowerCase();
        if (vtable.isGranted(user, priv, columns)) {
            return true;
        }
        // The public role counts only when the table holds an entry for it in its own user
        // privileges.
        if (vtable.isGranted(ROLE_PUBLIC, priv, columns) && vtable.userPrivileges.containsKey(ROLE_PUBLIC)) {
            return true;
        }
        ArrayList<String> roles = USER_ROLES.get(user);
        if (roles == null) {
            return false;
        }
        for (String role : roles) {
            if (vtable.isGranted(role, priv, columns)) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Privilege> getPrivilegesByUser(VTable vtable, String currentUser) {
        // Admins and owners of the table see every entry; a user with no entry sees nothing;
        // anyone else sees only their own entry.
        currentUser = currentUser.toLowerCase();
        Privilege currentUserPrivilege = vtable.userPrivileges.get(currentUser);
        if (isAdmin(currentUser)) {
            return vtable.userPrivileges;
        } else if (currentUserPrivilege != null && currentUserPrivilege.can(PrivilegeEntryPoint.OWNER, Collections.emptySet())) {
            return vtable.userPrivileges;
        }else if(currentUserPrivilege == null){
            return Collections.EMPTY_MAP;
        }
        Map<String, Privilege> res = new HashMap<>(1);
        res.put(currentUser, currentUserPrivilege);
        return res;
    }

    public boolean shouldSave() {
        // Only the primary master writes role files; other hosts change their in-memory maps
        // alone.
        return Cluster.getInstance().getHost().isPrimaryMaster();
    }

    private void saveUserRoles(String user, ArrayList<String> roles) throws IOException {
        // The file name is the lower-cased user, so grants to "Bob" and "bob" write the same file.
        user = user.toLowerCase();
        if (shouldSave()) {
            final String path = ROLES_DIR + "/" + user;
            // An empty role list deletes an existing file; a non-empty list rewrites the whole
            // file, one role per line in UTF-8.
            if (roles.isEmpty() && IO.fileExists(path)) IO.delete(path);
            else try (ClientChannel out = IO.create(path);) {
                for (String r : roles) {
                    out.write((r + '\n').getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    private String getColumnsName(VTable vtable, Privilege privilege, int priv) {
        // The privilege's fields map gives the column positions for this privilege, which are
        // turned into names and joined with commas, for example "id,name".
        Set<String> columnsName = vtable.getColumnsNameFromPosition(privilege.fields.get(priv));
        return Joiner.on(',').join(columnsName);
    }

    @Override
    public void clearUsersInAdminRole() {
        // Empties both maps, so every user also loses their stored roles; role files are left
        // untouched.
        USER_ROLES.clear();
        USERS_ADMIN_ROLE.clear();
    }

    @Override
    public void addUserInAdminRole(String user) {
        // Marks the user as admin in memory only; nothing is written to a role file.
        USERS_ADMIN_ROLE.put(user.toLowerCase(), user);
    }


    @Override
    public boolean handleGroup() {
        return false;
    }
}
