/*
 * Builds and drives the header bar of the web console's ZK pages: the product switcher list, the
 * admin and help menus, and menu-item redirects. On composition it refreshes the cached product
 * list and restores the date/time format and time-zone offset from cookies. It then fills the
 * product list with the links the user may open, subscribes to application-wide notification
 * queues, binds link values for the ZUL page and marks the current product. Later clicks rebuild
 * the list from a fresh cache, let the user drag items into a new order, and save that order as
 * tab-order settings.
 */
package com.ixleria.cwf.ui.basepage;

import com.ixleria.ServerVersion;
import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.core.events.IxleriaUserNotificationSubscriber;
import com.ixleria.core.facade.DashboardViewFacade;
import com.ixleria.core.user.Permission;
import com.ixleria.core.user.User;
import com.ixleria.cwf.model.Product;
import com.ixleria.cwf.model.Setting;
import com.ixleria.server.SharedObjectStore;
import com.ixleria.server.web.CoreELFunctions;
import com.ixleria.server.web.CoreWebUtil;
import com.ixleria.server.web.WebConstants;
import com.ixleria.server.web.session.SessionUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import mazz.i18n.LoggerFactory;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Sessions;
import org.zkoss.zk.ui.event.DropEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.EventQueue;
import org.zkoss.zk.ui.event.EventQueues;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zk.ui.select.SelectorComposer;
import org.zkoss.zk.ui.select.annotation.Listen;
import org.zkoss.zk.ui.select.annotation.VariableResolver;
import org.zkoss.zk.ui.select.annotation.Wire;
import org.zkoss.zk.ui.select.annotation.WireVariable;
import org.zkoss.zkplus.databind.AnnotateDataBinder;
import org.zkoss.zkplus.spring.DelegatingVariableResolver;
import org.zkoss.zul.A;
import org.zkoss.zul.Button;
import org.zkoss.zul.Div;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menu;
import org.zkoss.zul.Menubar;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Menuseparator;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Span;
import org.zkoss.zul.Window;

@VariableResolver(DelegatingVariableResolver.class)
public class HeaderComposer extends SelectorComposer<Window> {
	
	/**
	 * This logger is obtained under SelectorComposer's class, so its messages appear in that
	 * category rather than this class's; the log4j logger further down is the one named after this
	 * class.
	 */
	protected static final mazz.i18n.Logger logger = LoggerFactory.getLogger(SelectorComposer.class);

	private static final long serialVersionUID = 1L;
	String productMenuKey = "currentSelectedProduct";
	int productMenuClickCount = 0;

	@Wire
	private Window ixleriaHeaderBar;
	@Wire
	private Menuitem aboutMenuItem;
	@Wire
	private Div licenseStatusDiv;
	@Wire
	private A licenseStatusLabel;
	@Wire
	private A pageHelpLink;
	@Wire
	protected Menuitem checkforupdates;
	@Wire
	protected Menubar menubar;
	@Wire
	protected Label productMenuLabel;
	@Wire
	protected Span productMenuImage;
	@Wire
	protected Menu userMenu;
	@Wire
	protected Menupopup userPopup;
	@Wire
	protected Listbox productList;
	@Wire
	protected Button customizeBtn;
	@Wire
	protected Button saveBtn;
	@Wire
	protected Button cancelBtn;
	@Wire
	protected Div productMenu;
	@Wire
	protected Popup productsListPopup;
	@Wire
	protected Menu adminMenu;
	@Wire
	protected Menu helpMenu;
	@Wire
	protected Listhead productHeaders;

	@Wire
	Menuitem adminLink;
	@Wire
	Menuitem manageUsersMenuLink;
	@Wire
	Menuitem manageInstancesMenuLink;
	@Wire
	Menuitem manageProdutsMenuLink;
	@Wire
	Menuitem manageTagsMenuLink;
	@Wire
	Menuitem manageLincensesMenuLink;
	@Wire
	Menuitem customizeDBADashboardLink;
	@Wire
	Menuitem maintenanceModeLink;
	@Wire
	Menuitem sendNotificationLink;

