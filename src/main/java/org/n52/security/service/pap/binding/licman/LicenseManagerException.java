package org.n52.security.service.pap.binding.licman;

/**
 * A refusal of the license manager.
 */
public class LicenseManagerException extends Exception {

	public LicenseManagerException(String pMessage) {
		super(pMessage);
	}

	/**
	 * Keeps the file, parser or transformer error as the cause.
	 */
	public LicenseManagerException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}
}
