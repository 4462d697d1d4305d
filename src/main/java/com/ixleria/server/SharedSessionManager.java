/*
 * Keeps one process-wide map from shared session id to principal. registerNewSession adds entries,
 * hasActiveSession checks them, and endSession removes them.
 */
package com.ixleria.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The shared sessions of logged-in users, by the id of their IXLERIA_RANDOM_SESSION_UID cookie.
 */
public final class SharedSessionManager {

    private static final SharedSessionManager INSTANCE = new SharedSessionManager();

    /**
     * A ConcurrentHashMap, so calls from different request threads need no locking; a null id or
     * principal is rejected with an exception.
     */
    private final Map<String, SharedUserPrincipal> sessions = new ConcurrentHashMap<String, SharedUserPrincipal>();

    private SharedSessionManager() {
    }

    public static SharedSessionManager getSharedSessionManager() {
        return INSTANCE;
    }

    public void registerNewSession(String sessionId, SharedUserPrincipal principal) {
        sessions.put(sessionId, principal);
    }

    /**
     * Registered and not yet expired.
     */
    public boolean hasActiveSession(String sessionId) {
        SharedUserPrincipal principal = sessions.get(sessionId);
        // Expiry is in milliseconds since the epoch; an expired entry is not removed here and
        // stays until endSession.
        return principal != null && principal.getExpiryTime() > System.currentTimeMillis();
    }

    public SharedUserPrincipal getPrinicipal(String sessionId) {
        return sessions.get(sessionId);
    }

    public void endSession(String sessionId) {
        sessions.remove(sessionId);
    }
}
