package com.ixleria.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The product proxies, the class path assets and the render page, through the running console and
 * the product web server stand-in.
 */
public class ProxyIT {

    @Test
    public void theRedirectorShowsTheProductsPages() throws Exception {
        try (ConsoleClient admin = ConsoleClient.loggedIn("admin")) {
            String page = admin.get("/redirector/2/cwf").body;
            assertTrue(page, page.contains("SQLEJM product page"));
            // The product page's own resources carry it as their referer.
            assertTrue(admin.get("/redirector/3/home.html", "Referer",
                    "http://localhost:8080/redirector/3/cwf?urlPath=http://localhost:9090&rootContext=/SQLDM").body.contains("SQLDM product page"));
            // A cwf URL with an extension takes its product from the referer: the id in its fifth path segment, or its urlPath and rootContext.
            assertTrue(admin.get("/redirector/2/cwf.html", "Referer", "http://localhost:8080/SQLEJM/prod/render/2").body.contains("SQLEJM product page"));
            assertTrue(admin.get("/redirector/2/cwf.html", "Referer",
                    "http://localhost:8080/redirector/2/cwf?urlPath=http://localhost:9090&rootContext=/SQLEJM").body.contains("SQLEJM product page"));
        }
    }

    @Test
    public void classPathAssetsAndPostsFromRedirectorPages() throws Exception {
        try (ConsoleClient admin = ConsoleClient.loggedIn("admin")) {
            ConsoleClient.Answer asset = admin.get("/~./zk/wordwrap.xml");
            assertEquals(200, asset.status);
            assertTrue(asset.body.contains("<"));

            ConsoleClient.Answer relayed = admin.post("/SQLEJM/api/echo", "q=1",
                    "Referer", "http://localhost:8080/redirector/2/cwf?urlPath=http://localhost:9090&rootContext=/SQLEJM");
            assertEquals(200, relayed.status);
            assertTrue(relayed.body, relayed.body.contains("\"path\": \"/SQLEJM/api/echo\""));
            assertTrue(relayed.body, relayed.body.contains("\"body\": \"q=1\""));
            assertEquals(403, admin.post("/SQLEJM/api/echo", "q=1",
                    "Referer", "http://localhost:8080/redirector/2/cwf?urlPath=http://127.0.0.1:9090&rootContext=/SQLEJM").status);
        }
    }

    @Test
    public void theRenderPageFramesTheProductsRedirector() throws Exception {
        String frame = "'/redirector/2/cwf?urlPath=http://localhost:9090&rootContext=/SQLEJM'";
        try (ConsoleClient admin = ConsoleClient.loggedIn("admin")) {
            assertTrue(admin.get("/render?id=2").body.contains("src:" + frame));
            assertTrue(admin.get("/SQLEJM/prod/render?id=2").body.contains("src:" + frame));
            assertTrue(admin.get("/gui/prod/render?id=2").body.contains("src:" + frame));
            assertTrue(admin.get("/render?id=99").body.contains("src:'/redirector/99/cwf'"));
        }
    }
}
