/*
 * Builds a ZK macro component from the render macro template, composing its children right in the
 * constructor.
 */
package com.ixleria.core.components;

import org.zkoss.zk.ui.HtmlMacroComponent;

public class RenderMacroComposer extends HtmlMacroComponent {

    private static final long serialVersionUID = -714773866047738205L;

    public RenderMacroComposer() {
        setMacroURI("~./renderMacro.zul");
        compose();
    }

}
