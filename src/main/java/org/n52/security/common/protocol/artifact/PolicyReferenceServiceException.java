package org.n52.security.common.protocol.artifact;

/**
 * A refusal of the policy reference cache.
 */
public class PolicyReferenceServiceException extends ServiceException {

    public PolicyReferenceServiceException(String message) {
        // The code is always NoApplicableCode, so cases can only be told apart by message.
        super(message, "NoApplicableCode");
    }
}
