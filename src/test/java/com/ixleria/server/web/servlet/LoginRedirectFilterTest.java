/*
 * Runs LoginRedirectFilter.doFilter against mocked servlet objects, with a logged-in User placed
 * in Spring Security's thread-bound context. Each test sets what the session remembers under
 * LAST_URL_REDIRECT_KEY, or moves the login's expiry into the past. It then checks whether the
 * filter redirects, clears the remembered URL, passes the request down the chain, and sets the
 * session timeout. The context is cleared after each test so one test's login cannot reach the
 * next.
 */
package com.ixleria.server.web.servlet;

import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.ixleria.core.user.User;

import java.util.Date;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

public class LoginRedirectFilterTest {

    private final HttpServletRequest request = mock(HttpServletRequest.class);
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    private final HttpSession session = mock(HttpSession.class);
    private final FilterChain chain = mock(FilterChain.class);

    @Before
    public void loggedIn() {
        User user = new User();
        user.setAccount("admin");
        // The login expires 600,000 ms, or 600 s, from now; the timeout check below is based on
        // this number.
        user.setExpiryTime(new Date(System.currentTimeMillis() + 600_000));
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null, new GrantedAuthority[0]));
        when(request.getSession()).thenReturn(session);
        when(request.getRequestURI()).thenReturn("/overview");
    }

    @After
    public void clearContext() {
        SecurityContextHolder.clearContext();
    }

    /**
     * The session's inactivity limit is expected to be the seconds left on the login. With 600 s
     * left at setup and a little time spent before doFilter, the captured value must fall in (590,
     * 600].
     */
    private void assertSessionLivesUntilTheLoginExpires() {
        ArgumentCaptor<Integer> seconds = ArgumentCaptor.forClass(Integer.class);
        verify(session).setMaxInactiveInterval(seconds.capture());
        assertTrue(seconds.getValue() > 590 && seconds.getValue() <= 600);
    }

    @Test
    public void theRememberedUrlIsSentOnce() throws Exception {
        // The remembered URL is sent once. It is removed from the session and the chain is not
        // called, yet the timeout is still set.
        when(session.getAttribute(LoginRedirectFilter.LAST_URL_REDIRECT_KEY)).thenReturn("http://localhost:8080/render?id=2");
        new LoginRedirectFilter().doFilter(request, response, chain);
        verify(response).sendRedirect("http://localhost:8080/render?id=2");
        verify(session).removeAttribute(LoginRedirectFilter.LAST_URL_REDIRECT_KEY);
        verify(chain, never()).doFilter(any(), any());
        assertSessionLivesUntilTheLoginExpires();
    }

    @Test
    public void aRememberedLoginOrUpdateUrlSendsTheUserHome() throws Exception {
        // A remembered ZK update URL is replaced by the home path /.
        when(session.getAttribute(LoginRedirectFilter.LAST_URL_REDIRECT_KEY)).thenReturn("http://localhost:8080/zkau?dtid=1");
        new LoginRedirectFilter().doFilter(request, response, chain);
        verify(response).sendRedirect("/");
    }

    @Test
    public void anExpiredLoginIsLoggedOut() throws Exception {
        ((User) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).setExpiryTime(new Date(System.currentTimeMillis() - 1000));
        // A login that ended a second ago is sent to the logout URL and never reaches the chain.
        new LoginRedirectFilter().doFilter(request, response, chain);
        verify(response).sendRedirect("/j_spring_security_logout");
        verify(chain, never()).doFilter(any(), any());
    }

    @Test
    public void withoutARememberedUrlTheRequestGoesOn() throws Exception {
        // With nothing remembered, because the mock session answers null, the request goes on
        // unchanged and the timeout is still set.
        new LoginRedirectFilter().doFilter(request, response, chain);
        verify(chain).doFilter(request, response);
        verify(response, never()).sendRedirect(any());
        assertSessionLivesUntilTheLoginExpires();
    }
}
