/*
 * Declares preview Atlas and debug options. The Atlas password passes through RSA helpers whenever
 * the option's value is moved in or out of its stored form. ConfOptions.updateValue persists
 * transformOut(value), so a dynamically set password is written encrypted by passwordOut.
 */
package io.lornelix.conf;

import io.lornelix.atlas.IndeximaAtlasFactory;
import io.lornelix.digest.Crypto;

public class ConfPreviewOptions {

    /**
     * Changes go through atlasEnable, which stores the flag and then asks the Atlas factory to
     * update its configuration.
     */
    @Documentation(category = "Preview", subCategory = "Atlas", type = Boolean.class)
    public static final ConfOption ATLAS_ENABLE = new ConfOption.ConfOptionBuilder("atlas.enable", false,
            "Atlas enabler.")
            .withVisibleInShowConfig(true)
            .withSetter(v -> atlasEnable(v))
            .build();
    @Documentation(category = "Preview", subCategory = "Atlas", type = String.class)
    public static final ConfOption ATLAS_USER = new ConfOption.ConfOptionBuilder("atlas.user", null,
            "Atlas user name.")
            .withVisibleInShowConfig(true)
            .withDynamic(true)
            .build();
    /**
     * withTransform receives passwordIn and passwordOut as the two conversion functions for this
     * value.
     */
    @Documentation(category = "Preview", subCategory = "Atlas", type = String.class)
    public static final ConfOption ATLAS_PASSWORD = new ConfOption.ConfOptionBuilder("atlas.password", null,
            "Atlas password")
            .withVisibleInShowConfig(true)
            .withNoValueInShowConfig(true)
            .withDynamic(true)
            .withTransform(ConfPreviewOptions::passwordIn, ConfPreviewOptions::passwordOut)
            .build();

    @Documentation(category = "Debug", type = boolean.class)
    public static final ConfOption USE_JDBC_POOL = new ConfOption.ConfOptionBuilder("debug.use.jdbc.pool", false,
            "Enable the JDBC connection pool to reuse connections.")
            .withVisibleInShowConfig(false)
            .withDynamic(true)
            .build();

    @Documentation(category = "Debug", type = boolean.class)
    public static final ConfOption NO_SF_STREAM = new ConfOption.ConfOptionBuilder("snowflake.no-stream", false,
            "Disable use of Snowflake stream.")
            .withVisibleInShowConfig(false)
            .withDynamic(true)
            .build();

    /**
     * Stores the override before calling updateConfig, which takes no argument.
     */
    static void atlasEnable(String v) {
        ATLAS_ENABLE.setOverride(v);
        IndeximaAtlasFactory.getInstance().updateConfig();
    }

    /**
     * Encrypts with RSA. Any exception from Crypto is wrapped in a RuntimeException that keeps the
     * original as its cause.
     */
    public static String passwordOut(final String value) {
        try {
            return Crypto.encryptRSA(value);
        } catch (Exception ex) {
            throw new RuntimeException("Unable to encode password.", ex);
        }
    }

    /**
     * Decrypts with RSA, the reverse of passwordOut; failures are wrapped the same way.
     */
    public static String passwordIn(final String value) {
        try {
            return Crypto.decryptRSA(value);
        } catch (Exception ex) {
            throw new RuntimeException("Unable to decode password.", ex);
        }
    }
}
