/*
 * Turns a form login into an authenticated token. The account and password go to UserFacade, the
 * core's User becomes the principal, and the service token is wrapped as the credentials.
 */
package com.ixleria.server.auth;

import com.ixleria.common.rest.ICSTokenCredentials;
import com.ixleria.common.rest.RestException;
import com.ixleria.core.facade.UserFacade;
import com.ixleria.core.user.AuthenticatedUser;
import com.ixleria.core.user.User;
import com.ixleria.server.web.servlet.RestoreSessionContext;

import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.BadCredentialsException;
import org.springframework.security.providers.AuthenticationProvider;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

/**
 * Form login: the core services check the account and password. The principal is the core's User,
 * with its expiry and the grants a restored session gets.
 */
public class CoreAuthenticationProvider implements AuthenticationProvider {

    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        AuthenticatedUser authUser;
        try {
            // String.valueOf turns a null password into the text null rather than failing.
            authUser = UserFacade.authenticateUser(authentication.getName(), String.valueOf(authentication.getCredentials()));
        } catch (RestException e) {
            // Any core failure, a refusal or an unreachable core alike, becomes a bad-credentials
            // failure.
            throw new BadCredentialsException("The core services refused the login of " + authentication.getName(), e);
        }
        User user = authUser.getUser();
        // The expiry comes beside the user in the answer; copying it onto the user makes
        // isTokenExpired and isCredentialsNonExpired reflect this login.
        user.setExpiryTime(authUser.getExpiryTime());
        // Grants must be added before the token is built, because the token takes the user's
        // authorities as they are at that moment.
        RestoreSessionContext.addUserGrants(user);
        UsernamePasswordAuthenticationToken result = new UsernamePasswordAuthenticationToken(user,
                new ICSTokenCredentials(user.getServiceToken()), user.getAuthorities());
        result.setDetails(authentication.getDetails());
        return result;
    }

    @SuppressWarnings("rawtypes")
    public boolean supports(Class authentication) {
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
