/*
 * Unit-tests IxleriaCustomUiEngine.sendRedirect inside a mocked ZK execution whose visualizer,
 * context path, URL encoding and session are all answered by Mockito. The URL the engine builds is
 * seen through encodeURL, which returns its argument unchanged. Any stored settings are seen
 * through SharedObjectStore, keyed by the session's global id and the product name.
 */
package com.ixleria.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import com.ixleria.server.SharedObjectStore;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.sys.Visualizer;
import org.zkoss.zk.ui.sys.ExecutionCtrl;
import org.zkoss.zk.ui.sys.ExecutionsCtrl;

public class IxleriaCustomUiEngineTest {

    /**
     * The mock also implements ExecutionCtrl, so getVisualizer can be stubbed on the same object
     * that is made current.
     */
    private final Execution exec = mock(Execution.class, withSettings().extraInterfaces(ExecutionCtrl.class));
    private final Session session = mock(Session.class);

    @Before
    public void enterExecution() throws Exception {
        // ZK's own visualizer class is package-private: a mock of it answers getExecution.
        Visualizer visualizer = (Visualizer) mock(Class.forName("org.zkoss.zk.ui.impl.UiVisualizer"),
                invocation -> "getExecution".equals(invocation.getMethod().getName()) ? exec : null);
        when(((ExecutionCtrl) exec).getVisualizer()).thenReturn(visualizer);
        when(exec.getContextPath()).thenReturn("/console");
        // Because encodeURL echoes its input, the verified argument is exactly the path the engine
        // produced.
        when(exec.encodeURL(anyString())).thenAnswer(invocation -> invocation.getArgument(0));
        when(exec.getSession()).thenReturn(session);
        // SharedObjectStore entries are kept under the value this attribute returns.
        when(session.getAttribute("USER_GLOBAL_SESSION_ID")).thenReturn("user-session-1");
        // The schedule test expects this map to be stored as the JSON object with owner sa.
        when(session.getAttribute("ejmUserSessionSettings")).thenReturn(Collections.singletonMap("owner", "sa"));
        ExecutionsCtrl.setCurrent(exec);
    }

    @After
    public void leaveExecution() {
        ExecutionsCtrl.setCurrent(null);
    }

    @Test
    public void redirectsLoseTheContextPath() {
        // The leading /console, which equals the context path, is removed before encoding. A
        // redirect to a page other than the schedule stores no EJM settings.
        new IxleriaCustomUiEngine().sendRedirect("/console/overview", null);
        verify(exec).encodeURL("/overview");
        assertNull(SharedObjectStore.getObject("user-session-1", "SQLEJM", null, "ejmUserSessionSettings"));
        // A null URI reloads the current page.
        new IxleriaCustomUiEngine().sendRedirect(null, null);
    }

    @Test
    public void aRedirectToTheEjmSchedulePageStoresTheSessionsFilter() {
        // A relative path to the EJM schedule page is encoded as given. The session's settings map
        // is stored as JSON for SQLEJM under the user's session id.
        new IxleriaCustomUiEngine().sendRedirect("SQLEnterpriseJobManager/prod/schedule", null);
        assertEquals("{\"owner\":\"sa\"}", SharedObjectStore.getObject("user-session-1", "SQLEJM", null, "ejmUserSessionSettings"));
        verify(exec).encodeURL("SQLEnterpriseJobManager/prod/schedule");
    }
}
