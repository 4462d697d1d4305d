package com.ixleria.core.facade;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.core.user.AuthenticatedUser;

import java.util.HashMap;
import java.util.Map;

/**
 * Logins checked by the core services.
 */
public final class UserFacade {

    private static final TypeReference<AuthenticatedUser> AUTHENTICATED_USER = new TypeReference<AuthenticatedUser>() {
    };

    private UserFacade() {
    }

    /**
     * A RestException when the core refuses the account and password.
     */
    public static AuthenticatedUser authenticateUser(String account, String password) throws RestException {
        Map<String, String> login = new HashMap<String, String>();
        login.put("account", account);
        login.put("password", password);
        return CoreRestClient.getInstance().post("/core/users/login", login, AUTHENTICATED_USER);
    }

    /**
     * The core looks the Windows account (DOMAIN\\user) up; a RestException when it does not know it.
     */
    public static AuthenticatedUser authenticateUserNegotiate(String fqn) throws RestException {
        Map<String, String> login = new HashMap<String, String>();
        login.put("account", fqn);
        return CoreRestClient.getInstance().post("/core/users/negotiate", login, AUTHENTICATED_USER);
    }
}
