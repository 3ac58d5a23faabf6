package org.n52.security.service.pap.binding.licman;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Makes license objects from request elements and license documents from license objects.
 */
public class LicenseFactory {

	private static LicenseFactory sInstance = new LicenseFactory();

	public static LicenseFactory getInstance() {
		return sInstance;
	}

	/**
	 * @return the License element of the given request, or the element itself when it is one;
	 *         null when there is none
	 */
	public License createLicense(Element pRequest) {
		// Only an element matched by both namespace and local name is taken as it is. An element
		// from a parser that is not namespace aware has no local name and never matches here.
		if (License.NAMESPACE.equals(pRequest.getNamespaceURI()) && "License".equals(pRequest.getLocalName())) {
			return new License(pRequest);
		}
		// Otherwise the first License element below it in document order is used, and any further
		// ones are ignored.
		Element lLicense = (Element) pRequest.getElementsByTagNameNS(License.NAMESPACE, "License").item(0);
		return lLicense == null ? null : new License(lLicense);
	}

	/**
	 * @return a new document holding the license
	 */
	public Document createLicenseDoc(License pLicense) {
		try {
			DocumentBuilderFactory lDbf = DocumentBuilderFactory.newInstance();
			lDbf.setNamespaceAware(true);
			Document lDoc = lDbf.newDocumentBuilder().newDocument();
			// importNode copies the element with all its descendants into the new document. The
			// license's own element stays in its old document.
			lDoc.appendChild(lDoc.importNode(pLicense.getElement(), true));
			return lDoc;
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
	}
}
