/*
 * Decides whether a user may reach a section of the web application, identified by its web URL.
 * The constructor builds a map from the built-in sections, and from each product's root context to
 * its product name without the instance, fetched over REST. If that fetch fails, only the built-in
 * sections are known. fromURI accepts only known keys, and userCanAccess then checks core roles,
 * DBA visibility and the user's per-instance permissions against the map.
 */
package com.ixleria.server.web.servlet;

import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.core.user.Permission;
import com.ixleria.core.user.User;
import com.ixleria.cwf.model.Product;
import com.ixleria.server.web.session.SessionUtil;

import java.util.HashMap;

import javax.servlet.ServletRequest;

import org.apache.log4j.Logger;

public class AccessControlledSection {

    protected static final Logger log = Logger.getLogger(AccessControlledSection.class);
    /**
     * Built-in sections map to themselves; each product's root context maps to its product name
     * without the instance.
     */
    private HashMap<String, String> weburls = new HashMap<String, String>();

    public AccessControlledSection() {
        //standard handlers always accessible
        weburls.put("overview", "overview");
        weburls.put("detailsview", "detailsview");
        weburls.put("alerts", "alerts");

        try {
            for (Product product : CoreRestClient.getInstance().getAllProducts()) {
                // Products sharing a root context overwrite each other, so the last one listed
                // wins.
                weburls.put(product.getRootContext(), product.getProductNameWithoutInstanceName());
            }
        } catch (RestException e) {
            log.warn("Unable to fetch products list.", e);
        }
    }

    /**
     * Returns this same object rather than a copy, so a null result is the only sign of an unknown
     * URL.
     */
    public AccessControlledSection fromURI(String webUrl) {
        if (weburls.containsKey(webUrl)) {
            return this;
        }
        return null;
    }

    public Boolean userCanAccess(User user, String instance, String webUrl, ServletRequest req) {
        log.debug("Inside AccessControlledSection.userCanAccess with params; user=" + user.getAccount() + "&instance=" + instance + "&webUrl=" + webUrl);
        if (user.isCoreAdmin() || user.isCoreGuest()) {
            log.debug("Returning true as User= "+ user.getAccount()+" is core admin");
            return true;
        }

        // Holds when the map's value equals its key, as for built-in sections such as "alerts",
        // and the session's DBA visibility flag is set.
        if (webUrl.equals(weburls.get(webUrl)) && SessionUtil.getDbaVisibility(req)) {
            log.debug("Returning true as User= " + user.getAccount() + " has access to webURL =" + webUrl + " and has DBA visible flag true");
            return true;
        }

        for (Permission p : user.getPermissions()) {
            //weburls maps the product's root context to its product name without instance
            if (p.getInstanceName().equalsIgnoreCase(instance) && p.productNameWithoutInstance().equals(weburls.get(webUrl))) {
                log.debug("Returning true, as User=" + user.getAccount() +
                        " has permission for the product instance whose root context matches the web URL=" + webUrl +
                        " ProductName = " + p.getProduct() + " ProductInstanceName = " + p.getInstanceName());
                return true;
            }
        }
        log.debug("Returning false as user = " + user.getAccount() + " is neither Core Admin and nor has permission for webUrl=" + webUrl);
        return false;
    }
}
