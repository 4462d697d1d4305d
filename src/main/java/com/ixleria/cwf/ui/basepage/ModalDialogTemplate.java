package com.ixleria.cwf.ui.basepage;

import org.zkoss.zk.ui.select.SelectorComposer;
import org.zkoss.zul.Window;

/**
 * Base composer of the console's modal dialogs.
 */
public class ModalDialogTemplate extends SelectorComposer<Window> {

    private static final long serialVersionUID = 1L;
}
