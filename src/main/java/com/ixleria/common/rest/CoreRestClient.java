/*
 * Talks to the core services over HTTP with JSON bodies through one shared instance. The base
 * address is fixed when the class loads, and each public call builds a request on it. GET, POST
 * and PUT all end in call, which runs the request through ExtendedHttpClient, turns a status of
 * 400 or more or an I/O failure into a RestException, and maps the answer with Jackson. The
 * product list is also cached: getAllProducts fills it on first use and updateCachedProducts
 * replaces it whole.
 */
package com.ixleria.common.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixleria.cwf.model.AlertCounts;
import com.ixleria.cwf.model.Product;
import com.ixleria.server.web.servlet.ExtendedHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;

/**
 * HTTP and JSON client of the core services. Their address is the setting core.url of
 * ixleria.properties, which the system property ixleria.core.url overrides.
 */
public class CoreRestClient {

    private static final Logger logger = Logger.getLogger(CoreRestClient.class);
    /**
     * Created eagerly, so the properties are read once when the class is first used, and every
     * caller shares this address and product cache.
     */
    private static final CoreRestClient INSTANCE = new CoreRestClient();
    /**
     * A TypeReference keeps the List element type that erasure would drop, so Jackson builds
     * Product objects rather than maps.
     */
    private static final TypeReference<List<Product>> PRODUCT_LIST = new TypeReference<List<Product>>() {
    };

    /**
     * Fields in an answer that the model classes lack are skipped instead of failing the read.
     */
    private final ObjectMapper mapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    private final String baseUrl;
    /**
     * Volatile and only replaced by a new list here, so a reading thread sees either the old list
     * or the new one whole.
     */
    private volatile List<Product> cachedProducts = new ArrayList<Product>();

    private CoreRestClient() {
        Properties settings = new Properties();
        // The file is looked up at the class path root; a null stream means there is none, and
        // only the system property can then give the address.
        try (InputStream in = CoreRestClient.class.getResourceAsStream("/ixleria.properties")) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException e) {
            // A read failure is only logged, and construction goes on.
            logger.warn("Unable to read ixleria.properties", e);
        }
        // The system property wins; the file's core.url is the fallback.
        baseUrl = System.getProperty("ixleria.core.url", settings.getProperty("core.url"));
    }

    public static CoreRestClient getInstance() {
        return INSTANCE;
    }

    /**
     * The products as the core lists them now, in the stored tab order.
     */
    public List<Product> getProducts() throws RestException {
        return call(new HttpGet(baseUrl + "/core/products"), PRODUCT_LIST);
    }

    /**
     * The cached product list, loaded from the core when it is empty.
     */
    public List<Product> getAllProducts() throws RestException {
        // An empty answer from the core leaves the cache empty, so the next call asks again.
        if (cachedProducts.isEmpty()) {
            updateCachedProducts();
        }
        return cachedProducts;
    }

    /**
     * Replaces the cache with a new list; a list taken from getAllProducts before stays as it was.
     */
    public void updateCachedProducts() throws RestException {
        cachedProducts = getProducts();
    }

    /**
     * The instances of a product; a null argument matches any value.
     */
    public List<Product> getProductInstances(String name, String version, String instanceName) throws RestException {
        try {
            // With name "X" and the other two null, the request goes to the base address plus
            // /core/products/instances?name=X.
            URIBuilder uri = new URIBuilder(baseUrl + "/core/products/instances");
            addParameter(uri, "name", name);
            addParameter(uri, "version", version);
            addParameter(uri, "instanceName", instanceName);
            return call(new HttpGet(uri.build()), PRODUCT_LIST);
        } catch (URISyntaxException e) {
            throw new RestException("Bad core services address: " + baseUrl, e);
        }
    }

    /**
     * Any RestException becomes false after logging, so an unreachable core reads the same as a
     * missing product.
     */
    public boolean checkProductExists(String name, String version, String instanceName) {
        try {
            return !getProductInstances(name, version, instanceName).isEmpty();
        } catch (RestException e) {
            logger.error("Unable to look up product " + name + "/" + instanceName, e);
            return false;
        }
    }

    /**
     * Alert counts by severity, or null when the core cannot answer.
     */
    public AlertCounts getCWFAlertsCount() {
        try {
            return call(new HttpGet(baseUrl + "/core/alerts/counts"), new TypeReference<AlertCounts>() {
            });
        } catch (RestException e) {
            logger.error("Unable to get the alert counts", e);
            return null;
        }
    }

    public <T> T post(String path, Object body, TypeReference<T> type) throws RestException {
        return send(new HttpPost(baseUrl + path), body, type);
    }

    public void put(String path, Object body) throws RestException {
        // A null type makes call skip the answer body.
        send(new HttpPut(baseUrl + path), body, null);
    }

    private <T> T send(HttpEntityEnclosingRequestBase request, Object body, TypeReference<T> type) throws RestException {
        try {
            // The body is written as JSON text; a failure here stops before any request is sent.
            request.setEntity(new StringEntity(mapper.writeValueAsString(body), ContentType.APPLICATION_JSON));
        } catch (IOException e) {
            throw new RestException("Unable to write the request to " + request.getURI(), e);
        }
        return call(request, type);
    }

    /**
     * A status of 400 or more is a RestException; a null type reads no body.
     */
    private <T> T call(HttpUriRequest request, TypeReference<T> type) throws RestException {
        // Try-with-resources closes the response on every path, the status throw included, which
        // frees the connection.
        try (CloseableHttpResponse response = ExtendedHttpClient.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            // Only 400 and above fail; a 3xx answer falls through and its body is read as the
            // type.
            if (status >= 400) {
                throw new RestException(request.getMethod() + " " + request.getURI() + " answered " + status);
            }
            HttpEntity entity = response.getEntity();
            // A body that is not JSON of the expected shape throws an IOException here, reported
            // below like a network failure.
            return type == null || entity == null ? null : mapper.readValue(entity.getContent(), type);
        } catch (IOException e) {
            // The RestException thrown for a bad status is not an IOException, so it passes this
            // catch unchanged.
            throw new RestException("Unable to reach the core services at " + request.getURI(), e);
        }
    }

    private static void addParameter(URIBuilder uri, String name, String value) {
        // A null value leaves the parameter out, which is how null comes to mean any value.
        if (value != null) {
            uri.addParameter(name, value);
        }
    }
}