	@Wire
	Menuseparator menuSeperater1;
	@Wire
	Menuseparator menuSeperater2;
	@Wire
	Menuseparator menuSeperater3;
	@Wire
	Menuseparator menuSeperater4;
	@Wire
	Menuseparator menuSeperater5;
	@Wire
	Menuseparator menuSeperater6;
	@Wire
	Menuseparator menuSeperater7;
	@Wire
	Menuseparator adminMenuSeperator;

	@Wire
	Div customizeLayout;

	protected AnnotateDataBinder binder;

	protected static final Logger log = Logger.getLogger(HeaderComposer.class);
	@WireVariable("userNotificationSubscriber")
	private IxleriaUserNotificationSubscriber userNotificationSubscriber;

	@SuppressWarnings("unchecked")
	@Override
	public void doAfterCompose(Window component) throws Exception {
		// super.doAfterCompose wires the @Wire fields and @Listen handlers, so every component
		// field below is only usable after this call.
		super.doAfterCompose(component);

		User currentUser = SessionUtil.getCurrentUser();
		// Takes the product list before and after the cache refresh so the two sizes can be
		// compared.
		List<Product> oldProductsList = CoreRestClient.getInstance().getAllProducts();
		CoreRestClient.getInstance().updateCachedProducts();
		List<Product> updatedProductsList = CoreRestClient.getInstance().getAllProducts();
		// Only the counts are compared: if the cache held 3 products and the refresh returns 4,
		// every user gets a logout notification, while a change that keeps the count at 3 does not
		// trigger one.
		if(oldProductsList.size()!= updatedProductsList.size() ){
			CoreWebUtil.sendLogoutNotificationForAllUsers();	
		}
		
		Cookie dateTimeFormatCookie = CoreWebUtil.getCookieByName((HttpServletRequest)Executions.getCurrent().getNativeRequest(), "ixleria-web-console-datetime-format");
		
		if (dateTimeFormatCookie != null) {
			SessionUtil.setDateTimeFormat(dateTimeFormatCookie.getValue());
		}
		
		// setting TimeZone Offset into Session_Attribute
		Cookie tzOffsetCookie = CoreWebUtil.getCookieByName((HttpServletRequest)Executions.getCurrent().getNativeRequest(), "ixleria-web-console-tz-offset");
		
		if (tzOffsetCookie != null) {
			// Integer.parseInt throws NumberFormatException on a non-numeric cookie value, and
			// that exception leaves doAfterCompose.
			Sessions.getCurrent().setAttribute("ixleria-web-console-tz-offset", Integer.parseInt(tzOffsetCookie.getValue()));
		}
		
		// Product items must exist before setProductSelectedOnMenu, further down, scans
		// productList for the current page.
		registerProducts(component, currentUser);
		restoreDateTimeFormatFromCookie();
		restoreTimeZoneOffsetFromCookie();
		
		// The listener here does nothing, so events published on this queue have no effect on this
		// page.
		EventQueue<Event> licenseRefreshQueue = EventQueues.lookup("dashboard-license-refresh-event-queue", EventQueues.APPLICATION, true);
		if(licenseRefreshQueue!=null)
		licenseRefreshQueue.subscribe(new EventListener<Event>() {			
			@Override
			public void onEvent(Event event) throws Exception { }
		});
		
		// An APPLICATION-scope queue delivers each published event to every desktop that
		// subscribed, so one notification reaches all open consoles.
		EventQueue<Event> userNotificationQueue = EventQueues.lookup("user-notification-event-queue", EventQueues.APPLICATION, true);
		if(userNotificationQueue!=null) {
			userNotificationQueue.subscribe(new EventListener<Event>() {
				@Override
				public void onEvent(Event event) throws Exception {
					String data = (String) event.getData();
					// A message such as "ixleria-cwf-credentials-expired-for-user:alice" logs out
					// only the session whose account is alice, while the expire-for-all prefix
					// logs out every subscriber.
					if (data.startsWith("ixleria-cwf-credentials-expired-for-user:")) {
						logUserOut(data, false);
					} else if (data.startsWith("ixleria-cwf-expire-credentials-for-all")) {
						logUserOut(data, true);
					} else {
						// any other message is shown as a warning
						CoreWebUtil.showWarningbox(data, CoreELFunctions.getLabel("Labels.warning"), false);
					} 
				}
			});
			// Hands the same queue to the wired userNotificationSubscriber bean.
			userNotificationSubscriber.setUserNotificationQueue(userNotificationQueue);
		}
		
		// The binder exposes the named values below to data-binding annotations in the ZUL page;
		// nothing reaches the components until loadAll runs.
		binder = new AnnotateDataBinder(getSelf());
		binder.bindBean("helpWebsite",
				"http://wiki.vendor.example/display/dashboard");
		binder.bindBean("trialCenter",
				"http://trialcenter.vendor.example/");
		binder.bindBean("ixleriaKnowledgeBaseWebsite",
				"http://www.vendor.example/support/Service.aspx");
		binder.bindBean("ixleriaCommunityForumWebsite",
				"http://community.vendor.example/forums/");
		binder.bindBean("ixleriaSupportWebsite",
				"http://www.vendor.example/support");
		binder.bindBean("otherIxleriaProductsWebsite",
				"http://www.vendor.example/products");
		binder.bindBean("checkForUpdates",
				"http://www.vendor.example/webscripts/VersionCheck.aspx?productid=dashboard&v=%d%02d%02d");
		
		binder.bindBean("webDashboard", "http://wiki.vendor.example/display/Dashboard");
		binder.bindBean("diagnosticManager", "http://wiki.vendor.example/display/SQLDM");
		binder.bindBean("inventoryManager", "http://wiki.vendor.example/display/SQLInventoryManager");
		binder.bindBean("safe", "http://wiki.vendor.example/display/SQLSAFE");
		
		binder.bindBean("ixleriaFacebookPage", "https://www.facebook.com/ExampleVendorPage");
		binder.bindBean("ixleriaTwitterPage", "https://twitter.com/example_vendor");

		// %d%02d%02d pads minor and maintenance versions to two digits, so version 4.2.3 yields
		// v=40203.
		String checkForUpdatesUrl = String.format(
				"http://www.vendor.example/webscripts/VersionCheck.aspx?productid=dashboard&v=%d%02d%02d",
				ServerVersion.SERVER_VERSION_MAJOR,
				ServerVersion.SERVER_VERSION_MINOR,
				ServerVersion.SERVER_VERSION_MAINT);
		
		// Runs before loadAll so menu visibility is settled when bound values are loaded.
		setAdminAccessLinks(currentUser);
		binder.bindBean("checkForUpdatesUrl", checkForUpdatesUrl);
		// Must follow every bindBean call, including checkForUpdatesUrl just above, or the later
		// beans would not appear in the page.
		binder.loadAll();
		setProductSelectedOnMenu();
		applyProductSpecificFilters();
	}

