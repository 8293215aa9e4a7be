/*
 * Declares the contract for privilege handling: grant checks at warehouse, schema and table/column
 * level for a user and a set of groups, listings that append result rows to a caller-supplied list
 * of object arrays, maintenance and lookup of user-to-role assignments, and queries for whether a
 * user is an administrator or limited.
 */
package io.lornelix.admin.privilege.api;

import io.lornelix.Schema;
import io.lornelix.VTable;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public interface PrivilegeAPI {

    boolean isGranted(String user, Set<String> groups, int privilege);

    boolean isGranted(String user, Set<String> groups, int privilege, Schema schema);

    boolean isGranted(String user, Set<String> groups, int privilege, VTable vTable, Set<String> columns);

    void getPrivileges(VTable vtable, List<Object[]> res, String currentUser);

    void getPrivileges(Schema schema, List<Object[]> res, String currentUser);

    void getPrivileges(List<Object[]> res, String currentUser);


    void grantUserRole(String user, String[] roles) throws IOException;

    void revokeUserRole(String user, String[] roles) throws IOException;

    List<String> getUserRoles(String user);

    List<String> getRoleUsers(String role);

    List<String> getAllRoles();

    boolean isLimited(String user);

    boolean isAdmin(String user);

    void clearUsersInAdminRole();

    void addUserInAdminRole(String user);

    boolean handleGroup();
}
