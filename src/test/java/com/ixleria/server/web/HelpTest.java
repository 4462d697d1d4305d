/*
 * Checks Help's static help-URL lookups against the current ZK desktop. The page lookup goes by
 * the desktop's request path and the dialog lookup by the id of a component on the desktop. Both
 * lookups fall back to the same default when nothing matches. Each test makes current a mocked
 * Execution that returns the mocked desktop, and clears it afterwards.
 */
package com.ixleria.server.web;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.sys.ExecutionsCtrl;

public class HelpTest {

    /**
     * Both lookups return this fallback when the page or dialog has no entry of its own.
     */
    private static final String DEFAULT = "http://help.vendor.example/display/dashboard";

    private final Desktop desktop = mock(Desktop.class);

    @Before
    public void enterExecution() {
        Execution exec = mock(Execution.class);
        when(exec.getDesktop()).thenReturn(desktop);
        ExecutionsCtrl.setCurrent(exec);
    }

    @After
    public void leaveExecution() {
        ExecutionsCtrl.setCurrent(null);
    }

    @Test
    public void pageHelpGoesByThePageName() {
        when(desktop.getRequestPath()).thenReturn("/administration/index.zul");
        // The administration index has its own entry; the overview page has none and gets the
        // default.
        assertEquals("http://help.vendor.example/x/JoMK", Help.getPageHelpUrl());
        when(desktop.getRequestPath()).thenReturn("/overview.zul");
        assertEquals(DEFAULT, Help.getPageHelpUrl());
    }

    @Test
    public void dialogHelpGoesByTheOpenDialog() {
        Component dialog = mock(Component.class);
        when(dialog.getId()).thenReturn("editUserDialog");
        // The other mock's id is null, as Mockito answers by default, so the dialog is found even
        // though it is not first in the list.
        when(desktop.getComponents()).thenReturn(Arrays.asList(mock(Component.class), dialog));
        assertEquals("http://help.vendor.example/x/WoQW", Help.getDialogHelpUrl());
        // With no components there is no dialog, so the default is returned.
        when(desktop.getComponents()).thenReturn(Collections.<Component>emptyList());
        assertEquals(DEFAULT, Help.getDialogHelpUrl());
    }
}
