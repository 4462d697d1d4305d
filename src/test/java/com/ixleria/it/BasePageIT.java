/*
 * Logs into the running console with headless Chromium and checks the base page as rendered. It
 * covers the navigation-bar links and product labels each role sees, the product menu and the
 * marking of the current product, the Help links and About dialog, drag-and-drop menu reordering,
 * and logout of every page when the product count changes. Each test gets a fresh browser from
 * openBrowser, which closeBrowser quits afterwards. Tests that change shared server state, either
 * the stub data file or the tab order stored through port 9090, restore it in a finally block and
 * then make one logged-in request against the restored state.
 */
package com.ixleria.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * The base page (header, product menu, navigation bar, about dialog, notifications) as a user sees
 * it in Chromium, against the running console and the core stand-in.
 */
public class BasePageIT {

    private WebDriver browser;
    private WebDriverWait wait;

    @Before
    public void openBrowser() {
        // System chromedriver and Chromium paths. The flags run without a sandbox, GPU or
        // background network traffic, and the fixed window size keeps the drag offsets used below
        // landing on the same elements.
        System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
        ChromeOptions options = new ChromeOptions().setBinary("/usr/bin/chromium");
        options.addArguments("--headless=new", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage", "--no-first-run",
                "--disable-background-networking", "--disable-component-update", "--disable-sync", "--disable-quic",
                "--window-size=1400,900");
        browser = new ChromeDriver(options);
        // Every wait in these tests gives up after 30 seconds.
        wait = new WebDriverWait(browser, Duration.ofSeconds(30));
    }

    @After
    public void closeBrowser() {
        browser.quit();
    }

    /**
     * Every test account uses its name as password. Waiting until the URL leaves /login means the
     * session is in place before navigating to page, and the .nav-bar wait means the base page has
     * rendered.
     */
    private void logIn(String account, String page) {
        browser.get(ConsoleClient.BASE + "/login.zul");
        browser.findElement(By.name("j_username")).sendKeys(account);
        browser.findElement(By.name("j_password")).sendKeys(account);
        browser.findElement(By.cssSelector("input[type=submit]")).click();
        wait.until(ExpectedConditions.not(ExpectedConditions.urlContains("/login")));
        browser.get(ConsoleClient.BASE + page);
        wait.until(ExpectedConditions.presenceOfElementLocated(By.cssSelector(".nav-bar")));
    }


    /**
     * Waits for the navigation bar again so later lookups see the rebuilt page, not the old one.
     */
    private void reload() {
        browser.navigate().refresh();
        wait.until(ExpectedConditions.presenceOfElementLocated(By.cssSelector(".nav-bar")));
    }

    /**
     * Matches any element whose trimmed text equals text and waits until it is clickable; text
     * must not contain a single quote, since it is pasted into the XPath literal.
     */
    private WebElement text(String text) {
        return wait.until(ExpectedConditions.elementToBeClickable(By.xpath("//*[normalize-space(text())='" + text + "']")));
    }

    /**
     * Only displayed elements count, so hidden copies of labels are left out of the list.
     */
    private List<String> texts(String css) {
        return browser.findElements(By.cssSelector(css)).stream().filter(WebElement::isDisplayed)
                .map(WebElement::getText).collect(Collectors.toList());
    }

    /**
     * The click rebuilds the product list; waiting for the old label to go stale before reading
     * keeps the pre-click list from being returned.
     */
    private List<String> openProductMenu() {
        WebElement before = browser.findElement(By.cssSelector(".product-name-label"));
        browser.findElement(By.cssSelector(".menu-closed, .product-menu-open")).click();
        wait.until(ExpectedConditions.stalenessOf(before));
        wait.until(ExpectedConditions.visibilityOfElementLocated(By.cssSelector(".product-name-label")));
        return texts(".product-name-label");
    }

    /**
     * Clicks Help > item and returns the URL and target the page asked the browser to open.
     */
    private Object openedFromHelp(String item) {
        ((JavascriptExecutor) browser).executeScript("window.opened = null; window.open = function (url, target) { window.opened = url + ' ' + target; };");
        text("Help").click();
        text(item).click();
        // Replacing window.open first means no window opens. The wait polls until the click has
        // recorded "url target", because a null result keeps WebDriverWait polling.
        return wait.until(driver -> ((JavascriptExecutor) driver).executeScript("return window.opened;"));
    }