	/**
	 * Redirects the current execution to the logout URL. With allUsers set it always redirects.
	 * Otherwise it redirects only when no user is found, or when the account named in the message
	 * matches the current user.
	 */
	private static void logUserOut(String data, boolean allUsers) {
		Execution exec = Executions.getCurrent();
		String logoutUrl = getLogoutURL((ServletRequest) exec.getNativeRequest());

		if (allUsers) {
			log.debug("Logging all the users out.");
			exec.sendRedirect(logoutUrl);
		} else {
			User user = CoreWebUtil.getCurrentUser();
			if (null == user) {
				log.debug("Redirecting the user to Login screen since User Context is not found.");
				exec.sendRedirect(logoutUrl);
				return;
			}
			// The account is the text between the first and second colon, compared
			// case-insensitively, so "...-for-user:Alice" matches account "alice".
			log.debug("Current user - " + user.getAccount());
			// "ixleria-cwf-credentials-expired-for-user:"
			if (data.split(":")[1].equalsIgnoreCase(user.getAccount())) {
				log.debug("Logging the user - " + user.getAccount() + " out");
				exec.sendRedirect(logoutUrl);
			}
		}
	}

	/**
	 * Returns the absolute Spring Security logout URL for this request. If building it throws, it
	 * returns the bare relative path instead.
	 */
	private static String getLogoutURL(ServletRequest request) {
		String logoutUrl = null;
		try {
			logoutUrl = CoreWebUtil.buildAbsoluteURL(request,
					"/j_spring_security_logout");
		} catch (URISyntaxException | UnsupportedEncodingException ex) {
			// falling back to default logout URL
			log.warn("Error while populating logout URL. We will be redirecting to default logout url.");
			log.debug(ex);
			logoutUrl = "/j_spring_security_logout";
		}
		return logoutUrl;
	}

