package com.ixleria.server;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept across pages and products for one user's shared session: by user session id,
 * product, instance and key.
 */
public final class SharedObjectStore {

    private static final Map<List<String>, String> OBJECTS = new ConcurrentHashMap<List<String>, String>();

    private SharedObjectStore() {
    }

    public static void storeObject(String userSessionId, String product, String instance, String key, String value) {
        OBJECTS.put(Arrays.asList(userSessionId, product, instance, key), value);
    }

    /**
     * Null when nothing is stored under these names.
     */
    public static String getObject(String userSessionId, String product, String instance, String key) {
        return OBJECTS.get(Arrays.asList(userSessionId, product, instance, key));
    }
}
