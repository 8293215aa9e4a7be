/*
 * Authenticates users in one of two ways: Basic credentials checked through a Hive password
 * provider, or a Base64 Kerberos service ticket accepted with GSS-API under the Hadoop login
 * identity. loginUser picks the path from the Authorization value and reports failure as a string
 * starting with _KO_: instead of throwing. Successful Kerberos logins are cached in husers, keyed
 * by the raw ticket string, and a background thread started in the static block evicts entries
 * older than one day. authenticateLDAP and createLDAPProvider choose between a plain LDAP provider
 * and an Azure AD provider based on the configured LDAP URL.
 */
package io.lornelix.admin;

import io.lornelix.Base;
import io.lornelix.exec.Executor;
import io.lornelix.file.HadoopFile;
import io.lornelix.hive.IAuth;
import io.lornelix.monitor.authentication.AzureADAuthenticationProviderImpl;
import io.lornelix.monitor.authentication.LdapAuthenticationProviderImpl;

import java.security.PrivilegedAction;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.sasl.AuthenticationException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.authentication.util.KerberosName;
import org.apache.hive.service.auth.AuthenticationProviderFactory;
import org.apache.hive.service.auth.PasswdAuthenticationProvider;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

public class Auth implements IAuth {
    private final static Logger LOGGER = LogManager.getLogger(Auth.class);

    /**
     * Matched with a case-sensitive startsWith in createLDAPProvider, so any URL not beginning
     * with exactly this text takes one of the other branches.
     */
    private final static String LDAP_PREFIX_PROTOCOL = "ldap://";
    /**
     * custom variable from HiveConf for Azure Active Directory Authentication
     */
    private final static String HIVE_CUSTOM_VAR_AZURE_APP_ID = "azure.identity.application";


    /**
     * Maps ticket string to user. A hit in loginKerberos returns the stored name without running
     * GSS-API again, so the same ticket is accepted until the cleaner removes it.
     */
    private static ConcurrentHashMap<String,User> husers=new ConcurrentHashMap<String,User>();

    static{
        org.apache.hadoop.conf.Configuration cparam=new org.apache.hadoop.conf.Configuration();
        cparam.addResource("hive-site.xml");
        //cleaner
        new Thread(){
            public void run(){
                while (true) {
                    Executor.pause(3600000);
                    long time=System.currentTimeMillis();
                    for(Map.Entry<String,User> e:husers.entrySet()) {
                        if(time-e.getValue().time>86400000) husers.remove(e.getKey());
                    }
                }
            }
        }.start();
    }

    /**
     * The cached short name plus its creation time, which the cleaner compares against the clock.
     */
    static class User {
        String name;
        long time;

        User(String user) {
            name = user;
            time = System.currentTimeMillis();
        }
    }

