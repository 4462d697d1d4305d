/*
 * A key and value pair; DashboardViewFacade sends a list of these as the product tab order.
 */
package com.ixleria.cwf.model;

public class Setting {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
