/*
 * A servlet filter that lets each request through, rejects it with 403, or redirects it. It first
 * passes any path with a file extension under a second segment without checks. It then reads the
 * URI as either a product URL of the form /webUrl/instance/page or a single-segment CWF URL;
 * isPatternMatched makes sure only the first matching form is used. With a User principal in the
 * Spring Security context, it applies the administration-area checks and then asks an
 * AccessControlledSection, built from the product list, whether the user may reach a known web
 * URL. Requests that no rule stops continue down the filter chain.
 */
package com.ixleria.server.web.servlet;

import com.google.common.base.Strings;
import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.core.user.User;
import com.ixleria.cwf.model.Product;
import com.ixleria.server.web.CoreWebUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.security.context.SecurityContextHolder;

public class AccessControlFilter implements Filter {

    private static Logger logger = Logger.getLogger(AccessControlFilter.class);

    public void destroy() {
    }

    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest request = (HttpServletRequest) req;

        // Only the product pattern sets isPatternMatched, so the CWF pattern is tried only when
        // the product pattern fails. At the extension check it is still false.
        boolean isPatternMatched = false;
        boolean productUrlMatched = false;
        boolean cwfUrlMatched = false;

        String URI = request.getRequestURI();
        logger.debug("Evaluating Access for Requested URI=" + URI);

        String instance = null;
        String webUrl = null;
        String pageName = null;
        Pattern pattern;
        Matcher matcher;

        // The path needs at least two segments before the dot. For example, "/css/main/site.css"
        // matches and skips the checks, while a single-segment file such as "/logo.png" does not
        // match and is checked like any other URI.
        pattern = Pattern.compile("(/\\w+)(/)(\\w+)(.*)([.].*)");
        // The path the container serves: a path parameter such as ";x.css" adds no extension to it.
        matcher = pattern.matcher(request.getServletPath() + Strings.nullToEmpty(request.getPathInfo()));
        if (!isPatternMatched && matcher.find() && matcher.group(3) != null) {
            logger.debug("Requested URI="  + URI + " doesn't matches to URL extension pattern. Skipping access check" );
            chain.doFilter(req, resp);
            return;
        }

        //else match the URL to get WebUrl & instanceName
        pattern = Pattern.compile("^(/\\w+)(/)(.*?)(/)(.*)$");
        matcher = pattern.matcher(URI);
        if (!isPatternMatched && matcher.find()) {
            webUrl = matcher.group(1);
            instance = matcher.group(3);
            pageName = matcher.group(5);
            productUrlMatched = true;
            isPatternMatched = true;
            logger.debug("Requested URI=" + URI + " matches to product URL pattern. Got webUrl=" + webUrl + " instance=" + instance);
        } else {
            logger.debug("Requested URI=" + URI + " doesn't matches to product URL pattern");
        }

        // Used only after the product pattern has failed. For example, "/administration/tags"
        // yields "administration" as both webUrl and instance, with no leading slash.
        pattern = Pattern.compile("(/)(\\w+)");
        matcher = pattern.matcher(URI);

        if (!isPatternMatched && matcher.find()) {
            webUrl = instance = matcher.group(2);
            cwfUrlMatched = true;
            logger.debug("Request URI=" + URI + " matches to CWF URL pattern. Got webUrl =" + webUrl);
        } else {
            logger.debug("Requested URI=" + URI + " doesn't matches to CWF URL pattern");
        }
        User user;
        Object principal = SecurityContextHolder.getContext().getAuthentication().getPrincipal();

