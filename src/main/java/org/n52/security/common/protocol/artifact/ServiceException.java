package org.n52.security.common.protocol.artifact;

/**
 * A refusal of a security service, carrying the service's exception code.
 */
public class ServiceException extends Exception {

    private String mErrorCode;

    /**
     * errorCode holds an OWS exception code, e.g. the exceptionCode attribute of a WSS exception
     * report.
     */
    public ServiceException(String message, String errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }
}
