/*
 * Adapts a HiveConf to the LdapConfiguration interface by forwarding each lookup to it unchanged,
 * so the LDAP code reads Hive settings without depending on HiveConf directly.
 */
package io.lornelix.monitor.authentication;

import io.lornelix.commons.LdapConfiguration;

import java.util.Collection;

import org.apache.hadoop.hive.conf.HiveConf;

public class LdapHiveConfiguration implements LdapConfiguration {

    private final HiveConf conf;

    public LdapHiveConfiguration(HiveConf conf) {
        this.conf = conf;
    }

    @Override
    public String get(String parameter, String defaultValue) {
        return conf.get(parameter, defaultValue);
    }

    @Override
    public Collection<String> getStringCollection(String value) {
        return conf.getStringCollection(value);
    }
}
