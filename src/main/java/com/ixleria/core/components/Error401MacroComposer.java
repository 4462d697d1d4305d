/*
 * Builds a ZK macro component from the 401 error template, composing its children right in the
 * constructor.
 */
package com.ixleria.core.components;

import org.zkoss.zk.ui.HtmlMacroComponent;

public class Error401MacroComposer extends HtmlMacroComponent {

    private static final long serialVersionUID = 4304682828508346717L;

    public Error401MacroComposer() {
        setMacroURI("~./error/401Component.zul");
        compose();
    }

}
