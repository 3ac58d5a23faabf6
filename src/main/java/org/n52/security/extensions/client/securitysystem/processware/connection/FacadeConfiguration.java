package org.n52.security.extensions.client.securitysystem.processware.connection;

import org.n52.security.client.enforcement.capabilities.SupportedAuthenticationMethod;
import org.n52.security.common.authentication.Credential;

/**
 * A facade: a name, a WSS URL, a credential and an authentication method. Requests to the facade
 * are passed on to its WSS with that credential.
 */
public class FacadeConfiguration {

    private String mFacadeServerName;

    private String mWssURL;

    private Credential mCredential;

    private SupportedAuthenticationMethod mAuthenticationMethod;

    /**
     * @param pUnused has no role here, callers pass -1L
     */
    public FacadeConfiguration(String name, String wssURL, Credential credential,
            SupportedAuthenticationMethod authenticationMethod, long pUnused) {
        // The name is the key in FacadeConfigurationManager and the path segment of the local
        // facade URL.
        mFacadeServerName = name;
        mWssURL = wssURL;
        mCredential = credential;
        mAuthenticationMethod = authenticationMethod;
    }

    public String getFacadeServerName() {
        return mFacadeServerName;
    }

    public String getWssURL() {
        return mWssURL;
    }

    /**
     * @return the credential: a PasswordCredential, or a SAMLCredential for SSO facades
     */
    public Credential getPasswordCredential() {
        // Despite the getter's name, this may return a SAMLCredential. Callers that cast to
        // PasswordCredential throw ClassCastException for those.
        return mCredential;
    }

    /**
     * @return the authentication method, null when none was chosen
     */
    public SupportedAuthenticationMethod getAuthenticationMethod() {
        // When this is null, doService sends WSSVAL_PWD_AUTHMETHOD.
        return mAuthenticationMethod;
    }
}
