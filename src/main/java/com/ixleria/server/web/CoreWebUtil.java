/*
 * Gathers helpers for the console's web layer: reading the logged-in user from Spring Security,
 * finding which product a request or ZK page belongs to, moving users and other objects to and
 * from JSON, and showing message boxes. Product lookup goes through CoreRestClient's cached
 * product list, and getCurrentProduct keeps its result on the ZK desktop. One Jackson mapper
 * serves all the JSON helpers.
 */
package com.ixleria.server.web;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixleria.common.CommonUtil;
import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.core.user.User;
import com.ixleria.cwf.model.Product;
import com.ixleria.server.IxleriaEventBus;
import com.ixleria.server.SharedUserPrincipal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zul.Messagebox;

public final class CoreWebUtil {

    private static final Logger logger = Logger.getLogger(CoreWebUtil.class);
    /**
     * Used both as a request attribute name and as a desktop attribute name.
     */
    private static final String CURRENT_PRODUCT = "currentProduct";
    /**
     * Unknown JSON fields are skipped, so stored JSON with extra fields still reads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private CoreWebUtil() {
    }

    /**
     * The path, which may carry a query, made absolute against the request's scheme, host and port.
     */
    public static String buildAbsoluteURL(ServletRequest request, String path)
            throws URISyntaxException, UnsupportedEncodingException {
        return new URI(request.getScheme(), null, request.getServerName(), request.getServerPort(), null, null, null) + path;
    }

    public static Cookie getCookieByName(HttpServletRequest request, String name) {
        // getCookies returns null when the request has no cookies, hence the check; the first
        // cookie with the name wins.
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(name)) {
                    return cookie;
                }
            }
        }
        return null;
    }

    /**
     * The logged-in user of the security context, or null for an anonymous request.
     */
    public static User getCurrentUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // An anonymous login has a principal that is not a User, so it too gives null.
        return authentication != null && authentication.getPrincipal() instanceof User ? (User) authentication.getPrincipal() : null;
    }

    /**
     * The product of the current ZK page, found once from the request that loaded it and kept on
     * the desktop for its later updates.
     */
    public static Product getCurrentProduct() {
        // Must run inside a ZK execution; the desktop ties the answer to one browser page.
        Execution exec = Executions.getCurrent();
        Desktop desktop = exec.getDesktop();
        if (desktop.hasAttribute(CURRENT_PRODUCT)) {
            return (Product) desktop.getAttribute(CURRENT_PRODUCT);
        }
        HttpServletRequest request = (HttpServletRequest) exec.getNativeRequest();
        // A product already put on the request under the same name is used without asking the
        // core.
        Product product = (Product) request.getAttribute(CURRENT_PRODUCT);
        if (product == null) {
            try {
                // A failed lookup is only logged, leaving product null.
                product = getCurrentProduct(request);
            } catch (RestException e) {
                logger.error("Unable to fetch products", e);
            }
        }
        // Keeps a found product on the desktop, so later events of this page skip the request
        // lookup.
        desktop.setAttribute(CURRENT_PRODUCT, product);
        return product;
    }

    /**
     * The product the path names: /redirector/{productId}/... by id, /{rootContext}/{instanceName}/...
     * by root context and instance; null for any other path.
     */
    public static Product getCurrentProduct(HttpServletRequest request) throws RestException {
        // Example: context /app and URI /app/redirector/7/x give the parts "", "redirector", "7",
        // "x", matched to product id 7; /app/sqlejm/prod/x matches root context /sqlejm with
        // instance prod, ignoring case.
        String[] parts = CommonUtil.truncateContextPath(request.getRequestURI(), request.getContextPath()).split("/");
        // Fewer than three parts means there is no second path segment, so there is no product.
        if (parts.length > 2) {
            for (Product product : CoreRestClient.getInstance().getAllProducts()) {
                if ("redirector".equals(parts[1]) ? parts[2].equals(Integer.toString(product.getProductId()))
                        : ("/" + parts[1]).equals(product.getRootContext()) && parts[2].equalsIgnoreCase(product.getInstanceName())) {
                    return product;
                }
            }
        }
        return null;
    }

    public static boolean isExcludedRedirect(String url, String[] regexes) {
        for (String regex : regexes) {
            // find matches anywhere in the URL, and each regex is compiled on every call; an empty
            // array excludes nothing.
            if (Pattern.compile(regex).matcher(url).find()) {
                return true;
            }
        }
        return false;
    }

    public static String serializeObject(Object object) throws JsonProcessingException {
        return MAPPER.writeValueAsString(object);
    }

    public static Object deserializeObject(String json, String className) throws ClassNotFoundException, IOException {
        // The class is loaded by name, so a ClassNotFoundException comes before any parsing.
        return MAPPER.readValue(json, Class.forName(className));
    }

    /**
     * The user as JSON for a shared session; getUser reads it back.
     */
    public static String stringifiedUser(User user) throws JsonProcessingException {
        // Ignored getters such as getAuthorities and getPassword are left out of the JSON.
        return MAPPER.writeValueAsString(user);
    }

    public static User getUser(SharedUserPrincipal principal) throws IOException {
        return MAPPER.readValue(principal.getUser(), User.class);
    }

    public static Component getComponentById(Desktop desktop, String id) {
        // Scans the desktop's components in turn and returns the first one with the id.
        for (Component component : desktop.getComponents()) {
            if (id.equals(component.getId())) {
                return component;
            }
        }
        return null;
    }

    /**
     * With labelKeys, the message and title are label keys, else shown as they are.
     */
    public static void showErrorbox(String message, String title, boolean labelKeys) {
        show(message, title, labelKeys, Messagebox.ERROR);
    }

    public static void showWarningbox(String message, String title, boolean labelKeys) {
        show(message, title, labelKeys, Messagebox.EXCLAMATION);
    }

    public static void showInfobox(String message, String title, boolean labelKeys) {
        show(message, title, labelKeys, Messagebox.INFORMATION);
    }

    private static void show(String message, String title, boolean labelKeys, String icon) {
        // With labelKeys the looked-up label is shown, which is null when the key has no label.
        Messagebox.show(labelKeys ? CoreELFunctions.getLabel(message) : message,
                labelKeys ? CoreELFunctions.getLabel(title) : title, Messagebox.OK, icon);
    }

    /**
     * Every open page of every user logs out.
     */
    public static void sendLogoutNotificationForAllUsers() {
        // Guava delivers the string to each registered handler that takes String or a supertype,
        // on this thread, before publish returns.
        IxleriaEventBus.getInstance().publish("ixleria-cwf-expire-credentials-for-all");
    }
}
