/*
 * Proxies GET requests to a product's own server when the URI, or the referer header, contains
 * "redirector". The product comes from the "currentProduct" request attribute. If that is missing,
 * it comes from the referer: first its "urlPath" and "rootContext" query parameters, checked
 * against the REST product list, then the fourth path segment of the referer matched against
 * product ids. The target URL joins the product location, the root context and the rest of the
 * path. Every incoming header is copied to the GET, and the upstream status, headers and body are
 * copied back. Other requests get no body from this servlet.
 */
package com.ixleria.server.web.servlet;

import com.ixleria.common.CommonUtil;
import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.cwf.model.Product;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.log4j.Logger;
import org.jfree.util.Log;

public class RedirectorServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private Logger log = Logger
            .getLogger(RedirectorServlet.class);

    @Override
    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {

        String baseUrl = null;
        String rootContext = null;
        String url = "";
        // The URI with the context path removed; the patterns below run against this value.
        String uri = CommonUtil.truncateContextPath(request.getRequestURI(), request.getContextPath());
        if (request.getRequestURI().contains("redirector")
                || (request.getHeader("referer") != null
                    && request.getHeader("referer").contains("redirector"))) {
            log.info("Recieved Redirector GET request to get  resources");
            Product currentProduct = (Product) request
                    .getAttribute("currentProduct");
            // The referer is used only when no filter stored a product for this request.
            if (currentProduct == null && request.getHeader("referer") != null) {
                URL refererUrl = new URL(request.getHeader("referer"));
                try {
                    List<Product> products = CoreRestClient.getInstance().getProducts();
                    List<NameValuePair> params = URLEncodedUtils.parse(
                            new URI(refererUrl.toString()), "UTF-8");
                    // If a parameter is repeated, its last value wins.
                    for (NameValuePair param : params) {
                        if (param.getName().equals("urlPath")) {
                            baseUrl = param.getValue();
                        }
                        if (param.getName().equals("rootContext")) {
                            rootContext = param.getValue();
                        }
                    }
                    // A pair that does not match a known product location and context is
                    // discarded, which lets the product-id fallback below run.
                    if (baseUrl != null && rootContext != null
                            && !isProductLocation(products, baseUrl, rootContext)) {
                        baseUrl = null;
                        rootContext = null;
                    }
                    for (Product product : products) {
                        // When baseUrl is null, equals(null) is false, so no product is picked
                        // here.
                        if (product.getLocation().equals(baseUrl) && product.getRootContext().equals(rootContext)) {
                            currentProduct = product;
                        }
                    }
                    if (baseUrl == null || rootContext == null) {
                        // Splitting "/a/b/c/7" gives ["", "a", "b", "c", "7"], so path[4] is the
                        // fourth segment. Here "7" would select the product whose id is 7.
                        String[] path = refererUrl.getPath().split("/");
                        for (Product product : products) {
                            if (path.length > 4 && path[4].equals(product
                                    .getProductId() + "")) {
                                baseUrl = product.getLocation();
                                rootContext = product.getRootContext();
                                currentProduct = product;
                            }
                        }
                    }
                } catch (URISyntaxException e) {
                    Log.error(e.getMessage());
                    throw new ServletException(e.getMessage());
                } catch (RestException e) {
                    Log.error(e.getMessage());
                    throw new ServletException(e.getMessage());
                }
            } else if (currentProduct != null) {
                baseUrl = currentProduct.getLocation();
                rootContext = currentProduct.getRootContext();
            }
            // If no location or context could be found, the answer is 404 and nothing is proxied.
            if (baseUrl == null || rootContext == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // Redirector URLs containing cwf go to the product's default page,
            // other redirector URLs are mapped onto the product's root context.
            if (uri.matches("^[/redirector/]+([0-9]+).*cwf.*$")) {
                url = baseUrl + rootContext + "/" + currentProduct.getDefaultPage();
            } else if (uri.contains("/redirector")) {
                // Removes the leading run and the digits: "/redirector/12/js/app.js" becomes
                // "/js/app.js". The target URL is then location + "/prod" + "/js/app.js".
                url = baseUrl + rootContext + uri.replaceAll("^[\\/redirector\\/]+[0-9]+", "");
            }
            
            log.info("Proxying URL = " + url);

            HttpGet get = new HttpGet(url);
            Enumeration<String> headers = request.getHeaderNames();
            // Every header with a non-null value is forwarded as it is, including cookies and
            // Host.
            while (headers != null && headers.hasMoreElements()) {
                String headerName = headers.nextElement();
                String headerValue = request.getHeader(headerName);
                if (headerValue != null) {
                    get.addHeader(headerName, headerValue);
                }
            }

            // send the request and get the type for the file
            HttpResponse httpresponse = null;
            try {
                httpresponse = ExtendedHttpClient.execute(get);
                // The status is set before any header or body is written to the client response.
                response.setStatus(httpresponse.getStatusLine().getStatusCode());
                log.info("Response status code = " + httpresponse.getStatusLine().getStatusCode());

                // setup the headers
                Header[] responseHeaders = httpresponse.getAllHeaders();
                for (int i = 0; i < responseHeaders.length; i++) {
                    String headerName = responseHeaders[i].getName();
                    String headerValue = responseHeaders[i].getValue();
                    // Content-Length is dropped only for URIs containing "viewModel.js". Every
                    // other upstream header is copied.
                    if(headerValue != null 
                            && (!headerName.equals("Content-Length") || !request.getRequestURI().contains("viewModel.js"))) {
                        response.addHeader(headerName, headerValue);
                    }
                }

                if (httpresponse.getEntity() != null) {
                    // Read data and write to the response
                    InputStream in = httpresponse.getEntity().getContent();
                    OutputStream out = response.getOutputStream();
                    // The upstream body is streamed straight into the client response without
                    // being buffered in full.
                    IOUtils.copy(in, out);
                    out.flush();
                } else {
                    log.debug("Response data is empty");
                }
            } finally {
                // Releases the upstream response whether copying succeeded or threw.
                HttpClientUtils.closeQuietly(httpresponse);
            }
        }
    }

    static boolean isProductLocation(List<Product> products, String location, String context) {
        if (products == null) {
            return false;
        }
        for (Product product : products) {
            if (location.equals(product.getLocation())
                    && context.equals(product.getRootContext())) {
                return true;
            }
        }
        return false;
    }
}
