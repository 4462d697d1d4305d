/*
 * For the bare root URI it fetches the product list over REST and redirects to a landing page
 * chosen from the user's roles and dashboard visibility. For other requests whose servlet path has
 * no file extension and does not contain "zkau", it looks up the current product and stores it in
 * the request attribute "currentProduct", which RedirectorServlet reads. All requests except the
 * root then continue down the chain.
 */
package com.ixleria.server.web.servlet;

import com.google.common.base.Strings;
import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.core.user.User;
import com.ixleria.cwf.model.Product;
import com.ixleria.server.web.CoreWebUtil;
import com.ixleria.server.web.session.SessionUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ProductInstanceFilter implements Filter {
    
    private Logger logger = Logger
            .getLogger(ProductInstanceFilter.class);
    
    private boolean isPathHasExtension(String path){
        // Matches any run of non-whitespace characters, then a dot, then at least one more
        // character. "/css/a.css" matches and "/app/home" does not. A dot anywhere counts, so
        // "/v1.2/x" also matches.
        Pattern pattern = Pattern.compile("([^\\s]+(\\.(?i).+))");
        Matcher matcher = pattern.matcher(path);
        return matcher.matches();
    }
    
    private boolean isValidPath(String path) {

        // Paths with an extension or containing "zkau" are skipped, so no product lookup is done
        // for them.
        if (isPathHasExtension(path)
                || path.contains("zkau"))
            return false;
        else
            return true;
    }
    
    /**
     * Example with two products where the user has a role only in the second: if dashboard
     * visibility is true the result is "/overview", otherwise it is the second product's home
     * page. With no products, or no product the user has a role in, the result is "/overview" when
     * the dashboard is visible and the logout URL when it is not. A current user is required
     * whenever the list is not empty.
     */
    public String getDefaultPath(List<Product> products, ServletRequest req){
    	String path = "";
    	Boolean dbaVisible = SessionUtil.getDbaVisibility(req);
        User currentUser = CoreWebUtil.getCurrentUser();
        String productPath = null;
        if (products != null && products.size() > 0) {
            // A core admin or guest with exactly one product gets that product without any
            // per-product role check. Other users go through the role loop, even when there is
            // only one product.
            if (products.size() == 1 
                    && (currentUser.isCoreAdmin() || currentUser.isCoreGuest())) {
                //Home page of the single product
                productPath = getProductHomePage(products.get(0));
            }
            else {
                //Home page of the first product the user has a role in
                for(Product product : products) {
                    if (currentUser.isProductAdmin(product.getName(), product.getInstanceName()) 
                            || currentUser.isProductUser(product.getName(), product.getInstanceName()) 
                            || currentUser.isProductGuest(product.getName(), product.getInstanceName())) {
                        productPath = getProductHomePage(product);
                        break;
                    }
                }
            }
            
            if(productPath != null) {
                /*
                 * If there is more than one product and the dashboard is visible then redirect to the dashboard.
                 */
                boolean isDashboardVisible = products.size() != 1 && dbaVisible != null && dbaVisible;
                path = isDashboardVisible ? "/overview" : productPath;
                return path;
            }
        }
        
        if(dbaVisible != null && dbaVisible) {
            path = "/overview";
        } else {
            path = "/j_spring_security_logout";
        }
        
        return path;
    }

    private String getProductHomePage(Product product) {
        String productPath = null;
        // If product is redirectable then load the IFM otherwise load the
        // default page of the product.
        if (product.getIsredirectable()) {
            // Example: instance "inst1" with product id 7 gives "/gui/inst1/render?id=7". A
            // non-redirectable product with root context "/prod" and default page "index" gives
            // "/prod/inst1/index".
            productPath =  "/gui/" + product.getInstanceName() + "/render?id="+product.getProductId();
        } else {
            productPath =product.getRootContext() + "/" + product.getInstanceName() + "/" + product.getDefaultPage();
        }
        return productPath;
    }

    public void handleDefaultSecurityURI(ServletRequest req, ServletResponse resp)
            throws IOException, RestException, URISyntaxException {
        HttpServletResponse httpResponse = (HttpServletResponse) resp;
        List<Product> products = CoreRestClient.getInstance().getProducts();
        String pathToRedirect = getDefaultPath(products, req);
        // The relative path is turned into an absolute URL before the redirect is sent.
        pathToRedirect = CoreWebUtil.buildAbsoluteURL(req, pathToRedirect);
        httpResponse.sendRedirect(pathToRedirect);
    }
    
    public void addCurrentProductInRequest(String path, ServletRequest req) {
       
        // Any exception from the lookup is logged and swallowed, so a failed lookup never stops
        // the request.
        try {
            Product product = CoreWebUtil.getCurrentProduct((HttpServletRequest)req);
            if (product != null) {
                req.setAttribute("currentProduct", product);
            } 
        } catch (Exception e) {
            logger.error("Unable to get the current product.", e);
            
        }
        
        // The attribute itself is checked, so the warning appears both when the lookup returned
        // null and when it threw.
        if(req.getAttribute("currentProduct") == null){
            logger.warn("Unable to figure out current product from the URL. Path=" + path);
        }
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest)req;
        String path = httpRequest.getRequestURI();
        
        // String.matches needs the whole URI to equal "/", so only the bare root is handled here.
        if (path.matches("/")) {
            try {
                handleDefaultSecurityURI(req, res);
            } catch (RestException | URISyntaxException e) {
                logger.error("Error obtaining list of products to handle redirection.", e);
                ((HttpServletResponse) res).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            return;
        } else if (isValidPath(httpRequest.getServletPath() + Strings.nullToEmpty(httpRequest.getPathInfo()))){
            addCurrentProductInRequest(path, req);
        }
        
        chain.doFilter(req, res);

    }

    @Override
    public void destroy() {
    }

    @Override
    public void init(FilterConfig config)
            throws ServletException {
    }

}
