/*
 * Extends Spring Security's form-login filter to set up shared session state after a successful
 * login. The constructor installs a custom target URL resolver and asks for the session to be
 * invalidated on login, with its attributes migrated. On success with a User principal, it writes
 * a cookie holding the Base64 username and, if one is selected, the locale. It also registers a
 * fresh random session id with the shared session manager, stores that id in the session and
 * returns it in its own cookie, all before the parent's success handling runs. Failed logins are
 * logged and passed to the parent.
 */
package com.ixleria.server.web.servlet;

import com.ixleria.core.user.User;
import com.ixleria.server.SharedSessionManager;
import com.ixleria.server.SharedUserPrincipal;
import com.ixleria.server.auth.BaseAuthenticationDetails;
import com.ixleria.server.web.CoreWebUtil;
import com.ixleria.server.web.WebConstants;
import com.ixleria.server.web.session.SessionUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;
import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

public class AuthenticationProcessingFilter extends org.springframework.security.ui.webapp.AuthenticationProcessingFilter {

    protected static final Logger logger = Logger.getLogger(AuthenticationProcessingFilter.class);

    public AuthenticationProcessingFilter() {
        setTargetUrlResolver(new ExtendedTargetUrlResolver());
        setInvalidateSessionOnSuccessfulAuthentication(true);
        setMigrateInvalidatedSessionAttributes(true);
    }

    @Override
    protected void onSuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response, Authentication authResult) throws IOException {
        Object principal = authResult.getPrincipal();

        if (principal instanceof User) {
            User user = (User) principal;
            Locale selectedLocale = SessionUtil.getSelectedLocale();
            // Reuses the request's existing cookie of this name so its value is replaced;
            // otherwise a new version-1 cookie is created.
            Cookie cookie = CoreWebUtil.getCookieByName(request, "ixleria-cwf-session");

            if (cookie == null) {
                cookie = new Cookie("ixleria-cwf-session", null);
                cookie.setVersion(1);
            }

            // The cookie is written for every User principal, whatever this message says about
            // remember-me.
            logger.debug("Remember Me is enabled, creating cookie to set username for user=" + user.getAccount());
            cookie.setMaxAge(WebConstants.COOKIE_MAX_AGE);

            // Example: user "ann" with locale en_US gives
            // "ixleria-cwf-username--YW5u:ixleria-cwf-selectedLocale--en_US". Without a selected
            // locale, only the part before the colon is written.
            StringBuilder cookieValueBuilder = new StringBuilder();
            cookieValueBuilder.append("ixleria-cwf-username");
            cookieValueBuilder.append("--");
            String userName = user.getUsername();
            cookieValueBuilder.append(DatatypeConverter.printBase64Binary(userName.getBytes(StandardCharsets.UTF_8)));

            if (selectedLocale != null) {
                cookieValueBuilder.append(":");
                cookieValueBuilder.append("ixleria-cwf-selectedLocale");
                cookieValueBuilder.append("--");
                cookieValueBuilder.append(selectedLocale.toString());
            }

            cookie.setValue(cookieValueBuilder.toString());

            // One random UUID links the session attribute, the shared session manager entry and
            // the IXLERIA_RANDOM_SESSION_UID cookie, so all three must carry the same value.
            String secureRandomSessionId = UUID.randomUUID().toString();
            request.getSession().setAttribute("USER_GLOBAL_SESSION_ID", secureRandomSessionId);

            // The shared principal records the stringified user, the expiry time in milliseconds,
            // the service token, the user type and the account.
            SharedUserPrincipal sharedUserPrincipal = new SharedUserPrincipal(CoreWebUtil.stringifiedUser(user),
                    user.getExpiryTime().getTime(),
                    user.getServiceToken(),
                    user.getUserTypeString(),
                    user.getAccount());
            SharedSessionManager manager = SharedSessionManager.getSharedSessionManager();
            manager.registerNewSession(secureRandomSessionId, sharedUserPrincipal);

            // No max age is set on this cookie, so it is kept only for the browser session.
            response.addCookie(new Cookie("IXLERIA_RANDOM_SESSION_UID", secureRandomSessionId));
            logger.debug("Adding cookie in response. Name=" + cookie.getName() + "&Value=" + cookie.getValue() + "&MaxAge=" + cookie.getMaxAge());
            response.addCookie(cookie);
        }

        // The parent's success handling runs for every principal type, not only for User.
        super.onSuccessfulAuthentication(request, response, authResult);
    }


    @Override
    protected void onUnsuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response, AuthenticationException failed) throws IOException {
        // Logs the principal taken from the failed attempt's authentication request.
        logger.warn("Login Failure - user: " + failed.getAuthentication().getPrincipal().toString());
        super.onUnsuccessfulAuthentication(request, response, failed);
    }

    protected void setDetails(HttpServletRequest request, UsernamePasswordAuthenticationToken authRequest) {
        // Each login attempt's token receives details built from its own request.
        authRequest.setDetails(new BaseAuthenticationDetails(request));
    }
}
