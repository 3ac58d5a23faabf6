package org.n52.security.client.enforcement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.n52.security.common.protocol.artifact.PolicyEnforcementServiceCapabilities;
import org.n52.security.common.protocol.artifact.ServiceException;
import org.n52.security.extensions.client.securitysystem.processware.gui.Constants;
import org.w3c.dom.Element;

/**
 * Speaks the key-value-pair binding of a Web Security Service 1.1.
 */
public class WSS1_1Adapter {

    /** URL of the WSS */
    private String mWssURL;

    /**
     * @param wssURL URL of the WSS
     * @param pUnused has no role here, callers pass null
     */
    public WSS1_1Adapter(String wssURL, Object pUnused) {
        // The URL is kept as given. open appends '?' or '&' to it for each request.
        mWssURL = wssURL;
    }

    /**
     * Sends GetCapabilities to the WSS.
     *
     * @return the capabilities document
     * @throws ServiceException when the WSS refuses the request or can't be reached
     */
    public PolicyEnforcementServiceCapabilities getCapabilities(String version, String service) throws ServiceException {
        return new PolicyEnforcementServiceCapabilities(sendRequest(mWssURL,
                query(service, version, Constants.WSSVAL_GETCAPS)));
    }

    /**
     * @return the query string that names service, version and request of a WSS request
     */
    public static String query(String service, String version, String request) {
        // The three values go in unencoded. Callers URL-encode any parameters they append after
        // this, as SecuritySystemClient and HttpConnectionHandler.doService do.
        return Constants.WSSVAR_SERVICE + "=" + service + "&" + Constants.WSSVAR_VERSION + "=" + version + "&"
                + Constants.WSSVAR_REQUEST + "=" + request;
    }

    /**
     * Opens a GET request with the given query string on the WSS URL.
     */
    public static HttpURLConnection open(String wssURL, String query) throws IOException {
        return (HttpURLConnection) new URL(wssURL + (wssURL.indexOf('?') < 0 ? "?" : "&") + query).openConnection();
    }

    /**
     * Returns the body of an answer, whatever its status.
     */
    public static byte[] readBody(HttpURLConnection con) throws IOException {
        // getResponseCode sends the request. For status 400 and above, getInputStream throws, so
        // the error stream is read instead.
        InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        try {
            // A missing stream, such as an error with no body, yields an empty array rather than
            // null.
            return in == null ? new byte[0] : in.readAllBytes();
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Sends a request to the WSS and returns the body of its answer.
     *
     * @throws ServiceException with the WSS's exception code when it refuses the request, with
     *             NoApplicableCode when it can't be reached or answers no exception report
     */
    public static String sendRequest(String wssURL, String query) throws ServiceException {
        try {
            HttpURLConnection con = open(wssURL, query);
            byte[] body = readBody(con);
            // The response code is cached by the connection, so this does not send the request
            // again.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return new String(body, StandardCharsets.UTF_8);
            }
            Element exception = null;
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(true);
                // Only the first Exception element counts, in any namespace.
                exception = (Element) dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body))
                        .getElementsByTagNameNS("*", "Exception").item(0);
            } catch (Exception e) {
                // no exception report, handled below
            }
            // This happens when the body is not XML or has no Exception element.
            if (exception == null) {
                throw new ServiceException("WSS answered with status " + con.getResponseCode(), "NoApplicableCode");
            }
            // A report without an exceptionCode attribute gives an empty code, not null.
            throw new ServiceException(exception.getTextContent(), exception.getAttribute("exceptionCode"));
        } catch (IOException e) {
            // A malformed URL also lands here, since MalformedURLException is an IOException.
            throw new ServiceException("Could not reach WSS " + wssURL + ": " + e, "NoApplicableCode");
        }
    }
}
