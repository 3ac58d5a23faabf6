/*
 * Holds the status code, info text and license id that are passed to the constructor, with
 * read-only getters. LicenseManagerImpl builds one with code "success" after each create, replace
 * or delete.
 */
package org.n52.security.service.pap.binding.licman;

/**
 * The outcome of a request that changes a license.
 */
public class StatusResponse {

	private String mStatusCode;

	private String mStatusInfo;

	private String mLicenseId;

	public StatusResponse(String pStatusCode, String pStatusInfo, String pLicenseId) {
		mStatusCode = pStatusCode;
		mStatusInfo = pStatusInfo;
		mLicenseId = pLicenseId;
	}

	public String getStatusCode() {
		return mStatusCode;
	}

	public String getStatusInfo() {
		return mStatusInfo;
	}

	public String getLicenseId() {
		return mLicenseId;
	}
}
