package org.n52.security.client.securitysystem;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.n52.security.client.enforcement.WSS1_1Adapter;
import org.n52.security.client.enforcement.capabilities.SupportedAuthenticationMethod;
import org.n52.security.common.authentication.Credential;
import org.n52.security.common.authentication.PasswordCredential;
import org.n52.security.common.authentication.SAMLCredential;
import org.n52.security.common.protocol.artifact.ServiceException;
import org.n52.security.extensions.client.securitysystem.processware.gui.Constants;

/**
 * Client of the security system behind a WSS: opens sessions.
 */
public class SecuritySystemClient {

    private URL mWssURL;

    public SecuritySystemClient(URL wss) {
        mWssURL = wss;
    }

    /**
     * Sends GetSession with the given method and credential.
     *
     * @param pUnused has no role here, callers pass false
     * @return the id of the new session
     * @throws ServiceException with the WSS's exception code when it refuses
     */
    public String authenticate(SupportedAuthenticationMethod pMethod, Credential pCredential, boolean pUnused)
            throws ServiceException {
        // The returned body is the session id, trimmed of surrounding whitespace. Both values are
        // URL-encoded so that '&', '=' and '+' stay inside their parameters.
        return WSS1_1Adapter.sendRequest(mWssURL.toString(), WSS1_1Adapter.query("WSS", Constants.WSSVAL_VERSION, "GetSession")
                + "&" + Constants.WSSVAR_AUTHMETHOD + "=" + URLEncoder.encode(pMethod.getTextualRepresentation(), StandardCharsets.UTF_8)
                + "&" + Constants.WSSVAR_CREDS + "="
                + URLEncoder.encode(encodeCredentials(pCredential), StandardCharsets.UTF_8)).trim();
    }

    /**
     * @return the CREDENTIALS value of a WSS request: username,password or the Base64 ticket
     */
    public static String encodeCredentials(Credential pCredential) {
        // A SAML ticket is sent unchanged. Every other Credential must be a PasswordCredential, or
        // the cast below throws ClassCastException.
        if (pCredential instanceof SAMLCredential) {
            return ((SAMLCredential) pCredential).getTicket();
        }
        PasswordCredential lPwd = (PasswordCredential) pCredential;
        // For example, user "ann" with password "pw" gives "ann", then WSSVAL_CREDSEPARATOR, then
        // "pw".
        return lPwd.getUsername() + Constants.WSSVAL_CREDSEPARATOR + lPwd.getPassword();
    }
}
