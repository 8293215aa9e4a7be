/*
 * Declares the web monitor options: the HTTP port, the roles switch, the SSL switch and the
 * keystore location and password, each a ConfOption in the Web UI category. Only the password uses
 * the builder, which keeps it listed in the shown configuration without its value.
 */
package io.lornelix.conf;

public class ConfWebOptions {
    @Documentation(category = "Web UI", type = Integer.class)
    public static final ConfOption UI_PORT = new ConfOption(
            "webui.port",
            9999,
            "Monitor HTTP port");
    @Documentation(category = "Web UI", type = boolean.class)
    public static final ConfOption UI_RIGHTS = new ConfOption(
            "webui.rights",
            false,
            "Monitor Roles enabler");
    @Documentation(category = "Web UI", type = boolean.class)
    public static final ConfOption SSL = new ConfOption("webui.ssl.enable",
            false,
            "Monitor SSL enabler");
    @Documentation(category = "Web UI", type = String.class)
    public static final ConfOption SSL_KEY_LOCATION = new ConfOption(
            "webui.ssl.keystore.location",
            null,
            "Monitor SSL keystore location");
    /**
     * withNoValueInShowConfig hides the keystore password value while the key itself stays listed.
     */
    @Documentation(category = "Web UI", type = String.class)
    public static final ConfOption SSL_KEY_PASSWORD = new ConfOption.ConfOptionBuilder(
            "webui.ssl.keystore.password",
            null,
            "Monitor SSL keystore password"
    )
            .withVisibleInShowConfig(true)
            .withNoValueInShowConfig(true)
            .build();

}
