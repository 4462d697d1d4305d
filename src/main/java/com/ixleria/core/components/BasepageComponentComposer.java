package com.ixleria.core.components;

import org.zkoss.zk.ui.HtmlMacroComponent;

public class BasepageComponentComposer extends HtmlMacroComponent {

    private static final long serialVersionUID = 6776480624696401559L;

    public BasepageComponentComposer() {
        // The macro URI must be set before ZK's afterCompose() builds the template's children on the page.
        setMacroURI("~./basepage/base.zul");
    }

}
