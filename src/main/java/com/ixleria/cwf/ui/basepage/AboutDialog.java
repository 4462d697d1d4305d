/*
 * Shows a modal about dialog: once the window is composed, it focuses the close button, binds
 * fixed version, build-time and website text into a data binder, and loads them into the view.
 * Clicking the close button detaches the window.
 */
package com.ixleria.cwf.ui.basepage;

import com.ixleria.server.web.CoreELFunctions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.zkoss.zk.ui.Sessions;
import org.zkoss.zk.ui.select.annotation.Listen;
import org.zkoss.zk.ui.select.annotation.Wire;
import org.zkoss.zkplus.databind.AnnotateDataBinder;
import org.zkoss.zul.Button;
import org.zkoss.zul.Window;

public class AboutDialog extends ModalDialogTemplate {
    public static final String ZUL_URL = "~./dialogs/aboutDialog.zul";
    private static final long serialVersionUID = 1L;

    @Wire
    Button closeButton;

    protected AnnotateDataBinder binder;

    @Override
    public void doAfterCompose(Window comp) throws Exception {
        super.doAfterCompose(comp);
        closeButton.setFocus(true);

        binder = new AnnotateDataBinder(getSelf());

        // The display pattern comes from the session, so it must be set before the dialog opens; a
        // null pattern makes the SimpleDateFormat constructor throw.
        DateFormat dateFormatter = new SimpleDateFormat((String) Sessions.getCurrent().getAttribute("ixleria-web-console-datetime-format"));
        DateFormat serverVersionDateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm");
        binder.bindBean("versionString", "4.2.0.29");
        // The fixed build time is parsed with one pattern, reformatted with the session's pattern,
        // and wrapped in parentheses.
        binder.bindBean("buildDateString",
                "(" + dateFormatter.format(serverVersionDateFormat.parse("2018/03/05 04:37")) + ")");
        binder.bindBean("vendorWebsiteString", "http://www.vendor.example");
        binder.bindBean("vendorWebsiteLabel", CoreELFunctions.getLabel("Labels.visit") + " " + "http://www.vendor.example");
        // This copies every bound value into the view, so it must run after all the bindBean
        // calls.
        binder.loadAll();

    }

    @Listen("onClick = #closeButton")
    public void closeEventHandler() {
        getSelf().detach();
    }

}
