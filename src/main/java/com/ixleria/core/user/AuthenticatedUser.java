package com.ixleria.core.user;

import java.util.Date;

/**
 * What the core answers to a login: the user and when the login expires.
 */
public class AuthenticatedUser {

    private User user;
    private Date expiryTime;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Date getExpiryTime() {
        return expiryTime;
    }

    public void setExpiryTime(Date expiryTime) {
        this.expiryTime = expiryTime;
    }
}
