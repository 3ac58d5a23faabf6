package org.n52.security.common.authentication;

/**
 * A credential made of a Base64 encoded SAML ticket.
 */
public class SAMLCredential implements Credential {

    private String mTicket;

    public SAMLCredential(String ticket) {
        mTicket = ticket;
    }

    /**
     * This is sent as CREDENTIALS unchanged before URL encoding, which escapes Base64's '+', '/'
     * and '='.
     */
    public String getTicket() {
        return mTicket;
    }
}
