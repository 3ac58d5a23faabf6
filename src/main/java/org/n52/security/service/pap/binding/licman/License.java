package org.n52.security.service.pap.binding.licman;

import org.w3c.dom.Element;

/**
 * A license: a License element of namespace urn:ogc:ows4:license, named by its attribute id.
 */
public class License {

	/** namespace of the License element **/
	public static final String NAMESPACE = "urn:ogc:ows4:license";

	private Element mElement;

	public License(Element pElement) {
		// The element is held as given, not copied, so changes to its document show through this
		// license.
		mElement = pElement;
	}

	public String getId() {
		// The id also names the license's file in LicenseManagerImpl.
		return mElement.getAttribute("id");
	}

	public Element getElement() {
		return mElement;
	}
}
