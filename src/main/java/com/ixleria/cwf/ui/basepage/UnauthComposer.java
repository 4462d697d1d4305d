/*
 * Sends the browser to the login page once its window is composed, building an absolute
 * "/login.zul" URL from the current servlet request and redirecting through the current ZK
 * execution.
 */
package com.ixleria.cwf.ui.basepage;

import com.ixleria.server.web.CoreWebUtil;

import javax.servlet.ServletRequest;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;

import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.select.SelectorComposer;
import org.zkoss.zul.Window;

public class UnauthComposer extends SelectorComposer<Window> {

	protected static final Logger logger = LoggerFactory.getLogger(UnauthComposer.class);
	private static final long serialVersionUID = 1L;
	
	@Override
	public void doAfterCompose(Window component) throws Exception {
		super.doAfterCompose(component);
		String loginPath = CoreWebUtil.buildAbsoluteURL((ServletRequest) Executions.getCurrent().getNativeRequest(), "/login.zul");
		Executions.getCurrent().sendRedirect(loginPath);
	}

}
