/*
 * Declares the security-related configuration options, each a static ConfOption built either
 * directly or through ConfOptionBuilder and tagged with a documentation category. The session
 * password list and the monitor key stay listed in the shown configuration but without their
 * values. The S3 keys and the limited-role user list are hidden from it entirely. The two
 * role-list options carry setters that store the new value and then call
 * UserPrivilegeConfiguration.init, so changing either list at runtime also re-runs that
 * initialization.
 */
package io.lornelix.conf;

public class ConfSecurityOptions {
    @Documentation(category = "Security", subCategory = "General", type = String.class)
    public static final ConfOption SESSION_USERS = new ConfOption(
            "session.users",
            null,
            "Comma separated list of allowed users."
    );

    /**
     * Visible in the shown configuration by key only, because withNoValueInShowConfig keeps the
     * password list itself out of that output.
     */
    @Documentation(category = "Security", subCategory = "General", type = String.class)
    public static final ConfOption SESSION_PASSWORDS = new ConfOption.ConfOptionBuilder(
            "session.passwords",
            null,
            "Comma separated list of user passwords"
    )
            .withVisibleInShowConfig(true)
            .withNoValueInShowConfig(true)
            .build();
    /**
     * Both S3 keys use withVisibleInShowConfig(false), so neither key nor value appears in the
     * shown configuration.
     */
    @Documentation(category = "Security", subCategory = "S3", type = String.class)
    public static final ConfOption S3_ACCESS_KEY = new ConfOption.ConfOptionBuilder(
            "s3.access.key",
            null,
            "Access key to read / write on S3 filesystem."
    )
            .withVisibleInShowConfig(false)
            .build();
    @Documentation(category = "Security", subCategory = "S3", type = String.class)
    public static final ConfOption S3_SECRET_KEY = new ConfOption.ConfOptionBuilder(
            "s3.secret.key"
    )
            .withDescription( "Secret key to read / write on S3 filesystem.")
            .withVisibleInShowConfig(false)
            .build();
    @Documentation(category = "Security", subCategory = "General", type = String[].class)
    public static final ConfOption USERS_ADMIN = new ConfOption(
            "users.in.admin.role",
            null,
            "Name of the users with the admin role. All users are comma-separated.",
            ConfSecurityOptions::overrideUsersInAdminRole);
    /**
     * Unlike the admin list, this one is hidden from the shown configuration; both lists route
     * changes through a setter that re-runs privilege initialization.
     */
    @Documentation(category = "Security", subCategory = "General", type = String[].class)
    public static final ConfOption USERS_LIMITED = new ConfOption.ConfOptionBuilder(
            "users.in.limited.role",
            null,
            "Name of the users with the limited role. All users are comma-separated."
    )
            .withVisibleInShowConfig(false)
            .withSetter(ConfSecurityOptions::overrideUsersInLimitedRole)
            .build();
    @Documentation(category = "Security", subCategory = "General", type = boolean.class)
    public static final ConfOption IMPERSONATION = new ConfOption(
            "impersonation",
            false,
            "Enable impersonation on the cluster.",
            true
    );
    @Documentation(category = "Security", subCategory = "General", type = String.class)
    public static final ConfOption MONITOR_API_KEY = new ConfOption.ConfOptionBuilder(
            "monitor.api.key",
            "YOUR_MONITOR_API_KEY",
            "service api key between lornelix and dev console")
            .withVisibleInShowConfig(true)
            .withNoValueInShowConfig(true)
            .build();
    @Documentation(category = "Security", subCategory = "General", type = boolean.class)
    public static final ConfOption ALLOW_CREATE_ONLY_IF_SELECT = new ConfOption(
            "allow.create.if-select",
            false,
            "Table creation is allowed only if select on this table is granted.",
            true
    );

    /**
     * Stores the new comma-separated admin list before calling init, so init runs only after the
     * new value is in place.
     */
    private static void overrideUsersInAdminRole(String value) {
        USERS_ADMIN.setOverride(value);
        UserPrivilegeConfiguration.init();
    }

    /**
     * Same order as the admin setter, applied to the limited-role list.
     */
    private static void overrideUsersInLimitedRole(String value) {
        USERS_LIMITED.setOverride(value);
        UserPrivilegeConfiguration.init();
    }
}
