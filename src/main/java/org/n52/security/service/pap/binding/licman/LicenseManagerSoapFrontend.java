package org.n52.security.service.pap.binding.licman;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.utils.Mapping;
import org.apache.log4j.Logger;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.n52.security.common.protocol.artifact.PolicyReference;
import org.n52.security.common.protocol.artifact.PolicyReferenceServiceException;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAttribute;
import org.opensaml.SAMLAttributeStatement;
import org.opensaml.SAMLException;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLStatement;
import org.opensaml.SAMLSubject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class implements a simple "SOAP Professional Service" for the n52
 * LicenseManager implementation.
 */
public class LicenseManagerSoapFrontend {

	/** Log4j logger **/
	private static Logger sLogger = Logger
			.getLogger(LicenseManagerSoapFrontend.class);
	
	/** Name of SAML attribute that stores the license manager URL **/
	private static final String sSAMLAttributeNameLicManUrl = 
		"urn:opengeospatial:ows4:geodrm:licenseManagerURL";
	
	/** Name of SAML attribute that stores the license manager reference **/
	private static final String sSAMLAttributeNameLicManRef = 
		"urn:opengeospatial:ows4:geodrm:licenseID";
	
	/** Namespace of the license manager related SAML Assertion attributes **/
	private static final String sSAMLAttributeNamespace = 
		"urn:opengeospatial:ows4:geodrm";
	
	/** DOM document builder factory **/
	private static DocumentBuilderFactory dbf;

	/** DOM builder **/
	private static DocumentBuilder db;

	/** Transformer factory for XML transformations **/
	private static TransformerFactory sTransFac;

	/** XML transformer **/
	private static Transformer sTransformer;

	/** XPath factory to create XPath expressions **/
	private static XPathFactory sFactory;

	/** Xpath expression to determine type of request (ByElement or ByAssertion) **/
	private static XPathExpression sGetLicenseReqType;
	
	/** Xpath expression to determine first LicenseId element **/
	private static XPathExpression sFirstLicenseId;

	/** Reference to the interface of the license manager implementation **/
	private static LicenseManagerImpl mLicMan;

	/** Factory for license document objects **/
	private static LicenseFactory mLicFac;
	
	/** Private key of license manager **/
	private static PrivateKey mPrivateKey;
	
	/** Certificate of license manager **/
	private static X509Certificate mCert;

	static {
		// Runs once, when the class loads. A RuntimeException from init leaves the class unusable
		// for every later call.
		init();
	}

