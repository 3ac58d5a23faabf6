/*
 * Parses a WSS capabilities document with a namespace-aware DOM parser in the constructor and
 * keeps one SupportedAuthenticationMethod for each SupportedAuthenticationMethod element, in
 * document order, taking its URN from the method attribute. The getter then hands out that list.
 */
package org.n52.security.client.enforcement.capabilities;

import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.n52.security.common.protocol.artifact.ServiceException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The capabilities of a WSS, read from its capabilities document.
 */
public class SecurityServiceCapabilities {

    /**
     * Filled only by the constructor. It stays empty when the document lists no method, and
     * GUI.checkURL treats that as an invalid URL.
     */
    private Vector mSupportedAuthNMethods = new Vector();

    /**
     * @throws ServiceException when the document can't be parsed
     */
    public SecurityServiceCapabilities(InputSource pCapabilities) throws ServiceException {
        NodeList methods;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // The "*" namespace makes elements match whatever namespace the WSS uses.
            methods = dbf.newDocumentBuilder().parse(pCapabilities)
                    .getElementsByTagNameNS("*", "SupportedAuthenticationMethod");
        } catch (Exception e) {
            // Any parse or configuration failure becomes a single NoApplicableCode
            // ServiceException, so callers catch only one type.
            throw new ServiceException("Could not read WSS capabilities: " + e, "NoApplicableCode");
        }
        for (int i = 0; i < methods.getLength(); i++) {
            mSupportedAuthNMethods.add(new SupportedAuthenticationMethod(((Element) methods.item(i)).getAttribute("method")));
        }
    }

    /**
     * @return the SupportedAuthenticationMethods, in document order
     */
    public Vector getSupportedAuthNMethods() {
        return mSupportedAuthNMethods;
    }
}
