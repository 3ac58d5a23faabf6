/*
 * Tests the license manager web service end to end by posting SOAP envelopes to its endpoint and
 * checking the raw answer text. The helpers build request bodies: create registers a license under
 * a random id and asserts success, reference extracts the SAML assertion from a reference answer,
 * and getByAssertion sends that assertion back. Each test creates its own license, so no test
 * depends on another or on their order. The checks cover the signature of a GetLicense answer,
 * replacement, reference expiry, deletion and the refusal messages.
 */
package org.n52.security.service.pap.binding.licman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.signature.XMLSignature;
import org.junit.BeforeClass;
import org.junit.Test;
import org.n52.security.TestServers;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The license manager's jobs, as SOAP requests to the service that Axis hosts in the web app.
 */
public class LicenseManagerServiceTest {

    /**
     * Namespace declaration spliced into each operation element, so the lm prefix is bound in
     * every request.
     */
    private static final String LM = "xmlns:lm=\"urn:ogc:ows4:licensemanager\"";

    private static String sService;

    @BeforeClass
    public static void startServer() throws Exception {
        // The endpoint URL is computed once and shared by all tests.
        sService = TestServers.webURL() + "/services/LicenseManager";
    }

    private static String soap(String pBody) throws Exception {
        // Only the response body is returned; assertions match substrings of it, so an answer that
        // is not a success is detected only by its text.
        return TestServers.send(sService, "text/xml", "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<soapenv:Body>" + pBody + "</soapenv:Body></soapenv:Envelope>").body();
    }

    private static String license(String pId, String pGrant) {
        return "<lic:License xmlns:lic=\"urn:ogc:ows4:license\" id=\"" + pId + "\"><lic:Grant>" + pGrant + "</lic:Grant></lic:License>";
    }

    private static String create(String pGrant) throws Exception {
        // A random UUID keeps ids unique across tests and repeated runs against the same store.
        String lId = "L" + UUID.randomUUID();
        assertTrue(soap("<lm:CreateLicense " + LM + ">" + license(lId, pGrant) + "</lm:CreateLicense>")
            .contains("licenseId=\"" + lId + "\" status=\"success\""));
        return lId;
    }

    private static String getById(String pId) throws Exception {
        return soap("<lm:GetLicense " + LM + "><lm:LicenseId>" + pId + "</lm:LicenseId></lm:GetLicense>");
    }

    private static String reference(String pId, String pExpiration) throws Exception {
        String lAnswer = soap("<lm:CreateLicenseReference " + LM + "><lm:LicenseId>" + pId + "</lm:LicenseId><lm:Expiration>"
            + pExpiration + "</lm:Expiration></lm:CreateLicenseReference>");
        // 17 is the length of the closing assertion tag, so the cut includes that tag. If the
        // answer holds no assertion, indexOf returns -1 and substring throws.
        return lAnswer.substring(lAnswer.indexOf("<saml:Assertion"), lAnswer.indexOf("</saml:Assertion>") + 17);
    }

    private static String getByAssertion(String pAssertion) throws Exception {
        return soap("<lm:GetLicense " + LM + ">" + pAssertion + "</lm:GetLicense>");
    }

    @Test
    public void getLicenseGivesTheLicenseSignedWithTheKeystoresKey() throws Exception {
        String lId = create("view");
        DocumentBuilderFactory lDbf = DocumentBuilderFactory.newInstance();
        lDbf.setNamespaceAware(true);
        Document lAnswer = lDbf.newDocumentBuilder().parse(new InputSource(new StringReader(getById(lId))));
        Element lLicense = (Element) lAnswer.getElementsByTagNameNS(License.NAMESPACE, "License").item(0);
        assertEquals(lId, lLicense.getAttribute("id"));
        // Marks id as an ID attribute, so the signature's same-document reference "#L..." resolves
        // to this element when the value is checked.
        lLicense.setIdAttribute("id", true);

        KeyStore lKeystore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(ConfigProperties.getConfig("keystore.file"))) {
            lKeystore.load(in, ConfigProperties.getConfig("keystore.password").toCharArray());
        }
        // The empty string is the base URI for resolving references.
        XMLSignature lSignature = new XMLSignature(
            (Element) lLicense.getElementsByTagNameNS(org.apache.xml.security.utils.Constants.SignatureSpecNS, "Signature").item(0), "");
        // The first reference must point at the license's own id, which proves the signature
        // covers this license element.
        assertEquals("#" + lId, lSignature.getSignedInfo().item(0).getURI());
        assertTrue(lSignature.checkSignatureValue(
            (X509Certificate) lKeystore.getCertificate(ConfigProperties.getConfig("keystore.certificate.alias"))));
    }

    @Test
    public void replaceLicenseStoresTheNewOne() throws Exception {
        String lId = create("view");
        assertTrue(soap("<lm:ReplaceLicense " + LM + ">" + license(lId, "print") + "</lm:ReplaceLicense>").contains("status=\"success\""));
        assertTrue(getById(lId).contains("<lic:Grant>print</lic:Grant>"));
    }

    @Test
    public void referenceGivesTheLicenseUntilItExpires() throws Exception {
        String lId = create("view");
        assertTrue(getByAssertion(reference(lId, "2100-01-01T00:00:00Z")).contains("id=\"" + lId + "\""));
        // A reference whose expiry date is already past is still issued, but using it yields no
        // license.
        assertTrue(getByAssertion(reference(lId, "2001-01-01T00:00:00Z")).contains("No valid license reference"));
    }

    @Test
    public void deleteLicenseRemovesIt() throws Exception {
        String lId = create("view");
        assertTrue(soap("<lm:DeleteLicense " + LM + "><lm:LicenseId>" + lId + "</lm:LicenseId></lm:DeleteLicense>")
            .contains("status=\"success\""));
        assertTrue(getById(lId).contains("No license " + lId));
    }

    @Test
    public void refusals() throws Exception {
        String lId = create("view");
        // Creating a license with an id that is already in use is refused; the message arrives
        // inside the ns1:Exception element.
        assertTrue(soap("<lm:CreateLicense " + LM + ">" + license(lId, "view") + "</lm:CreateLicense>")
            .contains("License " + lId + " exists already</ns1:Exception>"));
        assertTrue(getById("nosuch").contains("No license nosuch</ns1:Exception>"));
        assertTrue(soap("<lm:ReplaceLicense " + LM + ">" + license("nosuch", "print") + "</lm:ReplaceLicense>")
            .contains("No license nosuch</ns1:Exception>"));
    }
}
