package com.ixleria.server.web.servlet;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * The HTTP client the product proxies and the core services client share. Responses pass through
 * as the server sent them: redirects are not followed and content is not decompressed.
 */
public final class ExtendedHttpClient {

    private static final CloseableHttpClient CLIENT = HttpClients.custom()
            .disableRedirectHandling()
            .disableContentCompression()
            .build();

    private ExtendedHttpClient() {
    }

    public static CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
        return CLIENT.execute(request);
    }
}
