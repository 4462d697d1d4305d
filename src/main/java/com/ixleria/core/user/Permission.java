/*
 * Holds one role on one product instance, as read from the core's user data; User.hasRole matches
 * against these fields.
 */
package com.ixleria.core.user;

import com.ixleria.cwf.model.Product;

/**
 * A role the user holds on one product instance.
 */
public class Permission {

    private String role;
    private String product;
    private String instanceName;

    /**
     * Drops a bracketed instance suffix from the product name, as Product.nameWithoutInstance
     * does; a null name gives null.
     */
    public String productNameWithoutInstance() {
        return Product.nameWithoutInstance(product);
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }
}
