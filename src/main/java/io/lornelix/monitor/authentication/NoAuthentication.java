/*
 * Accepts a login only when the user name and password are both non-empty and equal, for example
 * user "admin" with password "admin". Any other pair raises an AuthenticationException whose
 * message names the failed check.
 */
package io.lornelix.monitor.authentication;

import javax.security.sasl.AuthenticationException;

import org.apache.hive.service.auth.PasswdAuthenticationProvider;

public class NoAuthentication implements PasswdAuthenticationProvider {
    @Override
    public void Authenticate(String user, String password) throws AuthenticationException {
        if (user == null || user.isEmpty())
            throw new AuthenticationException("User should not be empty.");
        if (password == null || password.isEmpty())
            throw new AuthenticationException("Password shuld not be empty.");
        if (!user.equals(password))
            throw new AuthenticationException("Credential error.");
    }
}
