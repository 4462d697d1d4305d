/*
 * Logs in as an admin and as the user ejm and checks fragments of what the console's pages send.
 * The checks look at the widget descriptions in the response, such as sclass and visible
 * properties, rather than at rendered HTML.
 */
package com.ixleria.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The reports page, the error pages and the unauthenticated page, through the running console.
 */
public class PagesIT {

    @Test
    public void theReportsPageShowsItsAdminPartToAdminsOnly() throws Exception {
        try (ConsoleClient admin = ConsoleClient.loggedIn("admin"); ConsoleClient ejm = ConsoleClient.loggedIn("ejm")) {
            String adminPage = admin.get("/reports.zul").body;
            assertTrue(adminPage.contains("emptyMessage:'No results found'"));
            assertTrue(adminPage.contains("{sclass:'reports-admin'"));
            // The admin-only part is still sent to a non-admin, but it is marked not visible.
            assertTrue(ejm.get("/reports.zul").body.contains("{visible:false,sclass:'reports-admin'"));
        }
    }

    @Test
    public void errorPagesShowTheirMessages() throws Exception {
        try (ConsoleClient ejm = ConsoleClient.loggedIn("ejm")) {
            // ejm has no access to the administration page, and its body carries the access
            // message.
            assertTrue(ejm.get("/administration").body.contains("You do not have access to this page."));
            ConsoleClient.Answer missing = ejm.get("/no-such-page");
            assertEquals(404, missing.status);
            assertTrue(missing.body.contains("The page you asked for does not exist."));
            // The render page without a product id fails.
            ConsoleClient.Answer failing = ejm.get("/render");
            // An unknown path answers 404 and a render request without an id answers 500, each
            // with its own message.
            assertEquals(500, failing.status);
            assertTrue(failing.body.contains("Something went wrong while showing this page."));
        }
    }

    @Test
    public void theUnauthorizedPageSendsTheBrowserToTheLoginPage() throws Exception {
        try (ConsoleClient admin = ConsoleClient.loggedIn("admin")) {
            String page = admin.get("/errors/401.zul").body;
            assertTrue(page.contains("Please log in."));
            // In the page text each slash of the URL appears as two backslashes and a slash,
            // because the URL sits as JSON inside a quoted script string; the Java literal doubles
            // every backslash again.
            assertTrue(page.contains("['redirect','[\"http:\\\\/\\\\/localhost:8080\\\\/login.zul\",\"\"]']"));
        }
    }
}
