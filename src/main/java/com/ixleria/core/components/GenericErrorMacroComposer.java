/*
 * Builds a ZK macro component from the generic error template, composing its children right in the
 * constructor.
 */
package com.ixleria.core.components;

import org.zkoss.zk.ui.HtmlMacroComponent;

public class GenericErrorMacroComposer extends HtmlMacroComponent {

    private static final long serialVersionUID = 8043740835018184373L;

    public GenericErrorMacroComposer() {
        setMacroURI("~./error/errorComponent.zul");
        compose();
    }

}
