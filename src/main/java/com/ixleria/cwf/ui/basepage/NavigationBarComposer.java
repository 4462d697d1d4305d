/*
 * Builds the page's navigation bar. Fixed dashboard entries go into the wired NavigationBar:
 * Overview, Details View, Alerts with a summed alert count, and Administration, which is hidden
 * unless the user is a core admin. One link per product the current user may reach is appended to
 * navDiv. The bar is shown only when no current product is set. The models list and isCorePage are
 * filled in doAfterCompose before registerProducts reads them. Product links are rebuilt each time
 * an event arrives on an application-scoped queue.
 */
package com.ixleria.cwf.ui.basepage;

import com.ixleria.ccl.NavigationBar;
import com.ixleria.ccl.NavigationModel;
import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.core.user.User;
import com.ixleria.cwf.model.AlertCounts;
import com.ixleria.cwf.model.Product;
import com.ixleria.server.web.CoreWebUtil;
import com.ixleria.server.web.session.SessionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.EventQueue;
import org.zkoss.zk.ui.event.EventQueues;
import org.zkoss.zk.ui.select.SelectorComposer;
import org.zkoss.zk.ui.select.annotation.Wire;
import org.zkoss.zul.A;
import org.zkoss.zul.Div;
import org.zkoss.zul.Label;
import org.zkoss.zul.Vlayout;

public class NavigationBarComposer extends SelectorComposer<Vlayout>{
	private static final long serialVersionUID = 1L;
	@Wire private A homePageLink;
	@Wire private Div homePageNavDiv;
	@Wire private A explorerLink;
	@Wire private Div explorerNavDiv;
	@Wire private A CWFnavLink;
	@Wire private Div navDiv;
	/**
	 * True when CoreWebUtil.getCurrentProduct() returned null; isCurrentPage checks it first so it
	 * never calls equals on a null product.
	 */
	private boolean isCorePage = true;
	@Wire
	NavigationBar nav ;
	/**
	 * findnavbarListItem searches this list, so it must be filled before any call to that method,
	 * including those from registerProducts.
	 */
	List<NavigationModel> models;
	
	@Override
	public void doAfterCompose( final Vlayout component) throws Exception {
		
		super.doAfterCompose(component);
		final User currentUser = SessionUtil.getCurrentUser();
		
		// Set before registerProducts runs, because isCurrentPage reads it while each product link
		// is styled.
		isCorePage = CoreWebUtil.getCurrentProduct() == null;
		models=new ArrayList<>();
		models.add(new NavigationModel("Overview", "/overview", isCurrentPageOfDashboard("/overview"),true));
		models.add(new NavigationModel("Details View", "/detailsview", isCurrentPageOfDashboard("/detailsview"),true))	;
		NavigationModel alertModel=buildAlertNavigationModel();
		models.add(alertModel);
		// The fourth argument false keeps Administration hidden; it is made visible only for a
		// core admin, here or in registerProducts.
		NavigationModel adminModel = new NavigationModel("Administration", "/administration", isCurrentPageOfDashboard("/administration"),false);
		models.add(adminModel);
		// findnavbarListItem returns null when no name matches; "Administration" was added just
		// above, so it is found.
		if (currentUser != null && currentUser.isCoreAdmin())
			findnavbarListItem("Administration").setVisible(true);	
		
		nav.setVisible(this.isCorePage);
		nav.setNavigationModels(models);
		registerProducts(component, currentUser);
		// The queue is created if absent (third argument true) and shared across the application;
		// each event rebuilds the product links with the user captured at compose time.
		EventQueue<Event> qInstance = EventQueues.lookup("instance-properties-refresh-event-queue", EventQueues.APPLICATION, true);
        if (qInstance != null) {
            qInstance.subscribe(new EventListener<Event>() {
                public void onEvent(Event event) throws Exception {
                	registerProducts(component, currentUser);
                }
            });
        }
		
		
	}

	/**
	 * Sums the four counts, e.g. critical 2, info 0, ok 3, warning 1 gives 6, and passes it to the
	 * five-argument constructor; null counts or a sum of 0 use the four-argument form with no
	 * count.
	 */
	private  NavigationModel buildAlertNavigationModel() {
		int alertCount=0;
		AlertCounts alertCounts= CoreRestClient.getInstance().getCWFAlertsCount();
		if(alertCounts!=null) {
			alertCount+=alertCounts.getCritical();
			alertCount+=alertCounts.getInfo();
			alertCount+=alertCounts.getOk();
			alertCount+=alertCounts.getWarning();
		}
		if(alertCount>0) {
			return new NavigationModel("Alerts", "/alerts", isCurrentPageOfDashboard("/alerts"), true,alertCount);
		}else {
			return new NavigationModel("Alerts", "/alerts", isCurrentPageOfDashboard("/alerts"), true);
		}
	}

