package com.ixleria.common.rest;

/**
 * The core services could not be reached or refused a request.
 */
public class RestException extends Exception {

    private static final long serialVersionUID = 1L;

    public RestException(String message) {
        super(message);
    }

    public RestException(String message, Throwable cause) {
        super(message, cause);
    }
}