    /**
     * Chooses the provider from HIVE_SERVER2_AUTHENTICATION: LDAP goes to this project's
     * LdapAuthenticationProviderImpl, and any other method goes to Hive's factory. Any exception,
     * whether from resolving the method or from Authenticate, becomes false, so a bad password and
     * a misconfiguration look the same to callers.
     */
    public static boolean loginLDAP(String user,String pass,HiveConf cparam) {
        try {
            String authType = cparam.getVar(HiveConf.ConfVars.HIVE_SERVER2_AUTHENTICATION);
            AuthenticationProviderFactory.AuthMethods authMethod = AuthenticationProviderFactory.AuthMethods.getValidAuthMethod(authType);

            PasswdAuthenticationProvider pprovider;
            if (authMethod == AuthenticationProviderFactory.AuthMethods.LDAP) {
                pprovider = new LdapAuthenticationProviderImpl(cparam);
            } else {
                pprovider = AuthenticationProviderFactory.getAuthenticationProvider(authMethod, cparam);
            }
            pprovider.Authenticate(user, pass);
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }

    public static String loginKerberos(final String tgs) {
        // The cache is checked before decoding, so a repeated ticket never reaches the UGI or GSS
        // code.
        User user=husers.get(tgs);
        if(user!=null) {
            Base.log("Re-login Kerberos user "+user.name);
            return user.name;
        }

        Base.log("Login Kerberos with ticket");
        final byte[] serviceTicket=new Base64(0).decode(tgs);

        try {
            org.apache.hadoop.security.UserGroupInformation ugi=HadoopFile.getUGI();
            // Without a service identity no ticket can be accepted, so the login fails with null.
            if (ugi==null) return null;

            // Runs the acceptance as the service user so that GSS-API can find that user's keytab
            // credentials.
            return ugi.doAs(new java.security.PrivilegedAction<String>(){
                public String run() {
                    GSSContext context = null;
                    try {
                        GSSManager manager = GSSManager.getInstance();

                        // A null credential makes GSS-API use the default acceptor credentials of
                        // the current Subject, which doAs supplies.
                        context = manager.createContext((GSSCredential)null);

                        context.acceptSecContext(serviceTicket, 0, serviceTicket.length);
                        // The initiator principal is reduced by Hadoop's name rules; with default
                        // rules, alice@REALM in the service's own realm becomes alice.
                        String user=new org.apache.hadoop.security.authentication.util.KerberosName(context.getSrcName().toString()).getShortName();
                        // Caching happens only after a successful accept, so failed tickets are
                        // retried in full on every call.
                        husers.put(tgs,new User(user));
                        Base.log("Login Kerberos user "+user);
                        return user;
                    }
                    catch(Throwable e) {
                        Base.log(e);
                        return null;
                    }
                    finally {
                        if (context!=null) {
                            // Failures in dispose are swallowed so they cannot replace the user
                            // name or null already chosen.
                            try { context.dispose(); } catch (Throwable t) { }
                        }
                    }
                }
            });
        }
        catch(Throwable e) {
            Base.log(e);
            return null;
        }
    }

    /**
     * Returns either a user name or _KO_: followed by a reason, and never null. For Basic, the
     * part after "Basic " is Base64-decoded and split at the first colon only, so bob:se:cret
     * yields user bob and password se:cret. Any other value is treated as a Kerberos ticket.
     */
    public static String loginUser(String authorization) {
        String error=null,user=null;
        if(authorization.startsWith("Basic ")) {
            String[] tab=new String(new org.apache.commons.codec.binary.Base64(0).decode(authorization.substring(6))).split(":", 2);
            // A decoded value with no colon, or with an empty password, is rejected before LDAP is
            // contacted.
            if (tab.length<2 || tab[1].isEmpty()) error="Login or password is missing";
            else {
                user=tab[0];
                // A fresh HiveConf is built on every call, so the provider is chosen from the
                // configuration loaded at that moment.
                if(!Auth.loginLDAP(user,tab[1],new HiveConf())) error="Login with LDAP failed";
            }
        }
        else {
            user=Auth.loginKerberos(authorization);
            if(user==null) error="Login with Kerberos failed";
        }
        if (error!=null) return "_KO_:"+error;
        return user;
    }

    @Override
    public void authenticateLDAP(Object conf, String username, String password) throws AuthenticationException {
        // The conf argument must be a HiveConf, otherwise the cast throws ClassCastException
        // before any provider is created.
        HiveConf hiveConf = (HiveConf) conf;
        PasswdAuthenticationProvider pprovider = createLDAPProvider(hiveConf);
        LOGGER.debug("Used provider implementation: " + pprovider.getClass());
        pprovider.Authenticate(username, password);
    }

    public static PasswdAuthenticationProvider createLDAPProvider(HiveConf hiveConf) throws AuthenticationException {
        String ldapURL = hiveConf.getVar(HiveConf.ConfVars.HIVE_SERVER2_PLAIN_LDAP_URL);
        if (ldapURL.startsWith(LDAP_PREFIX_PROTOCOL)) {
            return new LdapAuthenticationProviderImpl(hiveConf);
        } else if (ldapURL.startsWith("https://login.microsoftonline.com/organizations")) {
            String azureAdAppId = hiveConf.get(HIVE_CUSTOM_VAR_AZURE_APP_ID);
            if (StringUtils.isEmpty(azureAdAppId)) {
                // A missing or empty application id is reported as IllegalArgumentException, not
                // as an authentication failure.
                throw new IllegalArgumentException("Azure app id should be define in Hive Conf: " + HIVE_CUSTOM_VAR_AZURE_APP_ID);
            }
            return new AzureADAuthenticationProviderImpl(azureAdAppId);
        }
        throw new AuthenticationException("LDAP Provider implementation not found for URL: " + ldapURL);
    }

}