        if (principal instanceof User) {
            user = (User) principal;
            if (cwfUrlMatched) {
                // Under the administration area, users who are not core admins may reach only URIs
                // starting with /administration/tags or /administration/instances; every other
                // administration URI gets 403.
                if ("administration".equals(webUrl)) {
                    if (!user.isCoreAdmin()) {

                        if (!URI.startsWith("/administration/tags")) {
                            if (!URI.startsWith("/administration/instances")) {

                                ((HttpServletResponse) resp).sendError(HttpServletResponse.SC_FORBIDDEN);
                                return;
                            }
                        }
                    }
                }
            }

            // Pages whose name starts with "admin" require product admin rights on the current
            // product, or core admin. The check is skipped when the request carries no
            // currentProduct attribute.
            if (productUrlMatched && pageName.startsWith("admin")) {
                Product currentProduct = (Product) req.getAttribute("currentProduct");
                if ( null != currentProduct ) {
                	boolean isProductAdmin = user.isProductAdmin(currentProduct.getName(),currentProduct.getInstanceName());
                
                	if( ! isProductAdmin && ! user.isCoreAdmin() ) {
                		((HttpServletResponse) resp).sendError(HttpServletResponse.SC_FORBIDDEN);
                		return;
                	}
                }
            }

            // fromURI returns the section only when webUrl is one of its known keys. A new section
            // is built for each request, so its constructor fetches the product list every time.
            AccessControlledSection acs = instance != null ? new AccessControlledSection().fromURI(webUrl) : null;

            if (acs != null && instance != null) {
                String redirectURL = null;
                // On a product URL whose page is "login" in any letter case, the user is logged
                // out through the Spring Security logout URL, and no access check is made.
                if (productUrlMatched && "login".equalsIgnoreCase(pageName)) {
                    try {
                        logger.debug("Logging out the user and redirecting to Login page.");
                        redirectURL = CoreWebUtil.buildAbsoluteURL(request, "//j_spring_security_logout");
                        ((HttpServletResponse) resp).sendRedirect(redirectURL);
                        return;
                    } catch (URISyntaxException e) {
                        logger.error("Error while building logout URL.", e);
                        throw new ServletException(e.getMessage());
                    }
                }
                logger.debug("User=" + user.getAccount() + " didn't have permission to access webURL=" + webUrl);
                // Disabled users are sent to logout before any access check. Enabled users without
                // access are sent to the root path.
                if (!user.isEnabled()) {
                    logger.debug("User=" + user.getAccount() + " is disabled, forcing user to logout");
                    redirectURL = "/j_spring_security_logout";
                } else if (!acs.userCanAccess(user, instance, webUrl, req)) {
                    logger.debug("User=" + user.getAccount() + " didn't have access to webURL=" + webUrl + " instance=" + instance);
                    redirectURL = "/";
                }

                // When the product page is empty, the product's default page replaces whatever
                // target was chosen above, including "/" and the logout URL.
                if (productUrlMatched && Strings.isNullOrEmpty(pageName)) {
                    redirectURL = getDefaultPageOfProduct(URI, req);
                }

                // If no target was set, the request falls through to the chain below.
                if (redirectURL != null) {
                    logger.debug("Redirecting to URL=" + redirectURL);
                    ((HttpServletResponse) resp).sendRedirect(redirectURL);
                    return;
                }

            } //else allow for files which are intended to be public
            else {
                // Reached for unknown web URLs or when no instance was found. A product URL whose
                // product is no longer registered is sent to the overview page.
                if(productUrlMatched && ! checkProductExists(request)){
                    //redirect immediately to Overview page for non-registered product
                    logger.error(URI + " of a product is not registered with CWF.");
                    ((HttpServletResponse) resp).sendRedirect("/overview");
                    return;
                }
                logger.debug("Skipping permission check for URL=" + webUrl + (instance == null ? ". Unable to find product instance name." : ". URL doesn't matches to any of CWF / Product"));
            }
        } else {
            // Without a User principal no check is made, and the request still continues down the
            // chain below.
            logger.error("Unable to get user information from Security Context. WebURL=" + webUrl);
        }
        chain.doFilter(req, resp);
    }

    /**
     * This returns the default page of the products.
     * @param URI
     * @param req
     * @return
     * @throws ServletException
     */
    private String getDefaultPageOfProduct(String URI, ServletRequest req) throws ServletException {
        try {
            Product currentProduct = (Product) req.getAttribute("currentProduct");
            // The product's own default page is used as it is. Only the overview fallback is built
            // as an absolute URL from the request, and any encoding or URI error becomes a
            // ServletException.
            if ( null != currentProduct ) {
                return currentProduct.getDefaultPage();
            }

            logger.warn("Error while getting the degault page of product. Current Product is null. URI passed = " + URI + ". We will redirect to Overview page");
            return CoreWebUtil.buildAbsoluteURL(req, "/overview");

        } catch (UnsupportedEncodingException | URISyntaxException ex) {
            logger.error("Error while building URI to Dashboard's Overview page.", ex);
            throw new ServletException(ex.getMessage());
        }
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * This checks the product with whom current request is made is registered with CWF and hasn't been deleted or not
     * @param req
     * @return
     */
    private boolean checkProductExists(ServletRequest req) {
        Product currentProduct = (Product) req.getAttribute("currentProduct");
        // A request without a currentProduct attribute counts as existing. Only a product that is
        // present and that the REST client reports as unregistered gives false.
        if ( null != currentProduct
                && !CoreRestClient.getInstance().checkProductExists(currentProduct.getName(), currentProduct.getVersion(), currentProduct.getInstanceName())){
                logger.error("Product " + currentProduct.getName() + "/" + currentProduct.getInstanceName() + " is not registered with CWF. Returning false.");
                return false;
        }
        return true;
    }
}
