package com.ixleria.server.auth;

import com.ixleria.server.SharedSessionManager;
import com.ixleria.server.web.CoreWebUtil;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.Authentication;
import org.springframework.security.ui.logout.LogoutHandler;

/**
 * Logout ends the shared session of the IXLERIA_RANDOM_SESSION_UID cookie, so that it no longer
 * restores the login.
 */
public class SharedSessionLogoutHandler implements LogoutHandler {

    public void logout(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
        Cookie cookie = CoreWebUtil.getCookieByName(request, "IXLERIA_RANDOM_SESSION_UID");
        if (cookie != null) {
            SharedSessionManager.getSharedSessionManager().endSession(cookie.getValue());
        }
    }
}
