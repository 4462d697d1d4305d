/*
 * Stand-in for Waffle's Spring Security 2 module (waffle.spring), which no registry serves. The
 * console only keeps a reference to the default factory, so the type has no members.
 */
package waffle.spring;

public interface GrantedAuthorityFactory {
}
