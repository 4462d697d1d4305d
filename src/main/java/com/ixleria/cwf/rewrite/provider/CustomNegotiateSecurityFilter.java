/*
 * Authenticates requests that carry an Authorization header for a security package the Waffle
 * provider collection supports. For an unauthenticated request to j_negotiate_check, it turns the
 * Windows identity into an Ixleria user holding Spring Security authorities. Spring sets the
 * provider and formats through the setters, and afterPropertiesSet checks the provider before
 * requests arrive. doFilter then either answers 401, redirects to the login page, or passes the
 * request down the chain. A successful check also writes the session cookie, a shared session
 * registry entry and the cookie carrying its UUID.
 */
package com.ixleria.cwf.rewrite.provider;

import com.ixleria.common.rest.RestException;
import com.ixleria.core.facade.UserFacade;
import com.ixleria.core.user.AuthenticatedUser;
import com.ixleria.core.user.Permission;
import com.ixleria.core.user.User;
import com.ixleria.core.user.UserAuthority;
import com.ixleria.server.SharedSessionManager;
import com.ixleria.server.SharedUserPrincipal;
import com.ixleria.server.web.CoreWebUtil;
import com.ixleria.server.web.WebConstants;
import com.ixleria.server.web.session.SessionUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;
import org.springframework.security.Authentication;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.context.SecurityContext;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.providers.anonymous.AnonymousAuthenticationToken;
import org.springframework.web.filter.GenericFilterBean;

import waffle.servlet.WindowsPrincipal;
import waffle.servlet.spi.SecurityFilterProviderCollection;
import waffle.spring.GrantedAuthorityFactory;
import waffle.spring.WindowsAuthenticationToken;
import waffle.util.AuthorizationHeader;
import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.PrincipalFormat;

/**
 * Negotiate (NTLM) security filter based on Waffle's NegotiateSecurityFilter.
 * After successful negotiation things are just like normal login: create an
 * authtoken for the spring context and set it in the thread local.
 */
public class CustomNegotiateSecurityFilter extends GenericFilterBean {

	private static Logger _log = Logger.getLogger(CustomNegotiateSecurityFilter.class);

	/**
	 * Required: doFilter dereferences it on every request, and afterPropertiesSet refuses to start
	 * without it.
	 */
	private SecurityFilterProviderCollection _provider = null;

	/**
	 * Both formats are passed to each WindowsPrincipal built in doFilter; a setter change affects
	 * only principals built afterwards.
	 */
	private PrincipalFormat _principalFormat = PrincipalFormat.FQN;
	private PrincipalFormat _roleFormat = PrincipalFormat.FQN;

	/**
	 * When false, a negotiated guest identity is refused with a 401.
	 */
	private boolean _allowGuestLogin = true;

	private GrantedAuthorityFactory _grantedAuthorityFactory = WindowsAuthenticationToken.DEFAULT_GRANTED_AUTHORITY_FACTORY;

	private GrantedAuthority _defaultGrantedAuthority = WindowsAuthenticationToken.DEFAULT_GRANTED_AUTHORITY;