	/**
	 * Gathers the role names from the user's permissions. A user holding "DashboardAdministrator"
	 * gets the admin items and the layout customization shown. Any other user gets separators 1, 2
	 * and 4 to 7 hidden, while separator 3 and adminMenuSeperator stay as the page defines them.
	 * manageInstancesMenuLink and manageTagsMenuLink are not touched here.
	 */
	private void setAdminAccessLinks(User user){
		ArrayList<String> userRoleList = new ArrayList<String>();
		for(Permission userPermission : user.getPermissions()) {
			userRoleList.add(userPermission.getRole());
		}
		if(userRoleList != null) {
			if(userRoleList.contains("DashboardAdministrator")) {
				adminLink.setVisible(true);
				manageUsersMenuLink.setVisible(true);
				manageProdutsMenuLink.setVisible(true);
				manageLincensesMenuLink.setVisible(true);
				customizeDBADashboardLink.setVisible(true);
				maintenanceModeLink.setVisible(true);
				sendNotificationLink.setVisible(true);
				customizeLayout.setVisible(true);
			}
			else {
				menuSeperater1.setVisible(false);
				menuSeperater2.setVisible(false);
				menuSeperater4.setVisible(false);
				menuSeperater5.setVisible(false);
				menuSeperater6.setVisible(false);
				menuSeperater7.setVisible(false);
			}
		}
	}
	/**
	 * Adds one Listitem per product, in the order returned by the REST client, but appends only
	 * the products the user may open. The item id is the product id, and onClickSaveButton later
	 * reads it back.
	 */
	private void registerProducts(Window component, User user) throws RestException, URISyntaxException, UnsupportedEncodingException {
		List<Product> products = CoreRestClient.getInstance().getAllProducts();
		List<String> userRoleList = new ArrayList<String>();
		for(Permission userPermission : user.getPermissions()) {
			userRoleList.add(userPermission.getRole());
		}
		// productIndex counts every product in the list, including ones not shown, so only the
		// product at position 0 of the REST list lacks an instance-name label.
		int productIndex = 0;
		for (Product product : products) {
			Listitem eachProductItem = new Listitem();
			Listcell eachProductName = new Listcell();
			Label productNameLabel = new Label();
			Label instanceNameLabel = new Label();
			A productLink = getProductLink(product);
			productLink.setSclass("product-link");
			// Starts hidden and is made visible only when the access check passes.
			productLink.setVisible(false);
			
			String productName = product.getProductNameWithoutInstanceName();
			String instanceName = product.getInstanceName();
			String productId = Integer.toString(product.getProductId());
			
			eachProductItem.setId(productId);
			// These items are created after composition, when the @Listen handlers have already
			// been wired, so each one gets its own onDrop listener here.
			eachProductItem.addEventListener("onDrop", (DropEvent event) -> onDragDropUserListitem(event));
			productNameLabel.setValue(productName);
			productNameLabel.setTooltiptext(productName);
			productNameLabel.setSclass("product-name-label");
			productLink.appendChild(productNameLabel);		
			
			//adding instance name to every product except the first one
			if (productIndex != 0) { //not first product
				instanceNameLabel.setValue(instanceName);
				instanceNameLabel.setTooltiptext(instanceName);
				instanceNameLabel.setSclass("product-instance-name-label");
				productLink.appendChild(instanceNameLabel);
			}
			
			
			// Doing authorization checking for product links and only adding
			// the product if the check passes.
			if (isProductLinkAccessibleToUser(user, product)) {
				productLink.setVisible(true);
				eachProductName.appendChild(productLink);
				eachProductName.setZclass("product-menu-item-cell");
				eachProductItem.appendChild(eachProductName);
				eachProductItem.setZclass("product-menu-item");
				productList.appendChild(eachProductItem);
			}
			productIndex++;
		}
	}
	
