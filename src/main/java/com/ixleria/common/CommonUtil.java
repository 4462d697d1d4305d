package com.ixleria.common;

import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;

public final class CommonUtil {

    private CommonUtil() {
    }

    /**
     * The URI without the context path of the current ZK execution in front.
     */
    public static String truncateContextPath(String uri) {
        Execution exec = Executions.getCurrent();
        return truncateContextPath(uri, exec == null ? "" : exec.getContextPath());
    }

    /**
     * The URI without the given context path in front; "/app/overview" with "/app" gives "/overview".
     */
    public static String truncateContextPath(String uri, String contextPath) {
        if (uri != null && contextPath != null && !contextPath.isEmpty() && uri.startsWith(contextPath)) {
            return uri.substring(contextPath.length());
        }
        return uri;
    }
}
