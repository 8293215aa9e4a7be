/*
 * Validates Hive user credentials against a directory. It rejects blank input itself and hands the
 * rest to the shared LdapAuthentication logic, which reads its settings from the HiveConf through
 * an LdapHiveConfiguration adapter.
 */
package io.lornelix.monitor.authentication;

import com.google.common.annotations.VisibleForTesting;

import io.lornelix.ldap.DirSearchFactory;
import io.lornelix.ldap.LdapAuthentication;
import io.lornelix.ldap.LdapSearchFactory;

import javax.security.sasl.AuthenticationException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hive.service.auth.PasswdAuthenticationProvider;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LdapAuthenticationProviderImpl extends LdapAuthentication implements PasswdAuthenticationProvider {
    private static final Logger LOG = LogManager.getLogger(LdapAuthenticationProviderImpl.class);

    public LdapAuthenticationProviderImpl(HiveConf conf) {
        this(conf, new LdapSearchFactory());
    }

    /**
     * Lets tests supply their own DirSearchFactory; the public constructor uses LdapSearchFactory.
     */
    @VisibleForTesting
    LdapAuthenticationProviderImpl(HiveConf conf, DirSearchFactory searchFactory) {
        super(new LdapHiveConfiguration(conf), searchFactory);
        if (LOG.isDebugEnabled()) {
            LOG.debug("LDAP authentication provider created.");
        }
    }

    @Override
    public void Authenticate(String user, String password) throws AuthenticationException {
        if (StringUtils.isBlank(user)) {
            throw new AuthenticationException("Error validating LDAP user: a null or blank user name has been provided");
        } else if (StringUtils.isBlank(password) || password.getBytes()[0] == 0) {
            throw new AuthenticationException("Error validating LDAP user: a null or blank password has been provided");
        } else {
            super.authenticate(user, password);
        }
    }

}
