/*
 * Points the page's wired iframe at a redirector URL for the product whose id arrives as the
 * request parameter id. The product is looked up in the list fetched over REST, and its location
 * and root context are appended as query parameters.
 */
package com.ixleria.core.render;

import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.cwf.model.Product;

import java.util.List;

import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.select.SelectorComposer;
import org.zkoss.zk.ui.select.annotation.Wire;
import org.zkoss.zul.Iframe;
import org.zkoss.zul.Window;

public class RedirectorViewModel extends SelectorComposer<Window> {

	private static final long serialVersionUID = 8564257432374540396L;

	@Wire
	public Iframe iframe;
	
	private String iframePath;
	
	@Override
	public void doAfterCompose(Window component) throws Exception {
		super.doAfterCompose(component);
		
		Execution exec = Executions.getCurrent();
		// A missing or non-numeric id makes parseInt throw, so the iframe source is never set.
		int currentProductID = Integer.parseInt(exec.getParameter("id"));
		iframePath = "/redirector/" + currentProductID + "/cwf";
		//load the products to find product path
		List<Product> products = loadProducts();
		for ( Product product : products ) {
			if ( product.getProductId() == currentProductID ) {
				// For id 7, location /app and root context /ctx this gives
				// /redirector/7/cwf?urlPath=/app&rootContext=/ctx; with no match the path stays
				// without a query.
				iframePath += "?urlPath=" + product.getLocation() + "&rootContext=" + product.getRootContext();
				break;
			}
		}
		iframe.setSrc(iframePath);
	}

	private List<Product> loadProducts() throws RestException {
		return CoreRestClient.getInstance().getProducts();
	}

	
}
