/*
 * Forwards requests for product pages to "/overview" when the first path segment is not the root
 * context of any installed product. The product list is fetched over REST in init and kept on the
 * instance. It is fetched again only while it is null, e.g. after a failed fetch. The request path
 * is built from the servlet path plus path info, with any "/~." prefix removed. Its first segment
 * is then compared with each product's root context.
 */
package com.ixleria.server.web.servlet;

import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.cwf.model.Product;
import com.ixleria.server.web.CoreWebUtil;
import com.ixleria.server.web.WebConstants;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ProductUninstallRedirectFilter implements Filter{

    private FilterConfig filterConfig;
    /**
     * Requires at least three slash-separated alphanumeric segments, e.g. "/prod/inst1/page.html".
     * A shorter path such as "/prod/page" is never forwarded.
     */
    private static final String SAMPLE_PRODUCT_URI_PATTERN = "/[a-zA-Z0-9]+/[a-zA-Z0-9]+/[a-zA-Z0-9]+.*";
    /**
     * Once a fetch succeeds, this class does not refresh the list.
     */
    private List<Product> products = null;
    private Logger logger = Logger.getLogger(ProductUninstallRedirectFilter.class);
    
    public void destroy() {
    }
  
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
            throws IOException, ServletException {  
        String requestURL = getRequestURL(request);
        String requestPath =getRequestPathInfo(request);
        String productContext = getProductContext(requestPath);
        if (products == null) {
            // Retries the fetch with the saved config, because a failed fetch in init leaves the
            // list null.
            init(filterConfig);
        }
        // Redirector paths are left alone, and so are paths that do not match the pattern, even
        // when their product is missing.
        if(productContext != null && !requestPath.contains("redirector") &&
                requestPath.matches(SAMPLE_PRODUCT_URI_PATTERN) && !isProductInstalled(requestURL, productContext)){ 
            // A server-side forward, so the browser keeps the original URL while it is shown the
            // overview page.
            forwardRequest(request, response, "/overview");
        } else {
            filterChain.doFilter(request, response);
        }  
    }  
   
    private void forwardRequest(ServletRequest request, ServletResponse response, String handler) throws ServletException, IOException{
        RequestDispatcher dispatcher = request.getRequestDispatcher(handler);
        dispatcher.forward(request, response);
    }
    
    private String getRequestURL(ServletRequest request){
        String url = null;
        if(request instanceof HttpServletRequest){
            url = ((HttpServletRequest) request).getRequestURL().toString();
        }
        return url;
    }
    
    private String getRequestPathInfo(ServletRequest request){
        String pathInfo = null;
        String classpathNotation = "/~.";
        HttpServletRequest servletRequest = (HttpServletRequest) request;
        if(request instanceof HttpServletRequest){
            pathInfo = servletRequest.getServletPath(); // mapped part
        }
        String reqPath = servletRequest.getPathInfo(); // extra part
        if (reqPath != null) {
            pathInfo +=reqPath; 
        }
        
        // Example: "/~./zul/x" becomes "/zul/x".
        if(pathInfo.startsWith(classpathNotation))
            pathInfo = pathInfo.substring(classpathNotation.length());
        return pathInfo;
    }
    
    private String getProductContext(String pathInfo){
        String rootContext =null;
        if(pathInfo == null)
            return rootContext;
        // Example: "/prod/inst1/page" gives "/prod". "/page" has no slash after the first
        // character, so it gives "/".
        int pathIndex = pathInfo.indexOf("/",1);
        if(pathIndex == -1)
            return "/";
        rootContext = pathInfo.substring(0, pathIndex);
        return rootContext;
    }
    
    private boolean isProductInstalled(String requesetURL,String productRootContext){
        // URLs that match an exclusion pattern count as installed, so they always pass.
        if(CoreWebUtil.isExcludedRedirect(requesetURL, WebConstants.REDIRECT_EXCLUSION_REGEXS))
            return true;
        if(products != null){
            for(Product product : products){
                // The first segment must equal a product's root context exactly, including the
                // leading slash.
                if(productRootContext.equals(product.getRootContext())){
                    return true;
                }
            }
        }
        return false;
    }
    
    public void init(FilterConfig filterConfig) throws ServletException {
        try {
            products =  CoreRestClient.getInstance().getProducts();
        } catch (RestException e) {
            logger.error("Unable to fetch list of products");
        }
        this.filterConfig = filterConfig;
    }
    
}
