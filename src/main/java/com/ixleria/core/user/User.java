/*
 * Carries a console user as Jackson reads it from the core and as Spring Security sees it. Role
 * checks walk the permissions list through hasRole, matching role names exactly and product and
 * instance names ignoring case. A core check passes no product, so a role held on any product
 * counts. The login's expiry drives isCredentialsNonExpired, and the granted authorities are kept
 * apart from the permissions and set from outside.
 */
package com.ixleria.core.user;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.security.GrantedAuthority;
import org.springframework.security.userdetails.UserDetails;

/**
 * A console user as the core services know it. The account is the user name Spring Security
 * compares; the roles come from the permissions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements UserDetails {

    private static final long serialVersionUID = 1L;

    private static final String DASHBOARD_ADMINISTRATOR = "DashboardAdministrator";
    private static final String DASHBOARD_GUEST = "DashboardGuest";
    private static final String PRODUCT_ADMINISTRATOR = "ProductAdministrator";
    private static final String PRODUCT_USER = "ProductUser";
    private static final String PRODUCT_GUEST = "ProductGuest";

    private String account;
    private boolean enabled;
    private String userType;
    private String serviceToken;
    private Date expiryTime;
    /**
     * Starts empty, so a user whose JSON has no permissions field holds no roles.
     */
    private List<Permission> permissions = new ArrayList<Permission>();
    /**
     * Starts as an empty array and is not written to JSON, because getAuthorities is ignored and
     * there is no getter of this name; a user read back from JSON has no authorities until
     * setGrantedAuthorities.
     */
    private GrantedAuthority[] grantedAuthorities = new GrantedAuthority[0];

    public boolean isCoreAdmin() {
        return hasRole(DASHBOARD_ADMINISTRATOR, null, null);
    }

    public boolean isCoreGuest() {
        return hasRole(DASHBOARD_GUEST, null, null);
    }

    public boolean isProductAdmin(String product, String instance) {
        // A DashboardAdministrator permission on this same product instance also counts as product
        // admin.
        return hasRole(PRODUCT_ADMINISTRATOR, product, instance) || hasRole(DASHBOARD_ADMINISTRATOR, product, instance);
    }

    public boolean isProductUser(String product, String instance) {
        return hasRole(PRODUCT_USER, product, instance);
    }

    public boolean isProductGuest(String product, String instance) {
        return hasRole(PRODUCT_GUEST, product, instance);
    }

    /**
     * Any core role, or any role on this product instance.
     */
    public boolean hasAccessTo(String product, String instance) {
        return isCoreAdmin() || isCoreGuest() || isProductAdmin(product, instance)
                || isProductUser(product, instance) || isProductGuest(product, instance);
    }

    /**
     * A null product matches any product.
     */
    private boolean hasRole(String role, String product, String instance) {
        for (Permission permission : permissions) {
            // Example: with one permission ProductUser on "Reports"/"prod",
            // isProductUser("reports", "PROD") is true, while isCoreAdmin is false because the
            // role name differs.
            if (role.equals(permission.getRole()) && (product == null
                    || (product.equalsIgnoreCase(permission.getProduct()) && instance.equalsIgnoreCase(permission.getInstanceName())))) {
                return true;
            }
        }
        return false;
    }

    @JsonIgnore
    public boolean isTokenExpired() {
        // No expiry counts as expired, as does any time already past.
        return expiryTime == null || expiryTime.before(new Date());
    }

    @JsonIgnore
    public GrantedAuthority[] getAuthorities() {
        return grantedAuthorities;
    }

    public void setGrantedAuthorities(GrantedAuthority[] grantedAuthorities) {
        this.grantedAuthorities = grantedAuthorities;
    }

    /**
     * The console keeps no password; the core checks it at login.
     */
    @JsonIgnore
    public String getPassword() {
        return null;
    }

    @JsonIgnore
    public String getUsername() {
        return account;
    }

    @JsonIgnore
    public boolean isAccountNonExpired() {
        return true;
    }

    @JsonIgnore
    public boolean isAccountNonLocked() {
        return true;
    }

    @JsonIgnore
    public boolean isCredentialsNonExpired() {
        // Ties credential expiry to the token expiry that isTokenExpired checks.
        return !isTokenExpired();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * Written to JSON as userType, the same name that setUserType reads, so the value survives a
     * round trip.
     */
    @JsonProperty("userType")
    public String getUserTypeString() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getServiceToken() {
        return serviceToken;
    }

    public void setServiceToken(String serviceToken) {
        this.serviceToken = serviceToken;
    }

    public Date getExpiryTime() {
        return expiryTime;
    }

    public void setExpiryTime(Date expiryTime) {
        this.expiryTime = expiryTime;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<Permission> permissions) {
        this.permissions = permissions;
    }

    @Override
    public String toString() {
        return "User[" + account + "]";
    }
}
