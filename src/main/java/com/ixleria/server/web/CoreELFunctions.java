package com.ixleria.server.web;

import org.zkoss.util.resource.Labels;

public final class CoreELFunctions {

    private CoreELFunctions() {
    }

    /**
     * The label of the key in the current locale, or null when there is none.
     */
    public static String getLabel(String key) {
        return Labels.getLabel(key);
    }
}