	/**
	 * The first IxleriaDashboard instance is shown to every user, whatever their permissions.
	 */
	private boolean isProductLinkAccessibleToUser(User user, Product product) {
		// Both the name and the instance must match exactly and case-sensitively, unlike the
		// case-insensitive name check in getProductLink.
		return (product.userHasAccessToProduct(user)) || 
				(product.getName().equals("IxleriaDashboard") && product.getInstanceName().equals("firstinstance"));
	}

	/**
	 * Rebuilds the URL suffix of the current product and looks for the product link ending with
	 * it. That item is disabled and greyed out, and its name goes into the menu label. If there is
	 * no current product or nothing matches, nothing changes.
	 */
	private void setProductSelectedOnMenu() {
		Product currentProduct = CoreWebUtil.getCurrentProduct();
		if (currentProduct != null) {
			String currentPageUrl = null;
			// For product 7 the suffix is "/render?id=7". It still matches the absolute link from
			// buildProductLink, such as ".../ctx/inst/render?id=7", because only the end is
			// compared.
			if (currentProduct.getIsredirectable())
				currentPageUrl = "/render?id="
						+ currentProduct.getProductId();
			else {
				currentPageUrl = currentProduct.getRootContext()
						+ "/"
						+ currentProduct.getInstanceName()
						+ "/"
						+ currentProduct.getDefaultPage();
			}
			for (Listitem eachItem : productList.getItems()) {
				if (eachItem == null)
					continue;
				// The casts rely on the shape built in registerProducts: each item holds one
				// Listcell, which holds one A link.
				Listcell eachCellItem = (Listcell) eachItem.getFirstChild();
				if (eachCellItem == null)
					continue;
				A eachLink = (A) eachCellItem.getFirstChild();
				if (eachLink == null)
					continue;

				// This is a case-insensitive match on the end of the link, and the first matching
				// item wins. The method stops after marking it.
				if (eachLink.getHref().toLowerCase().endsWith(currentPageUrl.toLowerCase())){
					productMenuLabel.setValue(currentProduct.getProductNameWithoutInstanceName());
					//Disabling current product menu item
					eachItem.setDisabled(true);
					eachLink.setSclass("disabled-product-nav");
					eachLink.setDisabled(true);
						for (Component comp : eachLink.getChildren()){
							if (comp instanceof Label){
								Label label = (Label)comp;
								label.setSclass("disabled-product-nav");
							}
						}
							
					return;
				}
			}			
		}
	}

	/**
	 * Redirectable products go through render?id=<productId>. A non-redirectable IxleriaDashboard
	 * goes to /overview. All other products use their default page under their own context.
	 */
	private A getProductLink(Product product) throws URISyntaxException,
			UnsupportedEncodingException {
		String productName = product.getName();
		A productLink = new A();
		// The id joins the name, product id and "Link", for example IxleriaDashboard3Link.
		// Different product ids keep these ids distinct.
		productLink.setId(productName + product.getProductId() + "Link");
		boolean isRedirectable = product.getIsredirectable();
		if (isRedirectable) {
			productLink.setHref(buildProductLink(product,
					"render?id=" + product.getProductId()));
		} else if (productName.equalsIgnoreCase("IxleriaDashboard")) {
			productLink.setHref(CoreWebUtil.buildAbsoluteURL(
					(ServletRequest) Executions.getCurrent().getNativeRequest(),
					"/overview"));
		} else {
			productLink.setHref(buildProductLink(product,
					product.getDefaultPage()));
		}
		return productLink;
	}
	
