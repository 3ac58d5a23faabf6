/*
 * Receives each GET under the facade path, looks up the named facade in the configuration file,
 * and relays the request to that facade's WSS through HttpConnectionHandler.doService. The WSS's
 * status, content type and body are copied back to the client unchanged. The file path is read
 * once in init and kept in a static field, so every request, and any other code reading
 * FACADE_CONFIG_FILE, sees the same file.
 */
package org.n52.security.extensions.client.securitysystem.web;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.n52.security.client.enforcement.WSS1_1Adapter;
import org.n52.security.extensions.client.securitysystem.processware.connection.FacadeConfiguration;
import org.n52.security.extensions.client.securitysystem.processware.connection.HttpConnectionHandler;

/**
 * Serves the facades: a GET on /facade/name?query is passed on to that facade's WSS as DoService,
 * and the WSS's answer comes back.
 */
public class SecurityGatewayServlet extends HttpServlet {

    /** the facade file, from the init-param of web.xml */
    public static String FACADE_CONFIG_FILE;

    public void init() {
        // This runs once when the container initialises the servlet, before any doGet; if web.xml
        // lacks the parameter, the field stays null.
        FACADE_CONFIG_FILE = getInitParameter("facadeConfigFile");
    }

    protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException {
        // The path info keeps its leading slash, so "/facade/gate1" gives "/gate1" and the name
        // "gate1"; without path info the name is "", which no stored facade is expected to match,
        // so the request ends in a 404.
        String lName = aRequest.getPathInfo() == null ? "" : aRequest.getPathInfo().substring(1);
        FacadeConfiguration lFacade = FacadeConfigurationManager.getInstance(new File(FACADE_CONFIG_FILE)).getFacade(lName);
        if (lFacade == null) {
            aResponse.sendError(HttpServletResponse.SC_NOT_FOUND, "No facade " + lName);
            return;
        }
        // The query string goes on unchanged, and the full request URL goes along with it; for
        // "/facade/gate1?REQUEST=GetMap" the query is "REQUEST=GetMap".
        HttpURLConnection lCon = HttpConnectionHandler.doService(lFacade, aRequest.getQueryString(),
                aRequest.getRequestURL().toString());
        aResponse.setStatus(lCon.getResponseCode());
        aResponse.setContentType(lCon.getContentType());
        // The whole WSS body is read and written in one call after the status and content type are
        // set, because both must be set before the output stream is written.
        aResponse.getOutputStream().write(WSS1_1Adapter.readBody(lCon));
    }
}
