/*
 * Checks a user name and password against Microsoft's identity platform by asking for a User.Read
 * token through the username-password flow of a public client. A login succeeds when the token
 * request completes; the token itself is dropped. The client is built once per instance in the
 * constructor from the given application id and the organizations authority, and each Authenticate
 * call reuses it.
 */
package io.lornelix.monitor.authentication;

import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.PublicClientApplication;
import com.microsoft.aad.msal4j.UserNamePasswordParameters;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Future;

import javax.security.sasl.AuthenticationException;

import org.apache.hive.service.auth.PasswdAuthenticationProvider;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class AzureADAuthenticationProviderImpl implements PasswdAuthenticationProvider {

    private static final Logger LOGGER = LogManager.getLogger(AzureADAuthenticationProviderImpl.class);
    public static final String AUTHORITY = "https://login.microsoftonline.com/organizations";
    private PublicClientApplication app;

    public AzureADAuthenticationProviderImpl(String appId) {
        try {
            // If the authority URL is rejected, app stays null and each later Authenticate call
            // fails with an AuthenticationException, since the constructor itself does not throw.
            app = PublicClientApplication.builder(appId).authority(AUTHORITY).build();
        } catch (MalformedURLException e) {
            LOGGER.error("Azure Active Directory provider implementation instantiation has failed", e);
        }
    }

    @Override
    public void Authenticate(String username, String password) throws AuthenticationException {
        try {
            // Any exception from the token request, including a null password or a missing client,
            // is wrapped in one AuthenticationException.
            getAccessToken(username, password);
        } catch (Exception e) {
            throw new AuthenticationException("Can't retrieve Active Directory access token with given credentials.", e);
        }
    }

    private IAuthenticationResult getAccessToken(String username, String password) throws Exception {
        Set<String> scopes = Collections.singleton("User.Read");
        UserNamePasswordParameters parameters = UserNamePasswordParameters.builder(scopes, username, password.toCharArray()).build();
        Future<IAuthenticationResult> result = this.app.acquireToken(parameters);
        // Blocks until the token request finishes; a rejected login surfaces here as an
        // ExecutionException.
        return result.get();
    }
}
