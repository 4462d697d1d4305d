package com.ixleria.core.user;

import org.springframework.security.GrantedAuthorityImpl;

/**
 * A role granted to a console user; authorities are equal when their roles are.
 */
public class UserAuthority extends GrantedAuthorityImpl {

    private static final long serialVersionUID = 1L;

    public UserAuthority(User user, String role) {
        super(role);
    }
}
