/*
 * Loads the admin and limited user lists from the security options and answers case-insensitive
 * role checks against lower-cased sets. init runs at class load and is package-visible, so it can
 * be run again, which replaces all three fields.
 */
package io.lornelix.conf;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This class allows to configure roles and privileges to users.
 */
public class UserPrivilegeConfiguration {

    private static List<String> usersInAdminRole;
    private static Set<String> usersInAdminRoleLowerCase;
    private static Set<String> usersInLimitedRoleLowerCase;

    static {
        init();
    }

    static void init() {
        usersInAdminRole = Collections.unmodifiableList(ConfSecurityOptions.USERS_ADMIN.getList());
        // Lower-casing makes the checks case-insensitive. For an admin entry Bob,
        // isUserAdmin("BOB") is true, and a Bob in the limited list is dropped there, so
        // isUserLimited("bob") is false.
        usersInAdminRoleLowerCase = usersInAdminRole.stream()
                .map(String::toLowerCase)
                .collect(Collectors.toSet());
        // Admin users are never considered limited
        usersInLimitedRoleLowerCase = Arrays.stream(ConfSecurityOptions.USERS_LIMITED.getArray())
                .map(String::toLowerCase)
                .filter(user -> !usersInAdminRoleLowerCase.contains(user))
                .collect(Collectors.toSet());
    }

    public static List<String> usersInAdminRole() {
        return usersInAdminRole;
    }

    public static Optional<String> firstUserInAdminRole() {
        final List<String> usersInAdminRole = UserPrivilegeConfiguration.usersInAdminRole;
        // The unmodifiable list keeps the configured order, so this is the first admin as written
        // in the option.
        return usersInAdminRole.isEmpty() ? Optional.empty() : Optional.of(usersInAdminRole.get(0));
    }

    public static boolean isUserAdmin(String user) {
        if (null == user) return false;

        return usersInAdminRoleLowerCase.contains(user.toLowerCase());
    }

    public static boolean isUserLimited(String user) {
        if (null == user) return false;

        return usersInLimitedRoleLowerCase.contains(user.toLowerCase());
    }

}