    /**
     * Replaces the product tab order stored by the core service; the body is a JSON list of key
     * and value pairs, and the tests restore it with [].
     */
    private static void putTabOrder(String json) throws Exception {
        try (CloseableHttpClient core = HttpClients.createDefault()) {
            HttpPut put = new HttpPut("http://localhost:9090/core/products/tab-order");
            put.setEntity(new StringEntity(json));
            // The response is closed at once; only the side effect on the core matters.
            core.execute(put).close();
        }
    }

    @Test
    public void theNavigationBarFollowsTheUsersRoles() {
        logIn("admin", "/overview");
        // Admin sees Administration and both product labels; after the cookies are cleared, viewer
        // gets neither Administration nor SQLDM.
        assertEquals(List.of("Overview", "Details View", "Alerts4", "Administration"), texts("a.nav-bar-element"));
        assertTrue(texts("a.nav-bar-element-current-page").contains("Overview"));
        assertEquals(List.of("SQLEJM", "SQLDM"), texts(".nav-bar-label"));
        // Clearing cookies drops the session, so the next logIn starts from the login page.
        browser.manage().deleteAllCookies();

        logIn("viewer", "/overview");
        assertEquals(List.of("Overview", "Details View", "Alerts4"), texts("a.nav-bar-element"));
        assertEquals(List.of("SQLEJM"), texts(".nav-bar-label"));
    }

    @Test
    public void theProductMenuListsTheUsersProductsAndMenuItemsNavigate() {
        logIn("admin", "/SQLEJM/prod/render?id=2");
        // The current product is disabled in the list the page was built with, and again when a click rebuilds it.
        assertEquals("SQLEJM", browser.findElement(By.cssSelector("a.disabled-product-nav span")).getAttribute("textContent"));
        assertEquals(List.of("IxleriaDashboard", "SQLDM"), openProductMenu());
        assertEquals("SQLEJM", browser.findElement(By.cssSelector("a.disabled-product-nav span")).getAttribute("textContent"));
        reload();
        // Help items open their pages in a new tab, the update check with the query string the
        // page builds.
        assertEquals("http://www.vendor.example/support/Service.aspx _blank", openedFromHelp("Knowledge base"));
        assertEquals("http://www.vendor.example/webscripts/VersionCheck.aspx?productid=dashboard&v=40200 _blank", openedFromHelp("Check for updates"));
        text("Administration").click();
        assertTrue(text("Manage users").isDisplayed());
        browser.manage().deleteAllCookies();

        // For ejm the menu lists SQLEJM instead of SQLDM.
        logIn("ejm", "/render?id=2");
        assertEquals(List.of("IxleriaDashboard", "SQLEJM"), openProductMenu());
        reload();
        text("Administration").click();
        // Manage users may exist in the DOM for ejm but must not be displayed, so only visible
        // matches are checked.
        assertTrue(browser.findElements(By.xpath("//*[normalize-space(text())='Manage users']")).stream().noneMatch(WebElement::isDisplayed));
        text("Manage tags").click();
        // Manage tags must reach the tags page, which AccessIT shows ejm may open.
        wait.until(ExpectedConditions.urlToBe(ConsoleClient.BASE + "/administration/tags"));
    }

    @Test
    public void theCurrentProductIsMarkedWhenAnEarlierProductsIdStartsWithItsOwn() throws Exception {
        // The test edits the data file the core service reads and writes the original bytes back
        // in finally.
        Path data = Paths.get("stubs/core-services/data.json");
        byte[] original = Files.readAllBytes(data);
        try {
            // SQLDM becomes the redirectable product 21 and goes before SQLEJM (2); the count stays.
            Files.write(data, new String(original, "UTF-8").replace("\"productId\": 3,", "\"productId\": 21,")
                    .replace("\"home.html\", \"location\": \"http://localhost:9090\", \"isredirectable\": false", "\"home.html\", \"location\": \"http://localhost:9090\", \"isredirectable\": true")
                    .getBytes("UTF-8"));
            // The id 21 starts with SQLEJM's id 2, so a prefix match on ids would pick the earlier
            // product; the asserts check SQLEJM is still the one disabled.
            putTabOrder("[{\"key\": \"2\", \"value\": \"21\"}]");
            logIn("admin", "/SQLEJM/prod/render?id=2");
            assertEquals(List.of("IxleriaDashboard", "SQLDM"), openProductMenu());
            assertEquals("SQLEJM", browser.findElement(By.cssSelector("a.disabled-product-nav span")).getAttribute("textContent"));
        } finally {
            // The data is restored before the settle request, so that request runs against the
            // original products.
            Files.write(data, original);
            try (ConsoleClient settle = ConsoleClient.loggedIn("admin")) {
                settle.get("/overview");
            }
        }
    }

