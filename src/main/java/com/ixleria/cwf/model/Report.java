/*
 * Holds a product's id, name and instance name for a report, each stored and returned as given.
 */
package com.ixleria.cwf.model;

public class Report {

    private int productId;
    private String productName;
    private String instanceName;

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }
}
