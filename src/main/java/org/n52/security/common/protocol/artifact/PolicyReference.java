package org.n52.security.common.protocol.artifact;

import java.util.Date;

/**
 * A reference that stands for a policy (a license) until it expires.
 */
public class PolicyReference {

    private String mReference;

    private Date mExpiration;

    /**
     * The expiration is kept as passed, null included. Nothing here compares it with the current
     * time.
     */
    public PolicyReference(String reference, Date expiration) {
        mReference = reference;
        mExpiration = expiration;
    }

    public String getReference() {
        return mReference;
    }

    public Date getExpiration() {
        return mExpiration;
    }
}
