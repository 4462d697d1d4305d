/*
 * Customizes the ZK UI engine's redirect. Every redirect URI is passed through
 * CommonUtil.truncateContextPath before the default redirect. When the URI matches the schedule
 * pattern and the session holds "ejmUserSessionSettings", that object is first serialized and
 * stored in SharedObjectStore. It is keyed by the session's "USER_GLOBAL_SESSION_ID" value.
 */
package com.ixleria.loader;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ixleria.common.CommonUtil;
import com.ixleria.server.SharedObjectStore;
import com.ixleria.server.web.CoreWebUtil;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.impl.UiEngineImpl;

public class IxleriaCustomUiEngine extends UiEngineImpl
{
    private Logger logger = Logger.getLogger(IxleriaCustomUiEngine.class);

    @Override
    public void sendRedirect(String uri, String target)
    {
        // Save the filter details for EJM Schedule page
        if (uri != null && uri.matches("SQLEnterpriseJobManager/.*/schedule"))
        {
            // String.matches must match the whole URI, so "SQLEnterpriseJobManager/x/schedule"
            // matches but a leading slash or a trailing query string does not.
            try
            {
                Session session = Executions.getCurrent().getSession();
                Object filterObject = session.getAttribute("ejmUserSessionSettings");
                logger.info("Redirecting to EJM's schedule page. filterObject is " + (null == filterObject ? "not found." : "found"));
                if (null != filterObject)
                {
                    String userUuid = (String) session.getAttribute("USER_GLOBAL_SESSION_ID");
                    String serializedObject = CoreWebUtil.serializeObject(filterObject);
                    SharedObjectStore.storeObject(userUuid, "SQLEJM", null, "ejmUserSessionSettings", serializedObject);
                }
            }
            catch (JsonProcessingException ex)
            {
                // A serialization failure is only logged; the redirect below still happens.
                logger.warn("Unable to serialize EJM Filter object.", ex);
            }
        }
            
        // Runs on every call, after any save above, whether or not the pattern matched.
        super.sendRedirect(CommonUtil.truncateContextPath(uri), target);
    }
}
