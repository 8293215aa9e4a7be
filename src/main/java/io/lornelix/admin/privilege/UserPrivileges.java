package io.lornelix.admin.privilege;

import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.json.JsonObject;
import javax.json.JsonValue;
import javax.json.stream.JsonGenerator;

/**
 * Holds the data about users and their privileges
 */
public class UserPrivileges {
    /**
     * User name to privilege mask. Keys are expected in lower case, since every lookup lowercases
     * the name first.
     */
    private final Map<String, Privilege> userPrivileges = new ConcurrentHashMap<>();

    /**
     * Add user and his privileges.
     *
     * @param user                 the user
     * @param priv                 the privilege
     * @param supportColumnsPrivilege true if "supports columns privileges"
     */
    public void add(final String user, final int priv, final boolean supportColumnsPrivilege) {
        // Replaces any existing entry for the user. The name is stored exactly as given.
        userPrivileges.put(user, new Privilege(priv, supportColumnsPrivilege));
    }

    /**
     * Add one privilege.
     *
     * @param priv the privilege
     * @param user the user
     */
    public void grant(final int priv, String user) {
        // Lowercased so that later lookups, which also lowercase, find the entry.
        user = user.toLowerCase();
        Privilege user_priv = userPrivileges.get(user);
        if (user_priv == null) {
            // A new entry starts with just this privilege; adding the same bit again below leaves
            // it unchanged.
            user_priv = new Privilege(priv, false);
            userPrivileges.put(user, user_priv);
        }
        user_priv.add(priv);
    }

    /**
     * Remove one privilege.
     *
     * @param priv the privilege
     * @param user the user
     */
    public void revoke(final int priv, String user) {
        user = user.toLowerCase();
        final Privilege user_priv = userPrivileges.get(user);
        if (user_priv == null) {
            return;
        }
        user_priv.remove(priv);
        // An entry with no bits left is removed. Once the last entry goes, the map is empty, and
        // isGranted then grants to everyone.
        if (user_priv.bools == 0) {
            userPrivileges.remove(user);
        }
    }

    /**
     * Check if a privilege is granted for the given users.
     *
     * @param priv  the privilege
     * @param users the users
     * @return presence
     */
    public boolean isGranted(final int priv, final String... users) {
        // Admins are skipped. Every non-admin must hold the privilege, and an empty list grants.
        for (String user : users) {
            user = user.toLowerCase();
            if (!PrivilegeEntryPoint.isAdmin(user)) {
                final Privilege privilege = userPrivileges.get(user);
                if (privilege == null) {
                    // The first non-admin with no entry decides the whole result.
                    return userPrivileges.isEmpty(); // granted only when no privilege is defined at all
                } else {
                    if (!privilege.can(priv)) {
                        return false;
                    }
                }
            } // else admin: continue
        }
        return true;
    }

    /**
     * Check if a privilege is granted to the first non-admin user: direct case only.
     *
     * @param priv  the privilege
     * @param users the users
     * @return presence
     */
    public boolean isStriclyGranted(final int priv, final String... users) {
        // Only the first non-admin decides, and a missing entry refuses. An all-admin or empty
        // list also refuses.
        for (String user : users) {
            user = user.toLowerCase();

            if (!PrivilegeEntryPoint.isAdmin(user)) {
                final Privilege privilege = userPrivileges.get(user);
                return privilege != null && privilege.can(priv);
            } // else: if the current user is admin: continue
        }

        return false;
    }

    /**
     * Get all privileges.
     *
     * @return a map user / privilege
     */
    public Map<String, Privilege> getUserPrivileges() {
        // Returns a copy, so changes to the result do not reach the stored map.
        return new HashMap<>(userPrivileges);
    }

    /**
     * Get the privileges visible to the given user: all of them for an admin,
     * otherwise only the user's own.
     *
     * @param user the user
     * @return a map user / privilege
     */
    public Map<String, Privilege> getUserPrivileges(final String user) {
        final Map<String, Privilege> userOnly = new HashMap<>();

        if (PrivilegeEntryPoint.isAdmin(user)) {
            userOnly.putAll(userPrivileges);
        } else if (userPrivileges.containsKey(user)) {
            // A non-admin with no entry gets an empty map. The name is not lowercased here.
            userOnly.put(user, userPrivileges.get(user));
        }
        return userOnly;
    }

    /**
     * Clear privileges.
     */
    @VisibleForTesting
    public void clear() {
        userPrivileges.clear();
    }

    /**
     * Load privileges from JSON config file.
     *
     * @param object the root JSON object
     */
    public void loadUserPrivileges(final JsonObject object) {
        loadUserPrivileges(object, userPrivileges);
    }

    /**
     * Load privileges from JSON config file.
     *
     * @param object         the root JSON object
     * @param userPrivileges a map in which user privileges will be loaded
     */
    public static void loadUserPrivileges(final JsonObject object, final Map<String, Privilege> userPrivileges) {
        // Entries are parsed into a temporary map first, so a malformed document throws before the
        // target map is cleared.
        final Map<String, Privilege> tmpUserPrivileges = new HashMap<>();
        final JsonObject userPrivJSON = object.get("userPrivileges").asJsonObject();
        for (String key : userPrivJSON.keySet()) {
            final JsonObject privJSON = userPrivJSON.get(key).asJsonObject().getJsonObject("privilege");
            final Privilege privilege = new Privilege();
            privilege.load(privJSON);
            // Keys are lowercased, so names that differ only in case collapse and the last one
            // read wins.
            key = key.toLowerCase();
            tmpUserPrivileges.put(key, privilege);
        }
        userPrivileges.clear();
        userPrivileges.putAll(tmpUserPrivileges);
    }

    /**
     * Save privileges to JSON config file.
     *
     * @param gene the JSON writer
     */
    public void saveUserPrivileges(final JsonGenerator gene) {
        saveUserPrivileges(gene, userPrivileges);
    }

    /**
     * Save privileges to JSON config file.
     *
     * @param gene           the JSON writer
     * @param userPrivileges a map of user privileges
     */
    public static void saveUserPrivileges(final JsonGenerator gene, final Map<String, Privilege> userPrivileges) {
        gene.writeStartObject("userPrivileges");
        for (String key : userPrivileges.keySet()) {
            final Privilege priv = userPrivileges.get(key);
            // Keys are written in lower case, matching what loadUserPrivileges reads back.
            key = key.toLowerCase();
            gene.writeStartObject(key);

            gene.writeStartObject("privilege");
            priv.save(gene);

            gene.writeEnd();
            gene.writeEnd();
        }
        gene.writeEnd();
    }

}
