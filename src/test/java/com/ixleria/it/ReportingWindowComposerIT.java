/*
 * Calls ReportingWindowComposer.goToProduct directly with hand-built Report rows while a mocked ZK
 * Execution is current, and checks which redirects reach that mock. Messagebox.show is mocked
 * statically only around the rows expected to fail, so each error box is observed without a real
 * desktop. Redirects for the other rows are checked against the Execution mock alone.
 */
package com.ixleria.it;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.ixleria.core.reporting.ReportingWindowComposer;
import com.ixleria.cwf.model.Report;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedStatic;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.sys.ExecutionsCtrl;
import org.zkoss.zul.Messagebox;

/**
 * The reports view model's goToProduct command, as the binder calls it, against the core stand-in.
 */
public class ReportingWindowComposerIT {

    /**
     * This is the current execution that the view model's redirects reach. It is set before each
     * test and cleared after, so the thread-bound value does not leak into other tests.
     */
    private final Execution exec = mock(Execution.class);

    @Before
    public void enterExecution() {
        ExecutionsCtrl.setCurrent(exec);
    }

    @After
    public void leaveExecution() {
        ExecutionsCtrl.setCurrent(null);
    }

    private static Report report(int productId, String productName, String instanceName) {
        Report report = new Report();
        report.setProductId(productId);
        report.setProductName(productName);
        report.setInstanceName(instanceName);
        return report;
    }

    @Test
    public void goToProductOpensTheReportsProductOrShowsAnError() throws Exception {
        ReportingWindowComposer viewModel = new ReportingWindowComposer();
        // Product 2 goes to the render page by id.
        viewModel.goToProduct(report(2, "SQLEJM", "prod"));
        verify(exec).sendRedirect("/render?id=2");
        // The SQLDM row goes to a home page built from the product name and the instance name.
        viewModel.goToProduct(report(3, "SQLDM", "east"));
        verify(exec).sendRedirect("/SQLDM/east/home.html");

        try (MockedStatic<Messagebox> box = mockStatic(Messagebox.class)) {
            // The dashboard row shows no error, and the checks after the block confirm it sends no
            // render redirect either.
            viewModel.goToProduct(report(1, "IxleriaDashboard", "firstinstance"));
            box.verify(() -> Messagebox.show(any(), any(), eq(Messagebox.OK), eq(Messagebox.ERROR)), never());
            // Product id 3 with the name SQLEJM ends in an error box with an OK button and an
            // error icon.
            viewModel.goToProduct(report(3, "SQLEJM", "prod"));
            box.verify(() -> Messagebox.show(any(), any(), eq(Messagebox.OK), eq(Messagebox.ERROR)));
        }
        verify(exec, never()).sendRedirect(eq("/render?id=1"));
        // No row uses the two-argument sendRedirect.
        verify(exec, never()).sendRedirect(anyString(), anyString());
    }
}
