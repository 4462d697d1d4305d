package com.ixleria.common.rest;

import java.io.Serializable;

/**
 * The credentials of a restored login: the service token the core gave at login.
 */
public class ICSTokenCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String serviceToken;

    public ICSTokenCredentials(String serviceToken) {
        this.serviceToken = serviceToken;
    }
}
