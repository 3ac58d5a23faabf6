package org.n52.security.common.protocol.artifact;

/**
 * The capabilities document of a policy enforcement service, as XML text.
 */
public class PolicyEnforcementServiceCapabilities {

    private String mCapabilitiesXML;

    public PolicyEnforcementServiceCapabilities(String xml) {
        mCapabilitiesXML = xml;
    }

    /**
     * This is the WSS answer decoded as UTF-8 and not yet parsed. SecurityServiceCapabilities
     * reads it.
     */
    public String getCapabilitiesXML() {
        return mCapabilitiesXML;
    }
}
