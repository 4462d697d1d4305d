package com.ixleria.server.web;

public final class WebConstants {

    /**
     * Login, logout and ZK update URLs: never a target after login, and never taken for a product.
     */
    public static final String[] REDIRECT_EXCLUSION_REGEXS = {
        "/login", "/j_spring_security_check", "/j_spring_security_logout", "/j_negotiate_check", "/zkau"
    };

    /**
     * Lifetime of the ixleria-cwf-session cookie, in seconds: thirty days.
     */
    public static final int COOKIE_MAX_AGE = 30 * 24 * 60 * 60;

    /**
     * The SQLInventoryManager overview widget filters kept in the shared object store.
     */
    public static final String[] SIM_OVERVIEW_WIDGET_FILTER_KEYS = {
        "simOverviewInstanceFilter", "simOverviewTagFilter", "simOverviewOwnerFilter", "simOverviewLocationFilter"
    };

    private WebConstants() {
    }
}
