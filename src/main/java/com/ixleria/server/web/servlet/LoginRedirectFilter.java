/*
 * Filter that sends a newly logged-in user back to the URL saved by the authentication entry
 * point. It also ties the session timeout to the user's expiry time and forces a logout once the
 * user's token has expired. On each request it reads the saved URL from the session and replaces
 * an excluded URL with "/". Then, for a current user who is not anonymous and has a pending URL,
 * it removes the key, sets the timeout and redirects. Requests that are not redirected continue
 * down the chain.
 */
package com.ixleria.server.web.servlet;

import com.ixleria.GlobalUtil;
import com.ixleria.core.user.User;
import com.ixleria.server.web.CoreWebUtil;
import com.ixleria.server.web.WebConstants;
import com.ixleria.server.web.session.SessionUtil;

import java.io.IOException;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import mazz.i18n.LoggerFactory;

import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContext;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.anonymous.AnonymousAuthenticationToken;

public class LoginRedirectFilter implements Filter {

    protected final static mazz.i18n.Logger logger = LoggerFactory.getLogger(LoginRedirectFilter.class);
    private static final org.apache.log4j.Logger log = org.apache.log4j.Logger
    .getLogger(LoginRedirectFilter.class);

    /**
     * The key is built from the class name. ExtendedAuthenticationProcessingFilterEntryPoint
     * writes to this key and this filter reads it and removes it.
     */
    public static final String LAST_URL_REDIRECT_KEY = LoginRedirectFilter.class
            .getName() + "LAST_URL_REDIRECT";

    private static final String[] REDIRECT_EXCLUSION_REGEXS = WebConstants.REDIRECT_EXCLUSION_REGEXS; 
    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Filter#destroy()
     */
    @Override
    public void destroy() {
        // Nothing to do

    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp,
            FilterChain chain) throws IOException, ServletException {
        // getSession() creates a session if there is none, so the lookup below always has a
        // session to read.
        HttpSession session = ((HttpServletRequest) req).getSession();
        String redirectUrl = (String) session
                .getAttribute(LAST_URL_REDIRECT_KEY);
        
        // If the redirect URL from the session is one of the excluded URLs then redirect the user to the home page instead. 
        if (redirectUrl == null || redirectUrl.trim().isEmpty()) {
            // Handle the negotiate redirect URL
            if (((HttpServletRequest) req).getRequestURI().contains("j_negotiate_check")) {
                // With nothing saved, only the negotiate check gets a target ("/"). For any other
                // request redirectUrl stays null, so no redirect happens below.
                redirectUrl = "/";
            }
        } else if(CoreWebUtil.isExcludedRedirect(redirectUrl, REDIRECT_EXCLUSION_REGEXS)){
            // A saved URL that matches an exclusion pattern is replaced by the root page, not
            // reopened.
            redirectUrl = "/";
        }
        
        log.debug("Login Redirect URL="
                + (redirectUrl == null ? "is Empty" : redirectUrl));

        User loggedUser = CoreWebUtil.getCurrentUser();
        if (loggedUser != null) {
            // Dashboard visibility is recorded for every request by a known user, before any
            // redirect or logout decision.
            SessionUtil.setDbaVisibilityForUser(loggedUser, req);

            // The key is removed before redirecting, so the saved URL is used once. The next
            // request has no pending URL and falls through to the timeout refresh branch.
            if (isAuthenticated() && redirectUrl != null) {
                // Redirect the user to the redirectURL
                session.removeAttribute(LAST_URL_REDIRECT_KEY);
                // Set the max inactive interval from the user's expiry time
                session.setMaxInactiveInterval(GlobalUtil
                        .getDifferenceInSeconds(new Date(), loggedUser.getExpiryTime()));
                // If the redirectUrl is empty or excluded then send it to
                // the home page
                if (redirectUrl.trim().isEmpty()) {
                    redirectUrl = "/";
                } else if(CoreWebUtil.isExcludedRedirect(redirectUrl, REDIRECT_EXCLUSION_REGEXS)){
                    redirectUrl = "/";
                }
                log.debug("User=" + loggedUser.getAccount()
                        + ". Redirecting to URL=" + redirectUrl
                        + " and setting MaxInactiveInterval="
                        + session.getMaxInactiveInterval());
                ((HttpServletResponse) resp).sendRedirect(redirectUrl);
                // A redirect ends the request here, and the rest of the chain is not called.
                return;
            } else if (isAuthenticated() && !loggedUser.isTokenExpired()) { // This block is to modify the
                // MaxInactive interval for an already
                // authenticated user
                session.setMaxInactiveInterval(GlobalUtil
                        .getDifferenceInSeconds(new Date(), loggedUser.getExpiryTime()));
                log.debug("User=" + loggedUser.getAccount()
                        + " is authenitcated, resetting MaxInactiveInterval="
                        + session.getMaxInactiveInterval());
            } else if (isAuthenticated() && loggedUser.isTokenExpired()) {
                // Force the user to logout as the token has expired.
                log.info("Forcing user =" + loggedUser.getAccount()
                        + " to logout as his/her token has been expired");
                ((HttpServletResponse) resp)
                        .sendRedirect("/j_spring_security_logout");
                // The logout redirect also ends the request without calling the chain.
                return;
            }

            // Reached when no branch above redirected: an anonymous token, or an authenticated
            // user with no pending URL and a valid token.
            chain.doFilter(req, resp);
        } else {
            log.debug("Unauthenticated request to URI="
                    + ((HttpServletRequest) req).getRequestURL());
            // Requests with no current user pass through unchanged, and a saved URL stays in the
            // session.
            chain.doFilter(req, resp);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    @Override
    public void init(FilterConfig config) throws ServletException {
        // Nothing to do
    }

    // Checks whether the current user is authenticated, i.e. not anonymous.
    protected boolean isAuthenticated() {
        SecurityContext context = SecurityContextHolder.getContext();
        Authentication authentication = context.getAuthentication();

        log.debug("User is="
                + ((authentication instanceof AnonymousAuthenticationToken) ? "anonymous"
                        : "authenticated"));
        // Only an AnonymousAuthenticationToken counts as unauthenticated. A null authentication is
        // not an instance, so it returns true.
        return !(authentication instanceof AnonymousAuthenticationToken);
    }

}
