/*
 * Reads and writes per-user console values: the date-time format, the time-zone offset and any
 * keyed data go into the current ZK session through Sessions.getCurrent(), while the dashboard
 * visibility flag goes into the HTTP session of a plain servlet request. setDbaVisibilityForUser
 * must run before getDbaVisibility can report true; until then it reports false.
 */
package com.ixleria.server.web.session;

import com.ixleria.core.user.User;
import com.ixleria.server.web.CoreWebUtil;

import java.util.Locale;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.zkoss.util.Locales;
import org.zkoss.zk.ui.Sessions;

/**
 * Values the console keeps in the user's session.
 */
public final class SessionUtil {

    /**
     * Session attribute names; the has* checks only test that a value is present, so a null stored
     * under them reads as absent.
     */
    private static final String DATETIME_FORMAT = "ixleria-web-console-datetime-format";
    private static final String TZ_OFFSET = "ixleria-web-console-tz-offset";
    private static final String DBA_VISIBILITY = "ixleria-web-console-dba-visibility";

    private SessionUtil() {
    }

    public static User getCurrentUser() {
        return CoreWebUtil.getCurrentUser();
    }

    /**
     * The locale of the current ZK request, else the default; works outside ZK too.
     */
    public static Locale getSelectedLocale() {
        return Locales.getCurrent();
    }

    public static void setDateTimeFormat(String format) {
        Sessions.getCurrent().setAttribute(DATETIME_FORMAT, format);
    }

    public static boolean hasDateTimeFormat() {
        return Sessions.getCurrent().getAttribute(DATETIME_FORMAT) != null;
    }

    /**
     * Stores the offset boxed as an Integer under TZ_OFFSET, the key hasTimeZoneOffset checks.
     */
    public static void setTimeZoneFormat(int offset) {
        Sessions.getCurrent().setAttribute(TZ_OFFSET, offset);
    }

    public static boolean hasTimeZoneOffset() {
        return Sessions.getCurrent().getAttribute(TZ_OFFSET) != null;
    }

    /**
     * Writes into the same ZK session as the setters above, so a key equal to one of the constants
     * would overwrite that value.
     */
    public static void setCurrentUserData(String key, Object value) {
        Sessions.getCurrent().setAttribute(key, value);
    }

    /**
     * The dashboard pages are open to a user with any role on the dashboard.
     */
    public static void setDbaVisibilityForUser(User user, ServletRequest request) {
        ((HttpServletRequest) request).getSession().setAttribute(DBA_VISIBILITY,
                user.hasAccessTo("IxleriaDashboard", "firstinstance"));
    }

    /**
     * Boolean.TRUE.equals turns a missing or non-Boolean attribute into false, so this never
     * returns null; getSession() creates a session if the request has none.
     */
    public static Boolean getDbaVisibility(ServletRequest request) {
        return Boolean.TRUE.equals(((HttpServletRequest) request).getSession().getAttribute(DBA_VISIBILITY));
    }
}
