/*
 * Implements the privilege contract by refusing everything: every grant check returns false,
 * nobody is an admin and every user counts as limited. Role queries return new empty lists, while
 * granting or revoking roles, clearing or adding admins and every privilege listing do nothing, so
 * result lists passed in stay as they were.
 */
package io.lornelix.admin.privilege.impl;

import io.lornelix.Schema;
import io.lornelix.VTable;
import io.lornelix.admin.privilege.api.PrivilegeAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DenyPrivilegeDriver implements PrivilegeAPI {
    @Override
    public boolean isGranted(String user, Set<String> groups, int priv) {
        return false;
    }

    @Override
    public boolean isGranted(String user, Set<String> groups, int priv, Schema schema) {
        return false;
    }

    @Override
    public boolean isGranted(String user, Set<String> groups, int privilege, VTable vtable, Set<String> columns) {
        return false;
    }

    @Override
    public boolean isAdmin(String user) {
        return false;
    }

    @Override
    public void grantUserRole(String user, String[] roles) throws IOException {

    }

    @Override
    public void revokeUserRole(String user, String[] roles) throws IOException {

    }

    @Override
    public List<String> getUserRoles(String user) {
        // A new list on each call, so a caller may add to it without affecting later calls.
        return new ArrayList<>(0);
    }

    @Override
    public List<String> getRoleUsers(String role) {
        return new ArrayList<>(0);
    }

    @Override
    public List<String> getAllRoles() {
        return new ArrayList<>(0);
    }

    @Override
    public boolean isLimited(String user) {
        // Returns true for every user, matching the refusal of all grants and of admin status.
        return true;
    }

    @Override
    public void getPrivileges(List<Object[]> res, String currentUser) {
    }

    @Override
    public void getPrivileges(VTable vtable, List<Object[]> res, String currentUser) {
    }

    @Override
    public void getPrivileges(Schema schema, List<Object[]> res, String currentUser) {
    }

    @Override
    public void clearUsersInAdminRole() {

    }

    @Override
    public void addUserInAdminRole(String user) {
    }

    @Override
    public boolean handleGroup() {
        return false;
    }
}
