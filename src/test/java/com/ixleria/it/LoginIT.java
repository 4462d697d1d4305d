/*
 * Drives the running console over HTTP through ConsoleClient, one client per simulated browser,
 * and checks status codes, Location headers, page text and cookies after each request. Within a
 * test the order of requests matters, because the login and the remembered URL carry from one
 * request to the next in that client. The last test passes only the shared session cookie to new
 * clients to show that the cookie alone restores a login until logout.
 */
package com.ixleria.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixleria.it.ConsoleClient.Answer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

/**
 * Form login, the login entry point, Windows single sign-on, the after-login redirect and the
 * shared session, through the running console.
 */
public class LoginIT {

    private static String negotiate(String account) {
        return "Negotiate " + Base64.getEncoder().encodeToString(account.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void formLoginLandsOnTheRememberedPageOnce() throws Exception {
        try (ConsoleClient browser = new ConsoleClient()) {
            // An anonymous request for a protected page is redirected to the login page with its
            // query kept; the regex also accepts a jsessionid path parameter, which the container
            // may add to the first response.
            Answer entry = browser.get("/render?id=2");
            assertEquals(302, entry.status);
            assertTrue(entry.location, entry.location.matches("http://localhost:8080/login\\.zul(;jsessionid=\\w+)?\\?id=2"));

            // A wrong password goes to the failure URL and creates no shared session cookie, so
            // that cookie appears only after a successful login.
            Answer wrong = browser.post("/j_spring_security_check", "j_username=admin&j_password=nope");
            assertEquals("/login.zul?failed=true", wrong.location);
            assertTrue(browser.get("/login.zul?failed=true").body.contains("Login failed"));
            assertEquals(null, browser.cookie("IXLERIA_RANDOM_SESSION_UID"));

            Answer right = browser.post("/j_spring_security_check", "j_username=admin&j_password=admin");
            // Success returns to the absolute URL remembered from the first anonymous request, and
            // only now is the shared session cookie set.
            assertEquals("http://localhost:8080/render?id=2", right.location);
            // Only the part before the first colon is compared, since the rest of the cookie value
            // is not fixed.
            assertEquals("ixleria-cwf-username--YWRtaW4=", browser.cookie("ixleria-cwf-session").split(":")[0]);
            assertNotNull(browser.cookie("IXLERIA_RANDOM_SESSION_UID"));

            // LoginRedirectFilter sends the remembered URL once, then lets the page through.
            assertEquals("http://localhost:8080/render?id=2", browser.get("/render?id=2").location);
            // The second request is served, because the first one already used up the remembered
            // URL.
            assertEquals(200, browser.get("/render?id=2").status);
        }
    }

    @Test
    public void aRememberedLoginUrlIsReplacedByTheHomePage() throws Exception {
        try (ConsoleClient browser = new ConsoleClient()) {
            // The remembered URL here is a login URL, so after login the user is sent to /
            // instead.
            browser.get("/reports/login");
            assertEquals("/", browser.post("/j_spring_security_check", "j_username=admin&j_password=admin").location);
            // The next page request is still redirected once to /, and only the one after it is
            // served.
            assertEquals("/", browser.get("/overview").location);
            assertEquals(200, browser.get("/overview").status);
        }
    }

    @Test
    public void windowsLoginThroughTheDomainStandIn() throws Exception {
        try (ConsoleClient browser = new ConsoleClient()) {
            // Without an Authorization header the check answers 401 with a bare Negotiate
            // challenge.
            Answer challenge = browser.get("/j_negotiate_check");
            assertEquals(401, challenge.status);
            assertEquals("Negotiate", challenge.response.getFirstHeader("WWW-Authenticate").getValue());

            Answer known = browser.get("/j_negotiate_check", "Authorization", negotiate("EXAMPLE\\viewer"));
            assertEquals("/", known.location);
            assertEquals("ixleria-cwf-username--dmlld2Vy", browser.cookie("ixleria-cwf-session").split(":")[0]);
            assertNotNull(browser.cookie("IXLERIA_RANDOM_SESSION_UID"));
            // After a Windows login, / sends this user on to the overview page.
            assertEquals("http://localhost:8080/overview", browser.get("/").location);
        }
        try (ConsoleClient browser = new ConsoleClient()) {
            // An account the console does not know ends on the login failure page; the Guest
            // account is refused with 401 instead.
            assertEquals("/login?failed=true", browser.get("/j_negotiate_check", "Authorization", negotiate("EXAMPLE\\nobody")).location);
            assertEquals(401, browser.get("/j_negotiate_check", "Authorization", negotiate("EXAMPLE\\Guest")).status);
        }
    }

    @Test
    public void theSharedSessionRestoresTheLoginUntilLogout() throws Exception {
        String sharedSession;
        // The client logs in as admin, and only its shared session cookie value is kept after the
        // client closes.
        try (ConsoleClient browser = ConsoleClient.loggedIn("admin")) {
            sharedSession = browser.cookie("IXLERIA_RANDOM_SESSION_UID");
        }
        try (ConsoleClient fresh = new ConsoleClient()) {
            // A new client that has only the shared cookie is treated as logged in, and logging
            // out sends it to the login page.
            fresh.setCookie("IXLERIA_RANDOM_SESSION_UID", sharedSession);
            assertEquals(200, fresh.get("/overview").status);
            assertEquals("/login.zul", fresh.get("/j_spring_security_logout").location);
        }
        try (ConsoleClient fresh = new ConsoleClient()) {
            // After that logout the same cookie no longer restores the login.
            fresh.setCookie("IXLERIA_RANDOM_SESSION_UID", sharedSession);
            assertTrue(fresh.get("/overview").location.startsWith("http://localhost:8080/login.zul"));
        }
    }
}