	/**
	 * Joins the root context, instance name and uri, then makes the result absolute. Root "/ctx",
	 * instance "inst1" and uri "render?id=5" give "/ctx/inst1/render?id=5" resolved against the
	 * request.
	 */
	private String buildProductLink(Product product,
	String uri) throws URISyntaxException, UnsupportedEncodingException {
		ServletRequest request = (ServletRequest) Executions.getCurrent()
				.getNativeRequest();
		String path = product.getRootContext() + "/" + product.getInstanceName()
				+ "/" + uri;
		return CoreWebUtil.buildAbsoluteURL(request, path);
	}

	@Listen("onClick = #aboutMenuItem")
	public void onClickAboutMenuItem(@SuppressWarnings("unused") Event evt) {
		// If an aboutDialog already exists on this desktop, the click does nothing, so the dialog
		// is never opened twice.
		if (CoreWebUtil.getComponentById(Executions.getCurrent().getDesktop(),
				"aboutDialog") != null) {
			return;
		}
		Window window = (Window) Executions.createComponents(
				AboutDialog.ZUL_URL, null, null);
		window.doHighlighted();
		
	}
	/**
	 * option is passed as a string to setDraggable and setDroppable, where "true" enables
	 * drag-and-drop and "false" turns it off. cssClass restyles every item, including the first.
	 */
	private void enableProductMenuReordering (String option, String cssClass){
		for (Object item : productList.getItems()) {
			if (item instanceof Listitem){
				Listitem eachItem = (Listitem)item;
				eachItem.setZclass(cssClass);
				Listitem currentFirstChild = (Listitem)productList.getFirstChild();
				// the first product keeps its position
				if (eachItem == currentFirstChild) {
					continue;
				}
				// The first item is neither draggable nor a drop target, which matches
				// onClickSaveButton skipping it when numbering the order.
				eachItem.setDraggable(option);
				eachItem.setDroppable(option);
			}
		}
	}
	
	/**
	 * Hides the save and cancel buttons and resets the customize icon. The reorder flags and the
	 * other styles are handled by the callers.
	 */
	private void resetProductMenu (){
		saveBtn.setVisible(false);
		cancelBtn.setVisible(false);
		customizeBtn.setImage("/images/cog-white.svg");
	}
	
	@Listen("onDrop = listitem")
	public void onDragDropUserListitem(DropEvent dropEvent) {
		Listitem draggedListitem = (Listitem) dropEvent.getDragged();
		Listitem droppedListitem = (Listitem) dropEvent.getTarget();
		// With items A, B, C, dragging C onto A gives C, A, B, and dragging A onto B gives B, A,
		// C. When the dragged item is above the target, the target is moved above it instead.
		if (draggedListitem.getIndex() > droppedListitem.getIndex()) {
			productList.insertBefore(draggedListitem, droppedListitem);
		} else {
			productList.insertBefore(droppedListitem, draggedListitem);
		}
	}
	
	@Listen("onClick = #customizeBtn")
	public void onClickCustomizeBtn (@SuppressWarnings("unused") Event evt){
		// Enters reorder mode: the save and cancel buttons appear and every item except the first
		// becomes draggable.
		saveBtn.setVisible(true);
		cancelBtn.setVisible(true);
		productMenuLabel.setSclass("color-idle");
		customizeBtn.setSclass("padding-16");
		productMenuImage.setSclass("icon-menu-black icon-product-menu");
		enableProductMenuReordering("true", "product-item-reorder");		
	}
	
