/*
 * Describes a product instance as the core lists it, with helpers that check a user's permissions
 * against its name and instance. Names may carry a bracketed instance suffix, which
 * nameWithoutInstance removes.
 */
package com.ixleria.cwf.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ixleria.core.user.User;

/**
 * A product instance registered with the core services. Two products are equal when their ids are.
 */
public class Product {

    private int productId;
    private String name;
    private String version;
    private String instanceName;
    private String rootContext;
    private String defaultPage;
    private String location;
    private boolean isredirectable;

    /**
     * A product name may carry its instance in brackets, as "SQLEJM (prod)"; this cuts it off.
     */
    public static String nameWithoutInstance(String name) {
        // The bracket must end the name: "SQLEJM (prod)" gives "SQLEJM", "A (x) (y)" gives "A"
        // because the match runs from the first bracket, and "A (x) B" stays as it is.
        return name == null ? null : name.replaceFirst("\\s*\\(.*\\)$", "");
    }

    public boolean userHasAccessToProduct(User user) {
        // Passes the full name, brackets included, as the product of the permission check.
        return user.hasAccessTo(name, instanceName);
    }

    /**
     * Ignored by Jackson, so the stripped name is not written as an extra property.
     */
    @JsonIgnore
    public String getProductNameWithoutInstanceName() {
        return nameWithoutInstance(name);
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getRootContext() {
        return rootContext;
    }

    public void setRootContext(String rootContext) {
        this.rootContext = rootContext;
    }

    public String getDefaultPage() {
        return defaultPage;
    }

    public void setDefaultPage(String defaultPage) {
        this.defaultPage = defaultPage;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * This getter name makes Jackson use the property isredirectable, matching the setter.
     */
    public boolean getIsredirectable() {
        return isredirectable;
    }

    public void setIsredirectable(boolean isredirectable) {
        this.isredirectable = isredirectable;
    }

    @Override
    public boolean equals(Object other) {
        // Only the id counts, so two copies fetched at different times are equal even when other
        // fields differ; hashCode returns the id to stay consistent.
        return other instanceof Product && ((Product) other).productId == productId;
    }

    @Override
    public int hashCode() {
        return productId;
    }
}
