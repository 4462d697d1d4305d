/*
 * Stand-in for a Windows domain: Windows SSPI does not run here. A Negotiate token is accepted when
 * its bytes are the text DOMAIN\\user (a backslash between the two); the finished security
 * context's identity has that fully qualified name, a SID made from it, no groups, and is a guest
 * for the account Guest. Members no caller reaches throw UnsupportedOperationException.
 */
package stubs.windows;

import com.sun.jna.platform.win32.Sspi.CtxtHandle;
import com.sun.jna.platform.win32.Sspi.SecBufferDesc;

import java.nio.charset.StandardCharsets;

import waffle.windows.auth.IWindowsAccount;
import waffle.windows.auth.IWindowsAuthProvider;
import waffle.windows.auth.IWindowsComputer;
import waffle.windows.auth.IWindowsDomain;
import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.IWindowsImpersonationContext;
import waffle.windows.auth.IWindowsSecurityContext;

public class DomainAuthProvider implements IWindowsAuthProvider {

    public IWindowsSecurityContext acceptSecurityToken(String connectionId, byte[] token, String securityPackage) {
        return new SecurityContext(securityPackage, new Identity(new String(token, StandardCharsets.UTF_8)));
    }

    /**
     * Every token finishes at once, so there is no handshake state to forget.
     */
    public void resetSecurityToken(String connectionId) {
    }

    public IWindowsIdentity logonUser(String username, String password) {
        throw new UnsupportedOperationException();
    }

    public IWindowsIdentity logonDomainUser(String username, String domain, String password) {
        throw new UnsupportedOperationException();
    }

    public IWindowsIdentity logonDomainUserEx(String username, String domain, String password, int logonType, int logonProvider) {
        throw new UnsupportedOperationException();
    }

    public IWindowsAccount lookupAccount(String username) {
        throw new UnsupportedOperationException();
    }

    public IWindowsComputer getCurrentComputer() {
        throw new UnsupportedOperationException();
    }

    public IWindowsDomain[] getDomains() {
        throw new UnsupportedOperationException();
    }

    static class Identity implements IWindowsIdentity {

        private final String fqn;

        Identity(String fqn) {
            this.fqn = fqn;
        }

        public String getFqn() {
            return fqn;
        }

        public String getSidString() {
            return "S-1-5-21-" + Integer.toUnsignedString(fqn.toLowerCase().hashCode());
        }

        public byte[] getSid() {
            return getSidString().getBytes(StandardCharsets.US_ASCII);
        }

        public IWindowsAccount[] getGroups() {
            return new IWindowsAccount[0];
        }

        public boolean isGuest() {
            return fqn.substring(fqn.indexOf('\\') + 1).equalsIgnoreCase("Guest");
        }

        public void dispose() {
        }

        public IWindowsImpersonationContext impersonate() {
            throw new UnsupportedOperationException();
        }
    }

    static class SecurityContext implements IWindowsSecurityContext {

        private final String securityPackage;
        private final Identity identity;

        SecurityContext(String securityPackage, Identity identity) {
            this.securityPackage = securityPackage;
            this.identity = identity;
        }

        public String getSecurityPackage() {
            return securityPackage;
        }

        public String getPrincipalName() {
            return identity.getFqn();
        }

        /**
         * No continue token: the context is finished.
         */
        public byte[] getToken() {
            return null;
        }

        public boolean isContinue() {
            return false;
        }

        public IWindowsIdentity getIdentity() {
            return identity;
        }

        public void dispose() {
        }

        public CtxtHandle getHandle() {
            throw new UnsupportedOperationException();
        }

        public void initialize(CtxtHandle continueCtx, SecBufferDesc continueToken, String targetPrincipalName) {
            throw new UnsupportedOperationException();
        }

        public IWindowsImpersonationContext impersonate() {
            throw new UnsupportedOperationException();
        }
    }
}
