/*
 * Starts authentication when Spring Security rejects an unauthenticated request. If the URI
 * contains "j_negotiate_check", the Waffle provider collection adds its challenge and a 401 is
 * sent. Otherwise the user is sent to the logout URL when the credentials have expired, or to the
 * parent's login-page redirect. For those non-negotiate requests, the full requested URL and its
 * query are then stored in the session under LoginRedirectFilter.LAST_URL_REDIRECT_KEY, where
 * LoginRedirectFilter reads them back after login. Login-form URLs are made absolute from the
 * request's scheme, server name and port.
 */
package com.ixleria.server.web.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.security.AuthenticationException;
import org.springframework.security.CredentialsExpiredException;
import org.springframework.security.ui.webapp.AuthenticationProcessingFilterEntryPoint;
import org.springframework.security.util.RedirectUrlBuilder;

import waffle.servlet.spi.SecurityFilterProviderCollection;

public class ExtendedAuthenticationProcessingFilterEntryPoint extends AuthenticationProcessingFilterEntryPoint {
    /**
     * Needed only for negotiate requests: if it is still null when one arrives, commence logs an
     * error and throws a ServletException instead of answering.
     */
    private SecurityFilterProviderCollection provider;
    private static Logger logger = Logger.getLogger(ExtendedAuthenticationProcessingFilterEntryPoint.class);

    /**
     * @return the provider
     */
    public SecurityFilterProviderCollection getProvider() {
        return provider;
    }

    /**
     * @param value the provider to set
     */
    public void setProvider(SecurityFilterProviderCollection value) {
        this.provider = value;
    }

    @Override
    public void commence(ServletRequest request, ServletResponse response,
            AuthenticationException ex) throws IOException, ServletException {
        
        HttpServletRequest servletRequest = (HttpServletRequest) request;
        // This if block is to handle negotiate request.
        if (servletRequest.getRequestURI().contains("j_negotiate_check")) {
            if (provider == null) {
                logger.error("Unable to NegotiateEntryPoint Provider. Can't proceed with windows authentication.");
                throw new ServletException("Missing NegotiateEntryPoint.Provider");
            }

            HttpServletResponse servletResponse = (HttpServletResponse) response;
            // The providers write their challenge headers to the response first, so they are in
            // place before sendError sends the 401.
            provider.sendUnauthorized(servletResponse);
            servletResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            servletResponse.setHeader("Connection", "keep-alive");
            servletResponse.flushBuffer();
            // Returning here means a negotiate request never stores a redirect URL in the session.
            return;

        } else { // Normal request handling that need to show login page
            if(ex instanceof CredentialsExpiredException){ // This block is to check if the user Credentials is expired. This is mostly because the user is deleted from the backend. In this case there is no point in showing the Login Page. So redirect the user to j_spring_security_logout to clear the session and redirect the user to Login Page.
                logger.error("The user Credentials is expired. This is mostly because the user is deleted from the backend. Redirecting the user to login page.", ex);
                HttpServletResponse httpresponse = (HttpServletResponse) response;
                // This path is relative to the server root, not to the context path, and the login
                // form is skipped for this case.
                httpresponse.sendRedirect("/j_spring_security_logout");
            }
            else{
                // The parent sends the browser to the login form, and the URL it uses comes from
                // determineUrlToUseForThisRequest below.
                super.commence(request, response, ex);
            }
        }
        String redirectUrl = servletRequest.getRequestURL().toString();
        String queryString = servletRequest.getQueryString();
        if (queryString != null) {
            redirectUrl += "?" + queryString;
        }
        
        logger.info("Setting redirect URL in session. Redirect URL=" + redirectUrl);
        servletRequest.getSession().setAttribute(LoginRedirectFilter.LAST_URL_REDIRECT_KEY,
                redirectUrl);
    }

    @Override
    protected String determineUrlToUseForThisRequest(
            HttpServletRequest request, HttpServletResponse response,
            AuthenticationException exception) {
        logger.info("Inside determineUrlToUseForThisRequest, request URI=" + request.getRequestURI());
        // The parent supplies the configured login form URL. The query of the current request is
        // added to it, e.g. "/login.jsp" with query "a=1" becomes "/login.jsp?a=1".
        String url = super.determineUrlToUseForThisRequest(request, response, exception); 
        String query = request.getQueryString();
        if(query != null) {
            url = url + "?" + query; 
        }
        logger.info("Login form URL for this request=" + url);
        return buildAbsoluteURL(request, url, query); 
    }
    
    /**
     * Builds the login-page redirect through determineUrlToUseForThisRequest, so the redirect gets
     * the same query string and absolute URL.
     */
    protected String buildRedirectUrlToLoginPage(HttpServletRequest request,
            HttpServletResponse response,
            AuthenticationException authException) {
        return determineUrlToUseForThisRequest(request, response, authException);

    }

    private String buildAbsoluteURL(HttpServletRequest request, String URL, String query) {
        RedirectUrlBuilder urlBuilder = new RedirectUrlBuilder();
        urlBuilder.setScheme(request.getScheme());
        urlBuilder.setServerName(request.getServerName());
        urlBuilder.setPort(request.getServerPort());
        // With an empty context path, the whole login URL goes in as the servlet path and the
        // result is relative to the server root.
        urlBuilder.setContextPath("");
        urlBuilder.setServletPath(URL);
        return urlBuilder.getUrl();
    }

}
