package com.ixleria;

/**
 * The console's own version, the one the about dialog shows.
 */
public final class ServerVersion {

    public static final int SERVER_VERSION_MAJOR = 4;
    public static final int SERVER_VERSION_MINOR = 2;
    public static final int SERVER_VERSION_MAINT = 0;

    private ServerVersion() {
    }
}
