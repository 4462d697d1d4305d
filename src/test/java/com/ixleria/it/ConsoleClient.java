/*
 * Wraps one Apache HttpClient with its own cookie store, so each instance is a separate console
 * session; loggedIn builds one by fetching the login page and posting the form to the Spring
 * Security check. Every get and post goes through send, which reads status, Location and the whole
 * body into an Answer and closes the response. Redirects are returned rather than followed, and
 * the empty auth-scheme registry gives the client no scheme with which to answer an authentication
 * challenge.
 */
package com.ixleria.it;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;

/**
 * A browser-like client of the running console (Tomcat on 8080, the core stand-in on 9090): it keeps
 * cookies and does not follow redirects.
 */
public class ConsoleClient implements Closeable {

    public static final String BASE = "http://localhost:8080";

    private final BasicCookieStore cookies = new BasicCookieStore();
    /**
     * The standard cookie spec decides which stored cookies go out with each request.
     */
    private final CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(cookies)
            .setDefaultRequestConfig(RequestConfig.custom().setCookieSpec(CookieSpecs.STANDARD).build())
            .setDefaultAuthSchemeRegistry(RegistryBuilder.<AuthSchemeProvider>create().build())
            .disableRedirectHandling().build();

    public static class Answer {
        public int status;
        public String location;
        public String body;
        /**
         * The response is already closed when the Answer is returned, so only its status line and
         * headers are usable, not its entity.
         */
        public HttpResponse response;
    }

    public static ConsoleClient loggedIn(String account) throws IOException {
        ConsoleClient client = new ConsoleClient();
        // The GET comes first so the post carries whatever cookies the login page set; the post's
        // result is not checked, so a failed login shows up only in later requests.
        client.get("/login.zul");
        // The form is not URL-encoded, so the account name must hold only form-safe characters.
        client.post("/j_spring_security_check", "j_username=" + account + "&j_password=" + account);
        return client;
    }

    /**
     * Headers come as name, value pairs.
     */
    public Answer get(String path, String... headers) throws IOException {
        return send(new HttpGet(BASE + path), headers);
    }

    public Answer post(String path, String form, String... headers) throws IOException {
        HttpPost post = new HttpPost(BASE + path);
        post.setEntity(new StringEntity(form, ContentType.APPLICATION_FORM_URLENCODED));
        return send(post, headers);
    }

    private Answer send(HttpRequestBase request, String[] headers) throws IOException {
        // Headers are taken two at a time; an odd count makes headers[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            request.addHeader(headers[i], headers[i + 1]);
        }
        try (CloseableHttpResponse response = client.execute(request)) {
            Answer answer = new Answer();
            answer.response = response;
            answer.status = response.getStatusLine().getStatusCode();
            answer.location = response.getFirstHeader("Location") == null ? null : response.getFirstHeader("Location").getValue();
            // The body is read fully as UTF-8 before the response closes; a response without an
            // entity gives "".
            answer.body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            return answer;
        }
    }

    /**
     * Returns the first cookie with this name whatever its domain or path, or null when there is
     * none.
     */
    public String cookie(String name) {
        for (Cookie cookie : cookies.getCookies()) {
            if (cookie.getName().equals(name)) {
                return cookie.getValue();
            }
        }
        return null;
    }

    public void setCookie(String name, String value) {
        BasicClientCookie cookie = new BasicClientCookie(name, value);
        // Domain localhost and path / make the cookie go out with every request to BASE.
        cookie.setDomain("localhost");
        cookie.setPath("/");
        cookies.addCookie(cookie);
    }

    public void close() throws IOException {
        client.close();
    }
}
