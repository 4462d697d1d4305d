/*
 * Starts ProductUninstallRedirectFilter while nothing listens on the core port. Only then does it
 * bring up a JDK HttpServer that answers /core/products with one product, root context /SQLEJM,
 * and request a class path asset under that root context. The test expects the request to reach
 * the chain, so the product list has to be obtained after init rather than only during it.
 */
package com.ixleria.server.web.servlet;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The core services are at ixleria.core.url, which the build sets for the unit tests.
 */
public class ProductUninstallRedirectFilterTest {

    @Test
    public void theProductsAreFetchedOnceTheCoreAnswersAfterTheStart() throws Exception {
        ProductUninstallRedirectFilter filter = new ProductUninstallRedirectFilter();
        // init runs before the core server below is started.
        filter.init(mock(FilterConfig.class));
        // Port 9191 must match the core URL the build gives the unit tests.
        HttpServer core = HttpServer.create(new InetSocketAddress("localhost", 9191), 0);
        core.createContext("/core/products", exchange -> {
            byte[] body = "[{\"productId\": 2, \"rootContext\": \"/SQLEJM\"}]".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        core.start();
        try {
            HttpServletRequest request = mock(HttpServletRequest.class);
            HttpServletResponse response = mock(HttpServletResponse.class);
            FilterChain chain = mock(FilterChain.class);
            // The asset path lies under /SQLEJM, the root context the server above reports for
            // product 2.
            when(request.getRequestURL()).thenReturn(new StringBuffer("http://localhost:8080/~./SQLEJM/prod/logo.png"));
            when(request.getServletPath()).thenReturn("/~./SQLEJM/prod/logo.png");
            filter.doFilter(request, response, chain);
            verify(chain).doFilter(request, response);
        } finally {
            // Stopping with no delay frees the port even when an assertion has failed.
            core.stop(0);
        }
    }
}
