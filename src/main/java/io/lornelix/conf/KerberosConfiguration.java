/*
 * Resolves the Kerberos principal and keytab once, at class load, and exposes them through two
 * getters. The legacy kerberos.user and kerberos.keytab values are still read and only trigger a
 * warning. When HiveServer2 authentication in HiveConf is KERBEROS and either legacy value is
 * empty, both are taken from the HiveConf principal and keytab settings instead.
 */
package io.lornelix.conf;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KerberosConfiguration {

    // LOGGER

    private static final Logger LOGGER = LogManager.getLogger(KerberosConfiguration.class);

    // KERBEROS

    private static final String KERBEROS_USER;
    private static final String KERBEROS_KEYTAB;

    static {
        String user = ConfigurationProperties.getProperty("kerberos.user");
        if (StringUtils.isNotEmpty(user)) {
            LOGGER.warn("Configuration parameter \"kerberos.user\" isn't used anymore and should be put in hive-site" +
                    ".xml under \"hive.server2.authentication.kerberos.principal\"");
        }

        String keytab = ConfigurationProperties.getProperty("kerberos.keytab");
        if (StringUtils.isNotEmpty(keytab)) {
            LOGGER.warn("Configuration parameter \"kerberos.keytab\" isn't used anymore and should be put in hive-site" +
                    ".xml under \"hive.server2.authentication.kerberos.keytab\"");
        }

        final HiveConf hiveConf = new HiveConf();
        if (hiveConf.getVar(HiveConf.ConfVars.HIVE_SERVER2_AUTHENTICATION).equalsIgnoreCase("KERBEROS")
                && (StringUtils.isEmpty(user) || StringUtils.isEmpty(keytab))) {
            user = hiveConf.getVar(HiveConf.ConfVars.HIVE_SERVER2_KERBEROS_PRINCIPAL);
            keytab = hiveConf.getVar(HiveConf.ConfVars.HIVE_SERVER2_KERBEROS_KEYTAB);
        }

        // Values are trimmed and a null stays null. When authentication is not KERBEROS, the
        // legacy values are kept as read.
        KERBEROS_USER = user != null ? user.trim() : null;
        KERBEROS_KEYTAB = keytab != null ? keytab.trim() : null;
    }

    public static String kerberosUser() {
        return KERBEROS_USER;
    }

    public static String kerberosKeytab() {
        return KERBEROS_KEYTAB;
    }

}
