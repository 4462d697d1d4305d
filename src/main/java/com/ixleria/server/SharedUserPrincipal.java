/*
 * Holds the state of a shared session as fixed values: the user serialized as JSON, the expiry in
 * milliseconds, the service token, the user type and the account name. It is Serializable and
 * cannot change once built.
 */
package com.ixleria.server;

import java.io.Serializable;

/**
 * The login a shared session holds: the user as JSON, when it expires, and who it is.
 */
public class SharedUserPrincipal implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String user;
    private final long expiryTime;
    private final String serviceToken;
    private final String userType;
    private final String accountName;

    public SharedUserPrincipal(String user, long expiryTime, String serviceToken, String userType, String accountName) {
        this.user = user;
        this.expiryTime = expiryTime;
        this.serviceToken = serviceToken;
        this.userType = userType;
        this.accountName = accountName;
    }

    public String getUser() {
        return user;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public String getAccountName() {
        return accountName;
    }

    @Override
    public String toString() {
        // Shows only whether a service token is set, never its value.
        return "SharedUserPrincipal[" + accountName + ", " + userType + ", token " + (serviceToken == null ? "none" : "set") + "]";
    }
}