	public CustomNegotiateSecurityFilter() {
		_log.debug("[waffle.spring.NegotiateSecurityFilter] loaded");
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;

		_log.debug(request.getMethod() + " " + request.getRequestURI() + ", contentlength: "
		    + request.getContentLength());

		AuthorizationHeader authorizationHeader = new AuthorizationHeader(request);

		// logged in?

		if (!authorizationHeader.isNull()
		    && _provider.isSecurityPackageSupported(authorizationHeader.getSecurityPackage())) {
			IWindowsIdentity windowsIdentity = null;
			try {
				// A null identity and a thrown exception are both answered with a 401 on a closing
				// connection, and the chain is not called.
				windowsIdentity = _provider.doFilter(request, response);
				if (windowsIdentity == null) {
					_log.error(
					    "Stopping further processing of request as we are unable to get windows indentity. Authorization Header = "
					        + authorizationHeader.getHeader());
					this.sendUnauthorized(response, true);
					return;
				}
			} catch (Exception e) {
				_log.error("error logging in user", e);
				sendUnauthorized(response, true);
				return;
			}

			// drop guest logins

			if (!_allowGuestLogin && windowsIdentity.isGuest()) {
				_log.error("guest login disabled: " + windowsIdentity.getFqn());
				// The identity is disposed here because this return comes before the try whose
				// finally disposes it on the later paths.
				windowsIdentity.dispose();
				sendUnauthorized(response, true);
				return;
			}

			// The finally block disposes the identity on every exit from here, including the 401
			// and redirect returns inside.
			try {
				_log.debug("logged in user: " + windowsIdentity.getFqn() + " (" + windowsIdentity.getSidString() + ")");
				// The principal is built to log its roles; it is not stored anywhere.
				WindowsPrincipal principal = new WindowsPrincipal(windowsIdentity, _principalFormat, _roleFormat);
				_log.debug("roles: " + principal.getRolesString());

				/*
				 * For an unauthenticated request to j_negotiate_check, the negotiated user is checked
				 * against the Ixleria repository through UserFacade. The resulting user gets an Ixleria
				 * authentication token in the spring security context, as in the standard Ixleria login.
				 */
				User user = null;
				try {
					// Only an unauthenticated request to j_negotiate_check builds an Ixleria
					// session. Other negotiated requests pass through unchanged.
					if (!isAuthenticated() && request.getRequestURI().contains("j_negotiate_check")) {
						_log.debug("Checking NTLM Authentication for user = " + windowsIdentity.getFqn());
						// A RestException from this lookup is caught below and sends the browser
						// to the login page with failed=true.
						AuthenticatedUser authUser = UserFacade.authenticateUserNegotiate(windowsIdentity.getFqn());
						user = authUser.getUser();

						if (user == null) {
							_log.error("User not found in Ixleria repository : " + windowsIdentity.getFqn());
							sendUnauthorized(response, true);
							return;
						}

						// Grants are ROLE_USER, then ROLE_DashboardAdministrator when the user
						// administers that product, then one per permission, so role Viewer
						// becomes ROLE_Viewer; duplicates are not removed.
						List<GrantedAuthority> grants = new ArrayList<GrantedAuthority>();

						grants.add(new UserAuthority(user, "ROLE_USER"));

						if (user.isProductAdmin("IxleriaDashboard", "firstinstance")) {
							grants.add(new UserAuthority(user, "ROLE_DashboardAdministrator"));
						}

						for (Permission perm : user.getPermissions()) {
							grants.add(new UserAuthority(user, "ROLE_" + perm.getRole()));
						}

						user.setGrantedAuthorities(grants.toArray(new GrantedAuthority[grants.size()]));
						user.setExpiryTime(authUser.getExpiryTime());

						_log.debug("Updated User with SpringSecurityGrants. Updated User = " + user.toString());
						// The user object serves as both principal and credentials, and the
						// authorities come from the grants just set.
						Authentication authentication = new UsernamePasswordAuthenticationToken(user, user, user.getAuthorities());

						_log.debug("Setting authentication token in Spring Context. Token = " + authentication.toString());
						// The token goes into the security context of the current thread, so later
						// filters and isAuthenticated see the user as logged in.
						SecurityContextHolder.getContext().setAuthentication(authentication);

						/**
						 * After successful authentication, update the cookie details also
						 */

						Locale selectedLocale = SessionUtil.getSelectedLocale();
						// An existing session cookie is reused; otherwise a version 1 cookie with
						// the same name is created before its value is filled in.
						Cookie cookie = CoreWebUtil.getCookieByName(request, "ixleria-cwf-session");
						if (cookie == null) {
							cookie = new Cookie("ixleria-cwf-session", null);
							cookie.setVersion(1);
						}
						cookie.setMaxAge(WebConstants.COOKIE_MAX_AGE);

						StringBuilder cookieValueBuilder = new StringBuilder();

						// The value is "ixleria-cwf-username--<Base64 UTF-8 name>", optionally
						// followed by ":ixleria-cwf-selectedLocale--<locale>". For example, "bob"
						// with en_US gives
						// "ixleria-cwf-username--Ym9i:ixleria-cwf-selectedLocale--en_US".
						cookieValueBuilder.append("ixleria-cwf-username");
						cookieValueBuilder.append("--");
						String userName = user.getUsername();
						_log.debug("Remember is enabled, creating cookie for userName = " + userName);
						// Base64 keeps non-ASCII names and separator characters out of the raw
						// cookie value.
						cookieValueBuilder.append(DatatypeConverter.printBase64Binary(userName.getBytes(StandardCharsets.UTF_8)));
						// The locale part is omitted when the session has no selected locale.
						if (selectedLocale != null) {
							cookieValueBuilder.append(":");
							cookieValueBuilder.append("ixleria-cwf-selectedLocale");
							cookieValueBuilder.append("--");
							cookieValueBuilder.append(selectedLocale.toString());
						}
						cookie.setValue(cookieValueBuilder.toString());

						_log.debug("Adding cookie in response. Name = " + cookie.getName() + "Value = " + cookie.getValue()
						    + "MaxAge = "
						    + cookie.getMaxAge());
						response.addCookie(cookie);

						// One UUID links the HTTP session attribute, the shared session registry
						// entry and the IXLERIA_RANDOM_SESSION_UID cookie.
						String randomUUID = UUID.randomUUID().toString();
						// getSession creates an HTTP session when the request has none.
						request.getSession().setAttribute(
						    "USER_GLOBAL_SESSION_ID", randomUUID);
						// The shared principal carries the stringified user, the expiry time in
						// milliseconds, the service token, the user type and the account.
						SharedUserPrincipal sharedUserPrincipal =
						    new SharedUserPrincipal(CoreWebUtil.stringifiedUser(user),
						        user.getExpiryTime().getTime(), user.getServiceToken(),
						        user.getUserTypeString(), user.getAccount());
						SharedSessionManager manager = SharedSessionManager.getSharedSessionManager();
						manager.registerNewSession(randomUUID, sharedUserPrincipal);
						// This cookie gets no max age, so it lasts only for the browser session.
						response.addCookie(new Cookie("IXLERIA_RANDOM_SESSION_UID", randomUUID));
					}
				} catch (RestException e) {
					_log.error("User not found in Ixleria repository: " + windowsIdentity.getFqn(), e);
					// The redirect replaces the chain; the finally still disposes the identity.
					response.sendRedirect("/login?failed=true");
					return;
				}
				// Else just continue.
				_log.info("Successfully logged in user: " + windowsIdentity.getFqn());
			} finally {
				windowsIdentity.dispose();
			}
		}
		// Reached by requests without a supported header and by every negotiated request that was
		// not refused, whether or not it built a session.
		chain.doFilter(request, response);
	}