	@SuppressWarnings("unchecked")
	@Listen("onClick = #productMenu")
	public void onClickProductMenu (@SuppressWarnings("unused") Event evt) throws RestException, URISyntaxException, UnsupportedEncodingException{
		// Refreshes the product cache first, so the rebuilt list reflects products added or
		// removed since the page loaded.
		CoreRestClient.getInstance().updateCachedProducts();
		productMenuLabel.setSclass("color-hover");
		productMenuImage.setSclass("icon-menu-white icon-product-menu");
		// Clearing the live item list removes the old items from the listbox before
		// registerProducts appends fresh ones. Without it, products would appear twice.
		productList.getItems().clear();
		User currentUser = SessionUtil.getCurrentUser();
		if (null != currentUser) {
			registerProducts(getSelf(), currentUser);
			setProductSelectedOnMenu();
		} else {
			Execution exec = Executions.getCurrent();
			exec.sendRedirect(getLogoutURL((ServletRequest) exec.getNativeRequest()));
		}
	}
	
	@Listen("onOpen = #productsListPopup")
	public void onOpenProductListPopup (OpenEvent event){
		// Only styling changes. An open popup gets the highlighted look and a closed one goes back
		// to the first-product colour.
		if (event.isOpen()){
			productMenu.setZclass("product-menu-open");
			productMenuLabel.setSclass("color-hover");
			productMenuImage.setSclass("icon-menu-white icon-product-menu");
		} else {
			productMenu.setZclass("menu-closed");
			productMenuLabel.setSclass("color-first-product");
			productMenuImage.setSclass("icon-menu-white icon-product-menu");
		}			
	}
	
	@Listen("onClick = #saveBtn")
	public void onClickSaveButton() {
		List<Setting> tabOrders = new ArrayList<Setting>();
		// Numbering starts at 2 and the first Listitem gets no setting. Items with ids 1, 5 and 3,
		// in that order, yield settings 2→"5" and 3→"3".
		int order = 2;
		boolean dashboardTab = true;
		for (Component c : productList.getChildren()) {
			if (!(c instanceof Listitem))
				continue;
			if (dashboardTab) {
				// Skip dashboard view
				dashboardTab = false;
				continue;
			}

			Setting setting = new Setting();
			setting.setKey(Integer.toString(order));
			setting.setValue(c.getId());
			tabOrders.add(setting);
			order++;
		}

		// The saved order goes out first. After that the user sees a confirmation and the menu
		// leaves reorder mode.
		DashboardViewFacade.UpdateTabOrder(tabOrders);
		CoreWebUtil.showInfobox("Messages.saved-sucessfully", "Messages.success", true);
		enableProductMenuReordering("false", "product-menu-item");
		resetProductMenu();
	}
	
	@Listen("onClick = #cancelBtn")
	public void onClickCancelButton () {
		// Turns off dragging and restores styles, but the on-screen order stays as dragged until
		// onClickProductMenu rebuilds the list from the server.
		enableProductMenuReordering("false", "product-menu-item");
		resetProductMenu();
		productMenuLabel.setSclass("menu-closed");
		productMenuImage.setSclass("icon-menu-white icon-product-menu");
		customizeBtn.setSclass("");		
		
	}

	/**
	 * Handles every menuitem in the composed page. The item's value is used as the target URL, and
	 * a null or empty value makes the click do nothing.
	 */
	@Listen("onClick = menuitem; onOK = menuitem")
	public void OpenMenuitem(Event event) throws Exception {

		Menuitem item = ((Menuitem) ((event != null) ? event.getTarget()
				: null));

		String href = item.getValue();

		if (href != null && !href.equals("")) {
			// The popup attribute is read as a window target here: "_blank" sends the raw value to
			// a new window without making it absolute.
			if (item.getPopup() != null && item.getPopup().equals("_blank")) {
				// opening in a new window as the menu item specifies,
				// without applying any redirect logic
				Executions.getCurrent().sendRedirect(href, "_blank");
			} else {

				ServletRequest req = (ServletRequest) Executions.getCurrent()
						.getNativeRequest();
				// very simple redirection assuming that all URLs are local
				// (i.e.
				// relative).

				Executions.getCurrent().sendRedirect(
						CoreWebUtil.buildAbsoluteURL(req, href));
			}
		}
	}
	
