/*
 * Stand-in for Waffle's Spring Security 2 module (waffle.spring), which no registry serves. Only
 * the two constants CustomNegotiateSecurityFilter reads.
 */
package waffle.spring;

import org.springframework.security.GrantedAuthority;
import org.springframework.security.GrantedAuthorityImpl;

public final class WindowsAuthenticationToken {

    public static final GrantedAuthorityFactory DEFAULT_GRANTED_AUTHORITY_FACTORY = new GrantedAuthorityFactory() {
    };

    public static final GrantedAuthority DEFAULT_GRANTED_AUTHORITY = new GrantedAuthorityImpl("ROLE_USER");

    private WindowsAuthenticationToken() {
    }
}