	@Override
	public void afterPropertiesSet() throws ServletException {
		super.afterPropertiesSet();

		if (_provider == null) {
			throw new ServletException("Missing NegotiateSecurityFilter.Provider");
		}
	}

	/**
	 * True only when the context holds an authentication that is not an anonymous token; null
	 * gives false.
	 */
	protected boolean isAuthenticated() {
		SecurityContext context = SecurityContextHolder.getContext();
		boolean result = false;
		Authentication authentication = context.getAuthentication();
		if (authentication != null) {
			result = !(authentication instanceof AnonymousAuthenticationToken);
			_log.debug("Returning " + result + " for isAuthenticated call, as user in spring context is = "
			    + ((result) ? "authenticated" : "anonymous"));
			return result;
		} else {
			_log.debug("No user found in spring security context, returning false for isAuthenticated call");
		}
		return result;
	}

	/**
	 * The provider adds its own challenge headers first, then the connection header is set and a
	 * 401 is sent and flushed. Every call in this class passes close as true, and an IOException
	 * is rethrown unchecked.
	 */
	private void sendUnauthorized(HttpServletResponse response, boolean close) {
		try {
			_provider.sendUnauthorized(response);
			if (close) {
				response.setHeader("Connection", "close");
			} else {
				response.setHeader("Connection", "keep-alive");
			}
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			response.flushBuffer();
		} catch (IOException e) {
			_log.error("Error in flushing response buffer", e);
			throw new RuntimeException(e);
		}
	}

	public PrincipalFormat getPrincipalFormat() {
		return _principalFormat;
	}

	public void setPrincipalFormat(PrincipalFormat principalFormat) {
		_principalFormat = principalFormat;
	}

	public PrincipalFormat getRoleFormat() {
		return _roleFormat;
	}

	public void setRoleFormat(PrincipalFormat principalFormat) {
		_roleFormat = principalFormat;
	}

	public boolean isAllowGuestLogin() {
		return _allowGuestLogin;
	}

	public void setAllowGuestLogin(boolean allowGuestLogin) {
		_allowGuestLogin = allowGuestLogin;
	}

	public SecurityFilterProviderCollection getProvider() {
		return _provider;
	}

	/**
	 * Must be called before afterPropertiesSet, or initialisation fails.
	 */
	public void setProvider(SecurityFilterProviderCollection provider) {
		_provider = provider;
	}

	public GrantedAuthorityFactory getGrantedAuthorityFactory() {
		return _grantedAuthorityFactory;
	}

	public void setGrantedAuthorityFactory(GrantedAuthorityFactory grantedAuthorityFactory) {
		_grantedAuthorityFactory = grantedAuthorityFactory;
	}

	public GrantedAuthority getDefaultGrantedAuthority() {
		return _defaultGrantedAuthority;
	}

	public void setDefaultGrantedAuthority(GrantedAuthority defaultGrantedAuthority) {
		_defaultGrantedAuthority = defaultGrantedAuthority;
	}
}