	/**
	 * Fills the time-zone offset from the cookie only when the session lacks one. A missing cookie
	 * leaves the session unchanged, and a non-numeric value makes parseInt throw.
	 */
	private void restoreTimeZoneOffsetFromCookie() {
		if (SessionUtil.hasTimeZoneOffset()) {
			return;
		}
		
		logger.info("TimeZoneOffset was not found or has been set to a null value. " +
				"Resetting it from cookie");
		
		Cookie tzOffsetCookie = CoreWebUtil.getCookieByName(
				(HttpServletRequest)Executions.getCurrent().getNativeRequest(), 
				"ixleria-web-console-tz-offset");

		if (tzOffsetCookie != null && tzOffsetCookie.getValue() != null) {
			logger.info("Setting TimeZoneOffset = "	+ tzOffsetCookie.getValue() + " into ZK-Session");
			SessionUtil.setTimeZoneFormat(Integer.parseInt(tzOffsetCookie.getValue()));
		}
	}
	
	/**
	 * Fills the date/time format from the cookie only when the session lacks one, and leaves it
	 * untouched if the cookie is absent.
	 */
	private void restoreDateTimeFormatFromCookie() {
		if (SessionUtil.hasDateTimeFormat()) {
			return;
		}
		
		logger.info("DateTimeFormat was not found or has been set to a null value. " +
				"Resetting it from cookie");
		
		Cookie dateTimeFormatCookie = CoreWebUtil.getCookieByName(
				(HttpServletRequest)Executions.getCurrent().getNativeRequest(), 
				"ixleria-web-console-datetime-format");

		if (dateTimeFormatCookie != null && dateTimeFormatCookie.getValue() != null) {
			logger.info("Setting DateTimeFormat = "	+ dateTimeFormatCookie.getValue() + " into ZK-Session");
			SessionUtil.setDateTimeFormat(dateTimeFormatCookie.getValue());
		}
	}
	
	/**
	 * Loads filters saved for the current product into the session, keyed by the
	 * USER_GLOBAL_SESSION_ID attribute. Product names are compared case-insensitively, and
	 * products other than these two get no filters.
	 */
	private void applyProductSpecificFilters () throws ClassNotFoundException, IOException{
		Product currentProduct = CoreWebUtil.getCurrentProduct();
		if (null != currentProduct){
			String userUUID = (String) Executions.getCurrent().getSession().getAttribute("USER_GLOBAL_SESSION_ID");
			if ("SQLInventoryManager".equalsIgnoreCase(currentProduct.getProductNameWithoutInstanceName())){		//If it is Inventory Manager, set Inventory Manager specific filters in the session
				setSIMFiltersInSession(userUUID);
			} else if ("SQLEJM".equalsIgnoreCase(currentProduct.getProductNameWithoutInstanceName())){
				setEJMFiltersInSession(userUUID);
			}
		}
	}
	
	private void setEJMFiltersInSession(String userUuid) throws ClassNotFoundException, IOException{
		// The stored value is a serialized string. It is turned back into an object of the named
		// class and then stored under the same key in the session.
		String serializedObject = SharedObjectStore.getObject(userUuid, "SQLEJM", null , "ejmUserSessionSettings");
		if (null != serializedObject){
			logger.debug("Adding EJM filters into session.");
			Object filterObject = CoreWebUtil.deserializeObject(serializedObject, "com.ixleria.SQLEnterpriseJobManager.ui.utils.EJMUserSessionSettings");
			Executions.getCurrent().getSession().setAttribute("ejmUserSessionSettings", filterObject);
		}
	}
	
	/**
	 * Copies each listed filter key that has a stored value. Keys with no stored value leave any
	 * session value already there in place.
	 */
	private void setSIMFiltersInSession(String userUuid){
		for (String filterKey : WebConstants.SIM_OVERVIEW_WIDGET_FILTER_KEYS){
			String filterValue = SharedObjectStore.getObject(userUuid, "SQLInventoryManager", null , filterKey);
			if (null != filterValue){
				logger.debug("Adding SIM filters into session. Key: " +filterKey);
				SessionUtil.setCurrentUserData(filterKey, filterValue);
			}
		}
	}
}
