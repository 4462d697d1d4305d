/*
 * Calls ProductInstanceFilter.getDefaultPath with a fixed product list and a request whose user
 * holds exactly one Permission, to pin down where / sends each kind of user. requestOf places that
 * user in Spring Security's thread-bound context and answers every session attribute with the
 * dashboard-visible flag. The context is cleared after each test. The cases cover a product user,
 * a guest, a visible dashboard with two products or one, and a user with no matching product.
 */
package com.ixleria.server.web.servlet;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ixleria.core.user.Permission;
import com.ixleria.core.user.User;
import com.ixleria.cwf.model.Product;

import java.util.Arrays;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Test;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

/**
 * Where "/" sends a user: ProductInstanceFilter's rules.
 */
public class ProductInstanceFilterTest {

    /**
     * EJM is redirectable and DM is not. The tests expect the render page for EJM and the
     * product's own home page for DM.
     */
    private static final Product EJM = product(2, "SQLEJM", "prod", "/SQLEJM", true);
    private static final Product DM = product(3, "SQLDM", "east", "/SQLDM", false);

    @After
    public void clearContext() {
        SecurityContextHolder.clearContext();
    }

    /**
     * Every product gets home.html as its default page, which the expected DM path ends with.
     */
    private static Product product(int id, String name, String instance, String rootContext, boolean redirectable) {
        Product product = new Product();
        product.setProductId(id);
        product.setName(name);
        product.setInstanceName(instance);
        product.setRootContext(rootContext);
        product.setDefaultPage("home.html");
        product.setIsredirectable(redirectable);
        return product;
    }

    /**
     * Builds a request for a user with one permission for the given role, product and instance.
     */
    private static HttpServletRequest requestOf(String role, String product, String instance, boolean dashboardVisible) {
        Permission permission = new Permission();
        permission.setRole(role);
        permission.setProduct(product);
        permission.setInstanceName(instance);
        User user = new User();
        user.setPermissions(Collections.singletonList(permission));
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null, new GrantedAuthority[0]));
        HttpServletRequest request = mock(HttpServletRequest.class);
        HttpSession session = mock(HttpSession.class);
        when(request.getSession()).thenReturn(session);
        // Every session attribute answers the flag, so whatever key the filter reads gets it as a
        // Boolean.
        when(session.getAttribute(anyString())).thenReturn(dashboardVisible);
        return request;
    }

    @Test
    public void aProductUserGoesToTheFirstProductHome() {
        ProductInstanceFilter filter = new ProductInstanceFilter();
        // The only permission is for SQLDM east, so the user goes to DM's home page: rootContext
        // /SQLDM, then instance east, then home.html.
        assertEquals("/SQLDM/east/home.html",
                filter.getDefaultPath(Arrays.asList(EJM, DM), requestOf("ProductUser", "SQLDM", "east", false)));
        // The permission's case differs from the product's, sqlejm and PROD against SQLEJM and
        // prod, yet it still matches. The redirectable EJM is reached through the render page
        // under /gui with its instance and id.
        assertEquals("/gui/prod/render?id=2",
                filter.getDefaultPath(Arrays.asList(EJM, DM), requestOf("ProductGuest", "sqlejm", "PROD", false)));
    }

    @Test
    public void theDashboardWinsWhenItIsVisibleAndThereAreSeveralProducts() {
        ProductInstanceFilter filter = new ProductInstanceFilter();
        // With the dashboard visible and two products, /overview wins.
        assertEquals("/overview", filter.getDefaultPath(Arrays.asList(EJM, DM), requestOf("ProductUser", "SQLDM", "east", true)));
        // With a single product in the list, the dashboard is skipped and that product's render
        // page is chosen, even though the permission names only the dashboard.
        assertEquals("/gui/prod/render?id=2",
                filter.getDefaultPath(Collections.singletonList(EJM), requestOf("DashboardGuest", "IxleriaDashboard", "firstinstance", true)));
    }

    @Test
    public void aUserWithNoProductAndNoDashboardIsLoggedOut() {
        ProductInstanceFilter filter = new ProductInstanceFilter();
        // With no permitted product and no dashboard, the user is sent to the logout URL.
        assertEquals("/j_spring_security_logout",
                filter.getDefaultPath(Arrays.asList(EJM, DM), requestOf("ProductUser", "Other", "x", false)));
        // An empty product list with the dashboard visible still gives /overview.
        assertEquals("/overview", filter.getDefaultPath(Collections.<Product>emptyList(), requestOf("ProductUser", "Other", "x", true)));
    }
}
