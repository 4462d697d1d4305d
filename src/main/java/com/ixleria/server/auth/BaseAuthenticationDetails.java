package com.ixleria.server.auth;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.ui.WebAuthenticationDetails;

/**
 * The details of a web login: the remote address and the HTTP session.
 */
public class BaseAuthenticationDetails extends WebAuthenticationDetails {

    private static final long serialVersionUID = 1L;

    public BaseAuthenticationDetails(HttpServletRequest request) {
        super(request);
    }
}
