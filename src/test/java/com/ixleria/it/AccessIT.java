/*
 * Exercises the running console over plain HTTP through ConsoleClient sessions for the admin, ejm
 * and viewer accounts, asserting status codes, redirect targets and page text. The expected
 * locations and product names depend on the roles and products configured on the server side.
 */
package com.ixleria.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The landing page, access control and the uninstalled-product forward, through the running console.
 */
public class AccessIT {

    @Test
    public void theLandingPageFollowsTheUsersRoles() throws Exception {
        try (ConsoleClient admin = ConsoleClient.loggedIn("admin"); ConsoleClient ejm = ConsoleClient.loggedIn("ejm")) {
            // The root path redirects by role: admin lands on the overview, ejm on a product
            // render page.
            assertEquals("http://localhost:8080/overview", admin.get("/").location);
            assertEquals("http://localhost:8080/gui/prod/render?id=2", ejm.get("/").location);
        }
    }

    @Test
    public void administrationAndProductAdminPagesAreForAdmins() throws Exception {
        try (ConsoleClient admin = ConsoleClient.loggedIn("admin"); ConsoleClient ejm = ConsoleClient.loggedIn("ejm")) {
            ConsoleClient.Answer forbidden = ejm.get("/administration");
            assertEquals(403, forbidden.status);
            assertTrue(forbidden.body.contains("You do not have access to this page."));
            // A path parameter such as ;x.css must not get past the admin check, so these stay 403
            // like the plain URLs.
            assertEquals(403, ejm.get("/administration/users;x.css").status);
            // Tags administration stays open to ejm, unlike the rest of /administration.
            assertNotEquals(403, ejm.get("/administration/tags").status);
            assertNotEquals(403, admin.get("/administration").status);
            assertEquals(403, ejm.get("/SQLEJM/prod/admin").status);
            assertNotEquals(403, admin.get("/SQLEJM/prod/admin").status);
            assertEquals(403, ejm.get("/SQLEJM/prod/admin;x.css").status);
        }
    }

    @Test
    public void productPagesNeedAccessAndTheLoginPageLogsOut() throws Exception {
        try (ConsoleClient ejm = ConsoleClient.loggedIn("ejm"); ConsoleClient viewer = ConsoleClient.loggedIn("viewer")) {
            // A page the user may not open redirects to / rather than answering 403, while viewer
            // gets the overview itself.
            assertEquals("/", ejm.get("/SQLDM/east/home").location);
            assertEquals("/", ejm.get("/overview").location);
            assertEquals(200, viewer.get("/overview").status);
            // Requesting a product's login page logs the current user out.
            assertTrue(ejm.get("/SQLEJM/prod/login").location.endsWith("/j_spring_security_logout"));
        }
    }

    @Test
    public void aClassPathUrlOfAnUnknownProductShowsTheOverview() throws Exception {
        try (ConsoleClient admin = ConsoleClient.loggedIn("admin")) {
            // A ~./ class-path URL naming an unknown product answers 200 with the overview page,
            // not an error.
            ConsoleClient.Answer answer = admin.get("/~./NOPE/first/logo.png");
            assertEquals(200, answer.status);
            assertTrue(answer.body.contains("<title>Overview</title>"));
        }
    }
}
