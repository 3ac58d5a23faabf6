package org.n52.security.client.enforcement.capabilities;

/**
 * An authentication method that a WSS accepts, named by its URN.
 */
public class SupportedAuthenticationMethod {

    private String mUrn;

    public SupportedAuthenticationMethod(String urn) {
        mUrn = urn;
    }

    /**
     * This URN is what goes into the AUTHMETHOD parameter and into the facade file.
     */
    public String getTextualRepresentation() {
        return mUrn;
    }
}