    @Test
    public void theAboutDialogOpensOnceAndCloses() {
        logIn("admin", "/overview");
        text("Help").click();
        text("About").click();
        assertTrue(text("4.2.0.29").isDisplayed());
        assertTrue(text("(2018-03-05T04:37)").isDisplayed());
        text("Close").click();
        // Waiting for the version text to vanish shows that Close hid the dialog.
        wait.until(ExpectedConditions.invisibilityOfElementLocated(By.xpath("//*[text()='4.2.0.29']")));
        text("Help").click();
        text("About").click();
        assertTrue(text("4.2.0.29").isDisplayed());
        // Opening About again must reuse a single dialog, so exactly one version element may
        // exist.
        assertEquals(1, browser.findElements(By.xpath("//*[text()='4.2.0.29']")).size());
    }

    @Test
    public void theProductMenuOrderIsSavedInTheCore() throws Exception {
        try {
            logIn("admin", "/overview");
            assertEquals(List.of("IxleriaDashboard", "SQLEJM", "SQLDM"), openProductMenu());
            browser.findElement(By.cssSelector("button[title=Customize]")).click();
            // Cancel must leave the order unchanged, which the reload and re-read confirm.
            text("Cancel").click();
            reload();
            assertEquals(List.of("IxleriaDashboard", "SQLEJM", "SQLDM"), openProductMenu());

            browser.findElement(By.cssSelector("button[title=Customize]")).click();
            wait.until(ExpectedConditions.presenceOfElementLocated(By.cssSelector(".product-item-reorder")));
            List<WebElement> items = browser.findElements(By.cssSelector(".product-item-reorder"));
            // Grabs the third item 100 px from its reference point and moves up in eight 3 px
            // steps with pauses, 24 px in all, so the page sees a gradual drag that places SQLDM
            // above SQLEJM.
            Actions drag = new Actions(browser).moveToElement(items.get(2), 100, 0).clickAndHold();
            for (int step = 0; step < 8; step++) {
                drag.pause(100).moveByOffset(0, -3);
            }
            drag.pause(300).release().perform();
            text("Save").click();
            assertTrue(text("Saved successfully.").isDisplayed());
            text("OK").click();

            reload();
            // After the save and a reload the order comes back from the core with SQLDM and SQLEJM
            // swapped.
            assertEquals(List.of("IxleriaDashboard", "SQLDM", "SQLEJM"), openProductMenu());
        } finally {
            // The tab order is reset whatever the outcome, so other tests see the default order.
            putTabOrder("[]");
        }
    }

    @Test
    public void aChangeInTheNumberOfProductsLogsEveryPageOut() throws Exception {
        Path data = Paths.get("stubs/core-services/data.json");
        byte[] original = Files.readAllBytes(data);
        logIn("admin", "/overview");
        try (ConsoleClient other = ConsoleClient.loggedIn("viewer")) {
            // Cuts the entry with productId 3 up to the end of the JSON list, lowering the product
            // count by one; assertFalse catches a regex that failed to match.
            String fewer = new String(original, "UTF-8").replaceFirst("(?s),\\s*\\{\"productId\": 3.*?\\}\\s*]", "]");
            assertFalse(fewer.contains("\"productId\": 3"));
            Files.write(data, fewer.getBytes("UTF-8"));
            // Another session's request against the changed data must be enough to send the
            // browser's page to login.zul without any action in the browser.
            other.get("/overview");
            wait.until(ExpectedConditions.urlContains("/login.zul"));
        } finally {
            Files.write(data, original);
            // After restoring the file, one logged-in request runs against the original product
            // count before the next test.
            try (ConsoleClient settle = ConsoleClient.loggedIn("viewer")) {
                settle.get("/overview");
            }
        }
    }
}
