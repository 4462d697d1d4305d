package com.ixleria.server.web.servlet;

import com.ixleria.common.rest.ICSTokenCredentials;
import com.ixleria.core.user.Permission;
import com.ixleria.core.user.User;
import com.ixleria.core.user.UserAuthority;
import com.ixleria.server.SharedSessionManager;
import com.ixleria.server.SharedUserPrincipal;
import com.ixleria.server.web.CoreWebUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.springframework.security.Authentication;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.context.SecurityContext;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.ui.session.HttpSessionDestroyedEvent;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Filter that restores the Spring security context from the shared global session identified by the session cookie.
 * <p/>
 * If the cookie is missing or its session is no longer active, the Spring security context is removed from the HTTP
 * session and a session destroyed event is published. Otherwise, the security context is rebuilt from the shared user
 * principal when none is present or when it belongs to a different user.
 */
public class RestoreSessionContext extends GenericFilterBean {
  private static final Logger log = Logger.getLogger(RestoreSessionContext.class);

  /**
   * Session attribute name under which Spring Security keeps the security context.
   */
  private static final String springSecurityContextKey = "SPRING_SECURITY_CONTEXT";


  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
      ServletException {
    // getSession() creates a session when none exists, so the attribute removals below always have
    // a session to act on.
    HttpSession session = ((HttpServletRequest) request).getSession();
    Cookie cwfSessionIdCookie = CoreWebUtil.getCookieByName(
        (HttpServletRequest) request, "IXLERIA_RANDOM_SESSION_UID");

    // A cookie whose value is null is handled like a missing cookie.
    if (cwfSessionIdCookie != null && cwfSessionIdCookie.getValue() != null) {  // has session cookie

      // Get the SessionUID from the cookie
      String storedSessionId = cwfSessionIdCookie.getValue();

      // Check if we have this session
      SharedSessionManager manager = SharedSessionManager.getSharedSessionManager();
      if (!manager.hasActiveSession(storedSessionId)) {

        // Does not have the session, maybe we were just restarted or it expired
        // Need to invalidate the spring session to force a new log in to create a new session
        session.removeAttribute(springSecurityContextKey);
        WebApplicationContextUtils.getWebApplicationContext(request.getServletContext())
            .publishEvent(new HttpSessionDestroyedEvent(((HttpServletRequest) request).getSession()));

        // Pass along to the next filter
        chain.doFilter(request, response);
        // The return keeps the chain from being invoked a second time below.
        return;
      }

      // Load stored session
      SecurityContext securityContext = (SecurityContext) session.getAttribute(springSecurityContextKey);
      SharedUserPrincipal userPrincipal = manager.getPrinicipal(storedSessionId);

      if (securityContext == null) {
        restore(session, userPrincipal, storedSessionId);
      }
      else {
        // There is a spring session, make sure its the same user as the cookie
        Authentication authentication = securityContext.getAuthentication();
        // The context is rebuilt only when both names are known and differ, ignoring case; a
        // context with no authentication is left as it is.
        if (authentication != null && userPrincipal != null &&
            !authentication.getName().equalsIgnoreCase(userPrincipal.getAccountName())) {
          // Some other user now has this session
          restore(session, userPrincipal, storedSessionId);
        }
      }

      // Pass along to the next filter
      chain.doFilter(request, response);
    }
    else // no session cookie was found, just continue chain execution
    {
      log.debug("Unable to get CWFSessionId from cookie, ignore restoring token as this could be the very first request");

      // Same cleanup as for an inactive session: drop the stored context and announce the session
      // as destroyed.
      session.removeAttribute(springSecurityContextKey);
      WebApplicationContextUtils.getWebApplicationContext(request.getServletContext())
          .publishEvent(new HttpSessionDestroyedEvent(((HttpServletRequest) request).getSession()));

      // Pass along to the next filter
      chain.doFilter(request, response);
    }
  }

  /**
   * Restore a user from the cookie info
   *
   * @param session          session to restore into
   * @param userPrincipal       cwf credential
   * @param storedSessionId the session UID from the session cookie
   */
  private void restore(HttpSession session, SharedUserPrincipal userPrincipal, String storedSessionId) {
    try {
      User user = CoreWebUtil.getUser(userPrincipal);

      // Grants must be set on the user before the token below reads user.getAuthorities().
      addUserGrants(user);

      Authentication authentication = new UsernamePasswordAuthenticationToken(user,
          new ICSTokenCredentials(user.getServiceToken()), user.getAuthorities());

      // This is the current thread's context; the same object is stored in the session so later
      // requests can reload it.
      SecurityContext securityContext = SecurityContextHolder.getContext();
      securityContext.setAuthentication(authentication);

      // storing the credential in http session
      session.setAttribute(springSecurityContextKey, securityContext);

      // storing the global session id in the http session
      session.setAttribute("USER_GLOBAL_SESSION_ID", storedSessionId);
    }
    catch (IOException e) {
      // On failure the session is left unchanged and the request still continues down the chain
      // without a restored context.
      log.error("Unable to restore security context. Principal=" + userPrincipal, e);
    }
  }


  public static void addUserGrants(User user) {
    List<GrantedAuthority> grants = new ArrayList<GrantedAuthority>();

    // Every user gets ROLE_USER, even one with no permissions.
    grants.add(new UserAuthority(user, "ROLE_USER")); // everyone is a user

    if (user.isProductAdmin("IxleriaDashboard", "firstinstance")) {
      grants.add(new UserAuthority(user, "ROLE_DashboardAdministrator"));
    }

    for (Permission perm : user.getPermissions()) {
      // Each permission role is prefixed, so a role "Viewer" becomes "ROLE_Viewer"; duplicate
      // roles are not removed.
      grants.add(new UserAuthority(user, "ROLE_" + perm.getRole()));
    }

    // Replaces any authorities the user already had.
    user.setGrantedAuthorities(grants.toArray(new GrantedAuthority[grants.size()]));
  }
}
