/*
 * Builds a ZK macro component from the 404 error template, composing its children right in the
 * constructor.
 */
package com.ixleria.core.components;

import org.zkoss.zk.ui.HtmlMacroComponent;

public class Error404MacroComposer extends HtmlMacroComponent {

    private static final long serialVersionUID = 2029785995390683905L;

    public Error404MacroComposer() {
        setMacroURI("~./error/404Component.zul");
        compose();
    }

}
