/*
 * Serves static assets and proxies POSTs tied to the redirector. A GET tries three sources in
 * order: an extension asset on the class path under "web/" (for "/~x/..." style paths, adding the
 * current product's root context if it is missing), then the dashboard's class-path copy, then
 * Tomcat's DefaultServlet. A redirector POST is forwarded to a product location taken from the
 * referer's query. Request headers and body are copied out, and the status, headers and body are
 * copied back. Any other POST is left unanswered by this servlet.
 */
package com.ixleria.server.web.servlet;

import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.cwf.model.Product;
import com.ixleria.server.web.CoreWebUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.servlets.DefaultServlet;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.log4j.Logger;
import org.jfree.util.Log;

public class AssetServlet extends DefaultServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(AssetServlet.class);

    /**
     * Returns false when the resource is absent or copying fails, so the caller can try its next
     * source. The content type comes from the file suffix, and the stream is closed in finally
     * even when the copy throws.
     */
    private boolean serveFromClassPath(String uri, HttpServletRequest req, HttpServletResponse resp) {

        InputStream in = null;

        try {
            in = this.getClass().getClassLoader().getResourceAsStream(uri);

            if (in == null) {
                logger.warn("Unable to serve asset from class path: " + uri);

                return false;
            }

            String contentType = guessContentType(uri);
            resp.setContentType(contentType);

            IOUtils.copy(in, resp.getOutputStream());

            return true;
        } catch (IOException e) {
            logger.error(String.format("Unable to serve static file: %s", uri), e);

            return false;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        String uri = req.getServletPath();
        Product currentProduct = null;
        try {
            currentProduct = CoreWebUtil.getCurrentProduct(req);
        } catch (Exception e) {
            logger.warn("Error in fetching products", e);
        }
        // Computed from the URI before any root-context rewrite. For example, "/~x/img/a.png"
        // becomes "web/img/a.png", and a URI not in this form is left unchanged.
        String dashboardURI = uri.replaceFirst("(/~.)/(.*)", "web/$2");

        // try to serve extension specific assets from class path
        if (uri.matches("(/~.)/(.*)")) {
            if (null != currentProduct) {
                // Example with root context "/app": "/~x/img/a.png" splits into "" and
                // "/img/a.png". That part lacks "/app", so the URI becomes "/~./app/img/a.png",
                // and the replace below turns it into "web/app/img/a.png". The test is a substring
                // check, so a path that contains the root context anywhere is left alone.
                String[] splitUrl = uri.split("/~.");
                if (splitUrl.length >= 2 && !splitUrl[1].contains(currentProduct.getRootContext())) {
                    logger.debug("uri doesnt have the product's root context. We'll be appending the root context. current uri = " + uri);
                    splitUrl[1] = currentProduct.getRootContext() + splitUrl[1];
                    uri = splitUrl[0] + "/~." + splitUrl[1];
                    logger.debug("Changed uri = " + uri);
                }
            }

            uri = uri.replaceFirst("(/~.)/(.*)", "web/$2");

            // On failure, control falls through to the dashboard's copy and then to the default
            // servlet.
            if (serveFromClassPath(uri, req, resp)) {
                return;
            }
        }

        //Try to serve file from Dashboard
        if (serveFromClassPath(dashboardURI, req, resp)) {
            return;
        }

        // Last fallback, let the default servlet serve the resource
        super.doGet(req, resp);
    }

	/**
	 * A POST that neither targets a redirector URI nor carries a redirector referer gets nothing
	 * written by this method.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {

		if (request.getRequestURI().contains("redirector")
				|| (request.getHeader("referer") != null && request.getHeader("referer").contains("redirector"))) {
			String uri = request.getRequestURI();
			logger.info("Recieved Redirector POST request");

			String baseUrl = null;
			String rootContext = null;
			// retrieve original url (referer header)
			URL refererUrl = new URL(request.getHeader("referer"));
			try {
				// The target is read from the referer's query: urlPath gives the base URL and
				// rootContext the product root. If a parameter repeats, its last value is kept.
				List<NameValuePair> params = URLEncodedUtils.parse(new URI(refererUrl.toString()), "UTF-8");
				for (NameValuePair param : params) {
					if (param.getName().equals("urlPath")) {
						baseUrl = param.getValue();
					}

					if (param.getName().equals("rootContext")) {
						rootContext = param.getValue();
					}
				}
				// Posts go to a product's own location only, as the redirector's requests do.
				if (baseUrl == null || rootContext == null
						|| !RedirectorServlet.isProductLocation(CoreRestClient.getInstance().getProducts(), baseUrl, rootContext)) {
					// Nothing is forwarded unless both parameters are present and
					// RedirectorServlet.isProductLocation accepts them against the current product
					// list.
					resp.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}

			} catch (URISyntaxException | RestException e) {
                Log.error("URISyntaxException: " + e.getMessage());
                throw new ServletException(e);
			}

            // The full request URI is appended to the base, so base "B" and URI "/redirector/x"
            // give "B/redirector/x".
            String url = baseUrl + uri;
			logger.info("Proxying URL = " + url);

			HttpPost post = new HttpPost(url);

			Enumeration<String> headers = request.getHeaderNames();
			while (headers.hasMoreElements()) {
				String header = headers.nextElement();
				// Content-Length is skipped because the byte-array entity set below supplies its
				// own length. setHeader replaces earlier values, so for a header with several
				// values only the last one is sent.
				if (!header.equalsIgnoreCase("Content-Length")) {
					Enumeration<String> values = request.getHeaders(header);
					while (values.hasMoreElements()) {
						String value = values.nextElement();
						post.setHeader(header, value);
					}
				}
			}

			// The whole request body is read into memory before it is forwarded.
			post.setEntity(new ByteArrayEntity(IOUtils.toByteArray(request.getInputStream())));

			HttpResponse httpresponse = null;

			try {

				httpresponse = ExtendedHttpClient.execute(post);
				// The upstream status is copied first, then every header with a non-null value,
				// then the body.
				resp.setStatus(httpresponse.getStatusLine().getStatusCode());
				logger.info("Response status code = " + httpresponse.getStatusLine().getStatusCode());

				Header[] responseHeaders = httpresponse.getAllHeaders();
				for (int i = 0; i < responseHeaders.length; i++) {
					String headerName = responseHeaders[i].getName();
					String headerValue = responseHeaders[i].getValue();

					if (headerValue != null) {
						resp.addHeader(headerName, headerValue);
					}
				}

				if (httpresponse.getEntity() != null) {
					InputStream in = httpresponse.getEntity().getContent();
					OutputStream out = resp.getOutputStream();
					IOUtils.copy(in, out);
					out.flush();
				} else {
					logger.debug("Response data is empty");
				}

				resp.addHeader("Content-Type", "application/json;charset=UTF-8");
                resp.addHeader("Access-Control-Allow-Origin", "*");
				
            } catch (Exception e) {
                Log.error("Unable to execute request: " + url, e);

                throw new ServletException(e);
            } finally {
                // Releases the upstream response and its connection whether or not execution or
                // copying failed.
                HttpClientUtils.closeQuietly(httpresponse);
            }
		}
	}

    /**
     * Only the png, svg, js and gif suffixes are recognised, matched case-sensitively; any other
     * file is labelled image/png.
     */
    private String guessContentType(String uri) {
        if (uri.matches(".*\\.png")) {
            return "image/png";
        } else if (uri.matches(".*\\.svg")) {
            return "image/svg+xml";
        } else if (uri.matches(".*\\.js")) {
            return "application/javascript";
        } else if (uri.matches(".*\\.gif")) {
            return "image/gif";
        }

        // Default
        return "image/png";
    }
}