	/**
	 * When user is null, every product link stays hidden. Any one of the core or product
	 * roles makes a link visible.
	 */
	private void registerProducts(Vlayout component, User user) throws RestException {
		List<Product> products = CoreRestClient.getInstance().getAllProducts();
		// Clearing first makes each refresh replace the links instead of appending duplicates.
		navDiv.getChildren().clear();
		for(Product product : products){
			A productLink = getProductLink(product);
			// Links start hidden; only the role check below can show them, so a null user sees
			// none.
			productLink.setVisible(false);
			String name = product.getName();
			String instance = product.getInstanceName();
			
			if (user!= null) {
				if (user.isCoreAdmin()) {
					
					if(!findnavbarListItem("Administration").isVisible())findnavbarListItem("Administration").setVisible(true);
				}
				
				if (user.isCoreAdmin()
						|| user.isCoreGuest()
						|| user.isProductAdmin(name, instance)
						|| user.isProductGuest(name, instance)
						|| user.isProductUser(name, instance)) {
					productLink.setVisible(true);
				}
			}
			
			// Links for "IxleriaDashboard" and hidden links are built and styled but never
			// appended.
			if(product.getName().equals("IxleriaDashboard")||!productLink.isVisible())continue;
			navDiv.appendChild(productLink);
			
		}
		
	}

	/**
	 * Exact, case-sensitive match on link name; returns null when absent, and callers use the
	 * result directly.
	 */
	private NavigationModel findnavbarListItem(String linkname) {
		for (NavigationModel navigationElement : models) {
		    
		        if (navigationElement.getLinkName().equals(linkname)) {
		       
		            return navigationElement;
		        }
		    }

			return null;
	}
	

	/**
	 * Ids join name, product id and a suffix; the href joins root context, instance and default
	 * page, e.g. "/app", "east", "home.zul" gives "/app/east/home.zul". The label shows the name
	 * upper-cased.
	 */
	private A getProductLink(Product product) {
		String name = product.getName();
		String instance = product.getInstanceName();
		A productLink = new A();
		productLink.setId(name + product.getProductId() + "Link");
		productLink.setHref(product.getRootContext() + "/" + instance + "/" + product.getDefaultPage());

		Div productLabelWrapper = new Div();
		productLabelWrapper.setId(name + product.getProductId() + "Div");
		Label productLabel = new Label(name.toUpperCase());
		setNavElementStyle(productLabelWrapper, product);
		setNavLabelStyle(productLabel);
		// Checks the class string just set by setNavElementStyle to see whether this product is
		// the current page.
		if (hasClass(productLabelWrapper.getSclass(), "nav-bar-element-current-page")){
		    this.isCorePage = false;
		}
		productLabelWrapper.appendChild(productLabel);
		productLink.appendChild(productLabelWrapper);
		return productLink;
	}

	/**
	 * Splits on single spaces and compares whole tokens, so "nav-bar-element" does not match
	 * "nav-bar-element-current-page".
	 */
	private boolean hasClass(String Sclass, String cls) {
	    String[] classes = Sclass.split(" ");
	    for(String s : classes){
	        if(cls.equals(s))return true;
	    }
	    return false;
	}

	private void setNavElementStyle(Div navDiv, Product product) {
		if (isCurrentPage(product)) {			
			navDiv.setSclass("padding-t-16 padding-lr-24 nav-bar-element nav-bar-height nav-bar-element-current-page");
		} else {
			navDiv.setSclass("padding-t-16 padding-lr-24 nav-bar-element nav-bar-height nav-bar-element-other-page");
		}
	}

	private void setNavLabelStyle(Label navLabel) {
		navLabel.setSclass("nav-bar-label");
	}

	/**
	 * On a core page no product is current; otherwise the current product is compared with equals.
	 */
	private boolean isCurrentPage(Product product) {
		if (this.isCorePage) {
			return false;
		}
		return CoreWebUtil.getCurrentProduct().equals(product);
	}

	private void setDashboardNavElementStyle(A navLink, Div navDiv) {
		if (isCurrentPageOfDashboard(navLink.getHref())) {
			navDiv.setSclass("padding-t-16 padding-lr-24 nav-bar-element nav-bar-height nav-bar-element-current-page");
		} else {
			navDiv.setSclass("padding-t-16 padding-lr-24 nav-bar-element nav-bar-height nav-bar-element-other-page");
		}
	}
	
	/**
	 * Compares the last path segment of the request, without extension, to that of the given page,
	 * ignoring case; e.g. request "/app/Overview.zul" gives "Overview", which matches "/overview".
	 * Null or empty input, or an empty request name, gives false.
	 */
	private boolean isCurrentPageOfDashboard(String pageNameWithExtension) {
		if (pageNameWithExtension == null || pageNameWithExtension.isEmpty()) {
			return false;
		}
		Desktop desktop = Executions.getCurrent().getDesktop();
        String requestPath = desktop.getRequestPath();
        requestPath = new File(requestPath).getName();
        requestPath = removeExtension(requestPath);
        if (requestPath != null && !requestPath.isEmpty()) {
	       String pageName = new File(pageNameWithExtension).getName();
	       pageName = removeExtension(pageName);
	       return requestPath.equalsIgnoreCase(pageName);
	    }
        return false;
	}
	
	/**
	 * Cuts at the last period, so "a.b.zul" becomes "a.b"; a name without a period is returned
	 * unchanged.
	 */
	private String removeExtension(String page) {
		int lastPeriodPos = page.lastIndexOf('.');
        if (lastPeriodPos < 0) {
        	return page;
        }
        return page.substring(0, lastPeriodPos);
	}
}
