/*
 * Drives CustomNegotiateSecurityFilter with mocked servlet objects and a mocked Waffle provider
 * collection, fixing how it treats requests to /j_negotiate_check. A request with no Authorization
 * header or a non-Negotiate scheme goes down the chain untouched. A Negotiate request that yields
 * no identity, throws, or yields a guest while guest login is off gets a 401 with the connection
 * closed and never reaches the chain. With a Spring Security authentication already in place, the
 * chain runs and no cookie is added. The security context is cleared after each test so an
 * authentication cannot leak into the next.
 */
package com.ixleria.cwf.rewrite.provider;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

import waffle.servlet.spi.SecurityFilterProviderCollection;
import waffle.windows.auth.IWindowsAccount;
import waffle.windows.auth.IWindowsIdentity;

public class CustomNegotiateSecurityFilterTest {

    private final SecurityFilterProviderCollection provider = mock(SecurityFilterProviderCollection.class);
    private final HttpServletRequest request = mock(HttpServletRequest.class);
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    private final FilterChain chain = mock(FilterChain.class);
    private final CustomNegotiateSecurityFilter filter = new CustomNegotiateSecurityFilter();

    /**
     * Every test starts from a supported Negotiate token on the check URL; tests override the
     * header or the provider's answer where they need another case.
     */
    @Before
    public void negotiateCheck() {
        filter.setProvider(provider);
        when(provider.isSecurityPackageSupported("Negotiate")).thenReturn(true);
        when(request.getRequestURI()).thenReturn("/j_negotiate_check");
        when(request.getHeader("Authorization")).thenReturn("Negotiate RVhBTVBMRVxib2I=");
    }

    @After
    public void clearContext() {
        SecurityContextHolder.clearContext();
    }

    /**
     * A Windows identity for bob with no groups and an empty SID; guest selects whether the guest
     * branch applies.
     */
    private IWindowsIdentity identity(boolean guest) {
        IWindowsIdentity identity = mock(IWindowsIdentity.class);
        when(identity.getFqn()).thenReturn("EXAMPLE\\bob");
        when(identity.isGuest()).thenReturn(guest);
        when(identity.getGroups()).thenReturn(new IWindowsAccount[0]);
        when(identity.getSid()).thenReturn(new byte[0]);
        return identity;
    }

    /**
     * The full 401 sequence: the provider's sendUnauthorized is called, the connection is marked
     * to close, the error is sent, and the chain is never called.
     */
    private void verifyUnauthorized() throws Exception {
        verify(provider).sendUnauthorized(response);
        verify(response).setHeader("Connection", "close");
        verify(response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
        verify(chain, never()).doFilter(any(), any());
    }

    @Test
    public void requestsWithoutASupportedNegotiationPassThrough() throws Exception {
        // The null and Basic cases run against the same mocks, so times(2) shows both passed
        // through and neither produced an error.
        when(request.getHeader("Authorization")).thenReturn(null);
        filter.doFilter(request, response, chain);
        when(request.getHeader("Authorization")).thenReturn("Basic Ym9iOnNlY3JldA==");
        filter.doFilter(request, response, chain);
        verify(chain, org.mockito.Mockito.times(2)).doFilter(request, response);
        verify(response, never()).sendError(anyInt());
    }

    @Test
    public void aNegotiationWithoutIdentityIsUnauthorized() throws Exception {
        // The unstubbed provider.doFilter returns null, which is the case of a negotiation that
        // produced no identity.
        filter.doFilter(request, response, chain);
        verifyUnauthorized();
    }

    @Test
    public void aFailingNegotiationIsUnauthorized() throws Exception {
        // The IOException must end in the same 401; if it propagated, this test method would fail
        // by throwing.
        when(provider.doFilter(request, response)).thenThrow(new IOException("handshake failed"));
        filter.doFilter(request, response, chain);
        verifyUnauthorized();
    }

    @Test
    public void guestsAreUnauthorizedWhenGuestLoginIsOff() throws Exception {
        IWindowsIdentity guest = identity(true);
        when(provider.doFilter(request, response)).thenReturn(guest);
        filter.setAllowGuestLogin(false);
        filter.doFilter(request, response, chain);
        verifyUnauthorized();
        // A refused guest identity must still be disposed of.
        verify(guest).dispose();
    }

    @Test
    public void anAuthenticatedRequestIsNotLoggedInAgain() throws Exception {
        // An authentication already in the thread's context makes the filter pass the request on
        // without a login cookie, yet it still disposes of bob's identity.
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken("bob", "secret", new GrantedAuthority[0]));
        IWindowsIdentity bob = identity(false);
        when(provider.doFilter(request, response)).thenReturn(bob);
        filter.doFilter(request, response, chain);
        verify(chain).doFilter(request, response);
        verify(response, never()).addCookie(any(Cookie.class));
        verify(bob).dispose();
    }
}