	/**
	 * Initializes the static resources of the SOAP frontend
	 */
	private static void init() {
		sLogger.info("Sarting LicenseManager SOAP frontend");
		// xmlsec must be initialized once before the first signature
		org.apache.xml.security.Init.init();
		dbf = DocumentBuilderFactory.newInstance();
		sTransFac = TransformerFactory.newInstance();

		// Factory settings apply only to builders created later, so this call must come before
		// newDocumentBuilder.
		dbf.setNamespaceAware(true);
		try {
			sFactory = XPathFactory.newInstance();
			
			db = dbf.newDocumentBuilder();
			sTransformer = sTransFac.newTransformer();

			sGetLicenseReqType = sFactory.newXPath().compile(
					"/urn:ogc:ows4:licensemanager:GetLicense/*[1]");
			sFirstLicenseId = sFactory.newXPath().compile(
					"//urn:ogc:ows4:licensemanager:LicenseId[1]/text()");
			String lLicenseSaveDir = ConfigProperties
					.getConfig("pap.file.savedir");
			// A missing or non-numeric value makes parseLong throw NumberFormatException. It is
			// not among the caught types, so it escapes the static initializer.
			long lMaxRefs = Long.parseLong(ConfigProperties
					.getConfig("prs.refs.max"));
			long lCheckInterval = Long.parseLong(ConfigProperties
					.getConfig("prs.refs.invalidationCheckPeriod"));
			// Any value other than "true", ignoring case, including a missing one, gives false.
			boolean lDelCacheOnStartup = Boolean
					.valueOf(ConfigProperties.getConfig("prs.refs.deleteCacheOnStartup"));
			String lRefCacheFileName = ConfigProperties
					.getConfig("prs.refs.file");
			mLicMan = new LicenseManagerImpl(lLicenseSaveDir, lMaxRefs,
					lCheckInterval, lDelCacheOnStartup, lRefCacheFileName);
			mLicFac = LicenseFactory.getInstance();
			// Runs last, so a keystore failure happens after the license manager has already been
			// constructed.
			loadKeystore();
		} catch (ParserConfigurationException e) {
			sLogger.error("Could not create new document builder", e);
			throw new RuntimeException(e);
		} catch (TransformerException e) {
			sLogger.error("Could not create new transformer", e);
			throw new RuntimeException(e);
		} catch (XPathException e) {
			sLogger.error("Could not create XPath expression", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Axis method to process license requests
	 * @param pBodyElements body elements of the SOAP message
	 * @return license document or exception document
	 */
	public SOAPBodyElement[] GetLicense(SOAPBodyElement[] pBodyElements) {
		SOAPBodyElement lReturnElem = null;

		// Anything other than exactly one body element is answered with an unsigned exception
		// document.
		if (pBodyElements.length != 1) {
			lReturnElem = new SOAPBodyElement(createException(
					new LicenseManagerException(
							"GetLicense request shall contain exactly one SOAP body element"))
					.getDocumentElement());
			return new SOAPBodyElement[] { lReturnElem };
		}
		Document lGetLicReqDoc = null;
		
		try {
			lGetLicReqDoc = pBodyElements[0].getAsDocument();
		} catch (Exception e) {
			lReturnElem = new SOAPBodyElement(createException(
					new LicenseManagerException("Could not parse request"))
					.getDocumentElement());
			return new SOAPBodyElement[] { lReturnElem };
		}

		// The xacml prefix is bound on the response element before signing, so it is part of the
		// document that gets signed.
		lReturnElem = new SOAPBodyElement(GetLicense(lGetLicReqDoc).getDocumentElement());
		lReturnElem.addMapping(new Mapping(
				"urn:oasis:names:tc:xacml:2.0:policy:schema:os", "xacml"));
		try {
			lReturnElem = signLicense(lReturnElem);
		} catch (LicenseManagerException e) {
			lReturnElem = new SOAPBodyElement(createException(e).getDocumentElement());
			return new SOAPBodyElement[] { lReturnElem };
		}
		// The response is serialized only when debug logging is enabled.
		if (sLogger.isDebugEnabled()) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				toStream(lReturnElem.getAsDocument(), baos);
			} catch (Exception e) {
				e.printStackTrace();
			}
			sLogger.debug(new String(baos.toByteArray()));
		}

		return new SOAPBodyElement[] { lReturnElem };
	}

	/**
	 * Signs the given document using Apache's XMLSignature Class
	 * 
	 * @param pBodyElem body element containing the License element
	 * @return body element with the signed license
	 * @throws LicenseManagerException 
	 */
	private SOAPBodyElement signLicense(SOAPBodyElement pBodyElem) throws LicenseManagerException {
		Document lUnsignedDoc;
		try {
			lUnsignedDoc = pBodyElem.getAsDocument();
		} catch (Exception e) {
			throw new LicenseManagerException("Could not get Soap body element as document", e);
		}
		
		Element lLicElem;
		try {
			lLicElem = (Element)sFactory.newXPath().evaluate("//urn:ogc:ows4:license:License", lUnsignedDoc, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			throw new LicenseManagerException("Could not get License element", e);
		}
		// Exception documents hold no License, so they pass through unsigned; every error path in
		// GetLicense therefore returns an unsigned reply.
		if (lLicElem == null) {
			// an exception document holds no license to sign
			return pBodyElem;
		}
		String lLicId = lLicElem.getAttribute("id");
		// The reference selects the License element through its id attribute, so the License and
		// nothing else in the response is covered by the signature.
		String lReferenceURI = "#" + lLicId;
		try {
			XMLSignature sig = new XMLSignature(lUnsignedDoc, "",
					XMLSignature.ALGO_ID_SIGNATURE_RSA,
					Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
			// The Signature element is placed inside the License before the reference and the
			// signing step, because sign() computes the digests over the document as it stands;
			// the enveloped-signature transform then leaves this Signature out of its own digest.
			lLicElem.appendChild(sig.getElement());
			
			Transforms transforms = new Transforms(sig.getDocument());
			transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
			transforms
					.addTransform(Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
			sig.addDocument(lReferenceURI, transforms, Constants.ALGO_ID_DIGEST_SHA1);
			KeyInfo lKeyInfo = sig.getKeyInfo();
			// KeyInfo carries both the certificate and its issuer name and serial number, so a
			// verifier can take the key from the document or look it up.
			X509Data x509data = new X509Data(lUnsignedDoc);

			x509data.addCertificate (mCert);
			x509data.addIssuerSerial(mCert.getIssuerX500Principal().getName(), mCert.getSerialNumber());
			lKeyInfo.add(x509data);
			
			sig.sign(mPrivateKey);
			

		} catch (XMLSecurityException e) {
			e.printStackTrace();
			throw new LicenseManagerException("Could not sign license", e);
		}
		return new SOAPBodyElement(lUnsignedDoc.getDocumentElement());
	}

	/**
	 * Handles GetLicense operation.
	 * 
	 * @param req
	 *            Request document
	 * @return response document
	 */
	private Document GetLicense(Document req) {
		Document lCreateLicenseDoc;
		try {
			Element lIdOrRefElem;
			try {
				// The local name of the first child of GetLicense decides the branch. A request
				// with no child yields a null element, and the exception that follows is caught by
				// the last handler and returned as an exception document.
				lIdOrRefElem = (Element)sGetLicenseReqType.evaluate(req, XPathConstants.NODE);
			} catch (XPathExpressionException e) {
				throw new LicenseManagerException("Could not determine exact request type: get license by license id or saml assertion");
			}
			License license;
			if (lIdOrRefElem.getLocalName().equals("LicenseId")) {
				//got LicenseId element => process request to obtain license by id
				String lLicenseId = retrieveLicenseId(req);
				license = mLicMan.getLicense(lLicenseId);
			} else if (lIdOrRefElem.getLocalName().equals("Assertion")) {
				//got Assertion element => obtain reference to extract license id from cache
				
				String lRefId= retrieveLicenseRefFromAssertion(lIdOrRefElem);
				license = mLicMan.getLicenseByReference(lRefId);
			}  else {
				throw new LicenseManagerException("Expected element <LicenseId> or <Assertion> missing");
			}
			
			lCreateLicenseDoc = mLicFac.createLicenseDoc(license);
			return createResponse(lCreateLicenseDoc, "GetLicenseResponse");
		} catch (LicenseManagerException e) {
			sLogger.warn("", e);
			return createException(e);
		} catch (Exception e) {
			sLogger.warn("", e);
			return createException(e);
		}
	}
	 
	/**
	 * retrieve the license reference from the predefined attribute statement (license reference)
	 * in a SAML assertion
	 * @param pIdOrRefElem
	 * @return license reference
	 * @throws LicenseManagerException 
	 */
	private String retrieveLicenseRefFromAssertion(Element pIdOrRefElem) throws LicenseManagerException {
		 // Returns the first value of the first licenseID attribute found in any attribute
		 // statement, and null when no statement carries that attribute.
		 try {
			SAMLAssertion lAssertion = new SAMLAssertion(pIdOrRefElem);
			Iterator iter = lAssertion.getStatements();
			while(iter.hasNext()){
				SAMLStatement tStatement = (SAMLStatement)iter.next();
				if (tStatement instanceof SAMLAttributeStatement){
					SAMLAttributeStatement tAttStmt = (SAMLAttributeStatement)tStatement;
					Iterator attribIter = tAttStmt.getAttributes();
					while (attribIter.hasNext()){
						SAMLAttribute tAttr = (SAMLAttribute)attribIter.next();
						 if (tAttr.getName().equals(sSAMLAttributeNameLicManRef)){
							 // Only the first value of the attribute is used.
							 return (String)tAttr.getValues().next();
						 }
					}
				}
			}
		} catch (SAMLException e) {
			throw new LicenseManagerException("Could not process SAML Assertion", e);
		}
		return null;
	}
	

	/**
	 * Public method that is called by axis to process CreateLicense request
	 * 
	 * @param req
	 *            request document
	 * @return response document
	 */
	public Document CreateLicense(Document req) {
		// The license is built outside the try, so a failure here is not turned into an exception
		// document.
		License lLicense = mLicFac.createLicense(req.getDocumentElement());
		StatusResponse lStatus = new StatusResponse("failed", "No info available", lLicense.getId());
		
		try {
			lStatus = mLicMan.createLicense(lLicense);
			return createResponse(createStatus(lStatus), "CreateLicenseResponse");
		} catch (LicenseManagerException e) {
			sLogger.warn("", e);
			return createException(e);
		} catch (Exception e) {
			sLogger.warn("", e);
			return createException(e);
		}
	}

	/**
	 * Public method that is called by axis to process ReplaceLicense request
	 * 
	 * @param req
	 *            request document
	 * @return response document
	 */
	public Document ReplaceLicense(Document req) {
		License lLicense = mLicFac.createLicense(req.getDocumentElement());
		StatusResponse lStatus = new StatusResponse("failed", "No info available", lLicense.getId());
		try {
			// Only LicenseManagerException becomes an exception document here; other exceptions
			// reach Axis.
			lStatus = mLicMan.replaceLicense(lLicense);
		} catch (LicenseManagerException e) {
			sLogger.warn("", e);
			return createException(e);
		}
		return createResponse(createStatus(lStatus), "ReplaceLicenseResponse");
	}

	/**
	 * Public method that is called by axis to process DeleteLicense request
	 * 
	 * @param req
	 *            request document
	 * @return response document
	 */
	public Document DeleteLicense(Document req) {
		String lLicenseId = "";
		StatusResponse lStatus = new StatusResponse("failed", "No info available", lLicenseId);
		try {
			lLicenseId = retrieveLicenseId(req);
			// As in ReplaceLicense, only LicenseManagerException is mapped to an exception
			// document.
			lStatus = mLicMan.deleteLicense(lLicenseId);
		} catch (LicenseManagerException e) {
			sLogger.warn("", e);
			return createException(e);
		}
		return createResponse(createStatus(lStatus),
				"DeleteLicenseResponse");
	}

	/**
	 * Public method that is called by axis to process CreateLicenseReference
	 * request
	 * 
	 * @param req
	 *            the request document
	 * @return The response document
	 */
	public Document CreateLicenseReference(Document req) {
		Document lLicenseReference;
		sLogger.debug("Processing 'CreateLicenseReference'");
		try {
			XPath path = sFactory.newXPath();
			String lLicId = path.evaluate("//urn:ogc:ows4:licensemanager:LicenseId/text()",req.getDocumentElement());

			String lXMLDate = path.evaluate("//urn:ogc:ows4:licensemanager:Expiration/text()",req.getDocumentElement());
			// Malformed Expiration text makes newXMLGregorianCalendar throw
			// IllegalArgumentException, which the last catch turns into an exception document.
			XMLGregorianCalendar lXMLGreCal = DatatypeFactory.newInstance()
					.newXMLGregorianCalendar(lXMLDate);
			// toGregorianCalendar uses the time zone given in the text, or the default zone when
			// none is given, before the value becomes an instant.
			GregorianCalendar lGregCal = lXMLGreCal.toGregorianCalendar();
			Date lExpiration = lGregCal.getTime();
			PolicyReference lPolicyReference = mLicMan.createLicenseReference(
					lLicId, lExpiration);
			lLicenseReference = createLicenseReferenceResponse(lPolicyReference);
			return createResponse(lLicenseReference, "CreateLicenseReferenceResponse");
		} catch (PolicyReferenceServiceException e) {
			sLogger.warn("",e);
			return createException(e);
		} catch (LicenseManagerException e) {
			sLogger.warn("",e);
			return createException(e);
		} catch (Exception e) {
			sLogger.warn("",e);
			return createException(e);
		}
	}

	/**
	 * Searches for a LicenseId element in the given document and returns its
	 * value
	 * 
	 * @param pDoc
	 *            XML document that should contain a LicenseId element
	 * @return The license id
	 * @throws LicenseManagerException if no LicenseId element is contained
	 */
	private String retrieveLicenseId(Document pDoc) throws LicenseManagerException {
		String lLicID;
		try {
			// With XPathConstants.STRING, a missing LicenseId gives an empty string rather than an
			// exception, and the check below rejects it.
			lLicID = (String) sFirstLicenseId.evaluate(pDoc,XPathConstants.STRING);
		} catch (XPathExpressionException e) {
			sLogger.error("",e);
			throw new LicenseManagerException("Could not retrieve License Id");
		}
		if ((lLicID==null) 	|| lLicID.equals("")){
			throw new LicenseManagerException("Request must contain at least one <LicenseId> element");
		}
		return lLicID;
	}

	/**
	 * Loads the services private key and certificate from a keystore defined in
	 * the properties configuration.
	 */
	private static void loadKeystore() {
		KeyStore ks;
		FileInputStream fis;
		String keystoreType = "JKS";
		String keystoreFile = ConfigProperties.getConfig("keystore.file");
		String keystorePass = ConfigProperties.getConfig("keystore.password");
		String privateKeyAlias = ConfigProperties.getConfig("keystore.privatekey.alias");
		String privateKeyPass = ConfigProperties.getConfig("keystore.privatekey.password");
		String certificateAlias = ConfigProperties.getConfig("keystore.certificate.alias");

		sLogger.debug("Reading keystore from " + keystoreFile);
		try {
			// The keystore type is fixed to JKS, whatever the file holds.
			ks = KeyStore.getInstance(keystoreType);
			fis = new FileInputStream(keystoreFile);
			ks.load(fis, keystorePass.toCharArray());
			// getKey and getCertificate return null for an unknown alias instead of throwing, so a
			// wrong alias shows up only when something is signed.
			mPrivateKey = (PrivateKey) ks.getKey(privateKeyAlias, privateKeyPass.toCharArray());
			mCert = (X509Certificate)  ks.getCertificate(certificateAlias);
	    } catch (Exception e) {
	    	throw new RuntimeException("Could not load private key and/or certificate from keystore", e);
	    }		
	}
		
	/**
	 * Wraps the given document into its response document, i.e. wraps the child
	 * document into a response of the given name (e.g. CreateLicenseResponse)
	 * 
	 * @param pResponseChildDoc
	 *            response document, e.g. CreateLicense
	 * @param pResponseName
	 *            Name of the enclosing response element, e.g.
	 *            CreateLicenseResponse
	 * @return The response document containing the given response document
	 */
	private Document createResponse(Document pResponseChildDoc, String pResponseName) {
		Document lRespDoc = db.newDocument();
		Element lRespElem =lRespDoc.createElementNS("urn:ogc:ows4:licensemanager", pResponseName);

		//get root node of the child document
		Node lRespChildNode = pResponseChildDoc.getDocumentElement();
		
		//copy root node to response document
		Node lImportRespChildNode = lRespDoc.importNode(lRespChildNode,true);
		lRespElem.appendChild(lImportRespChildNode);
		lRespDoc.appendChild(lRespElem);
		if (sLogger.isDebugEnabled()) {
			// In debug mode every response is also written to standard output.
			toStream(lRespDoc, System.out);
		}
		return lRespDoc;
	}

	/**
	 * Creates a <Status> document containing the status code and status info
	 * of the given status response object.
	 * 
	 * @param pStatus status object
	 * @return Status document
	 */
	private Document createStatus(StatusResponse pStatus) {
		Document lStatusDoc = db.newDocument();
		Element lStatusElem = lStatusDoc.createElementNS("urn:ogc:ows4:licensemanager", "Status");
		// The status code and the license id go into attributes, and the status info becomes the
		// text content.
		lStatusElem.setAttribute("status", pStatus.getStatusCode());
		lStatusElem.setAttribute("licenseId", pStatus.getLicenseId());
		lStatusElem.setTextContent(pStatus.getStatusInfo());
		lStatusDoc.appendChild(lStatusElem);
		return lStatusDoc;
	}
	
	/**
	 * Creates a signed SAML assertion document carrying the given license
	 * reference
	 * 
	 * @param pRef datastructure containing the reference for the license
	 * @return signed assertion document or exception document
	 */
	private Document createLicenseReferenceResponse(PolicyReference pRef) {
		
		try {
			Document lRef = createLicenseReference(pRef);
			
			SAMLAssertion lAssertion = createSAMLAssertion(pRef);
			Collection lCerts = new ArrayList(1);
			lCerts.add(mCert);
			// Signing needs the finished assertion, so it comes after createSAMLAssertion. The key
			// and the single certificate are the ones loaded by loadKeystore.
			lAssertion.sign(XMLSignature.ALGO_ID_SIGNATURE_RSA, mPrivateKey, lCerts);
			return lAssertion.toDOM().getOwnerDocument();
		} catch (Exception e) {
			sLogger.warn("Could not create license reference", e);
			return createException(e);
		}
	}

	/**
	 * Creates a XML exception document containing the message of the given
	 * exception
	 * 
	 * @param e
	 *            exception
	 * @return Exception document
	 */
	private Document createException(Exception e) {
		Document lExcDoc = db.newDocument();
		Element lExcElem = lExcDoc.createElementNS("urn:ogc:ows4:licensemanager", "Exception");
		lExcElem.setTextContent(e.getMessage());
		lExcDoc.appendChild(lExcElem);
		return  lExcDoc;
	}
	
	/**
	 * Creates a new Element document object containing a LicenseReference with
	 * the given reference data
	 * 
	 * @param pRef datastructure containing the reference for the license
	 * @return LicenseReference document
	 */
	private Document createLicenseReference(PolicyReference pRef) {
		Document lLicRefDoc = db.newDocument();

		// These elements are created without a namespace, unlike the Status and response elements.
		Element lLicRefElem = lLicRefDoc.createElement("LicenseReference");
		Element lIssuerElem = lLicRefDoc.createElement("Issuer");
		lIssuerElem.setAttribute("name", ConfigProperties.getConfig("licensemanager.name"));
		lIssuerElem.setAttribute("uri", ConfigProperties.getConfig("licensemanager.uri"));
		Element lRefElem = lLicRefDoc.createElement("Reference");
		
		lRefElem.setTextContent(pRef.getReference());
		
		lLicRefElem.appendChild(lIssuerElem);
		lLicRefElem.appendChild(lRefElem);
		lLicRefDoc.appendChild(lLicRefElem);
		
		return lLicRefDoc;
	}
	
	/**
	 * Creates a new unsigned SAML assertion for the given policy reference
	 * @param pPolicyReference
	 * @return unsigned SAML assertion
	 * @throws SAMLException 
	 * @throws LicenseManagerException 
	 */
	private SAMLAssertion createSAMLAssertion(PolicyReference pPolicyReference)
			throws SAMLException, LicenseManagerException {
		Calendar cal = Calendar.getInstance();
		List lConfirmationMethods = new ArrayList();
		// Sender-vouches confirmation, with the license manager named as the subject.
		lConfirmationMethods.add(SAMLSubject.CONF_SENDER_VOUCHES);

		// OpenSAML 1.1 reads a Subject back only when it has a NameIdentifier: the issuer is named
		SAMLSubject samlSubject = new SAMLSubject(
				new SAMLNameIdentifier(ConfigProperties.getConfig("licensemanager.name"), null, null), lConfirmationMethods, null, null);
		Collection statements = new ArrayList(3);

		// Attribute Statement
		try {
			//LICENSEMANAGER URL
			Collection lAttrColUrl = new ArrayList();
			lAttrColUrl.add(ConfigProperties.getConfig("licensemanager.uri"));
			SAMLAttribute tAttUrl = new SAMLAttribute(sSAMLAttributeNameLicManUrl, sSAMLAttributeNamespace, null, 0, lAttrColUrl);

			//LICENSEMANAGER REFERENCE
			Collection lAttrColRef = new ArrayList();
			lAttrColRef.add(pPolicyReference.getReference());
			// The attribute name must match the one retrieveLicenseRefFromAssertion looks for,
			// because GetLicense by assertion reads the reference back from exactly this
			// attribute.
			SAMLAttribute tAttRef = new SAMLAttribute(sSAMLAttributeNameLicManRef, sSAMLAttributeNamespace, null, 0, lAttrColRef);

			ArrayList tAttList = new ArrayList(2);
			tAttList.add(tAttUrl);
			tAttList.add(tAttRef);

			// The statement gets its own copy of the subject. If cloning fails, the error is only
			// logged, and the assertion is built without this statement.
			SAMLAttributeStatement tAttStatement = new SAMLAttributeStatement(
					(SAMLSubject) samlSubject.clone(), tAttList);
			statements.add(tAttStatement);
		} catch (CloneNotSupportedException e) {
			sLogger.error("Error during SAMLAuthentication Statement creation.",e);
		}
		// The assertion is valid from now until the expiration of the policy reference.
		return new SAMLAssertion(ConfigProperties.getConfig("licensemanager.name"), cal.getTime(), pPolicyReference.getExpiration(), null, null, statements);
	}

	/**
	 * Prints the given node into the given stream
	 * 
	 * @param pNode
	 *            node to output
	 * @param pStream
	 *            stream to print node to
	 * @return true if successful, false if not (check error output for details)
	 */
	public static synchronized boolean toStream(Node pNode, OutputStream pStream) {
		// Synchronized because all callers share the single static Transformer.
		try {
			sTransformer.transform(new DOMSource(pNode), new StreamResult(
					pStream));
		} catch (TransformerException e) {
			sLogger.error("Could not transform node to stream", e);
			return false;
		}
		return true;
	}

}
