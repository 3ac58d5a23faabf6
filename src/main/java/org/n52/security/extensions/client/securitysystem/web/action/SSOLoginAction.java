/*
 * Creates a transient facade from a SAML ticket and answers with a small XML-style message written
 * straight to the response instead of a Struts forward. The form's ticket becomes a SAML
 * credential, and the shared facade configuration manager creates the facade with the fixed
 * preferred authentication URN. On success the session gets the same two attributes the password
 * login sets, with a fixed text in place of a user name. The success body carries the full facade
 * URL, while a ServiceException yields a body with its error code.
 */
package org.n52.security.extensions.client.securitysystem.web.action;

import java.io.File;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.n52.security.common.authentication.Credential;
import org.n52.security.common.authentication.SAMLCredential;
import org.n52.security.common.protocol.artifact.ServiceException;
import org.n52.security.extensions.client.securitysystem.processware.connection.FacadeConfiguration;
import org.n52.security.extensions.client.securitysystem.web.FacadeConfigurationManager;
import org.n52.security.extensions.client.securitysystem.web.SecurityGatewayServlet;
import org.n52.security.extensions.client.securitysystem.web.form.SSOLoginForm;

/**
 * Action class SSOLoginAction implements Action class for Struts web framework
 * to create Facade with SAML ticket.
 *
 */
public class SSOLoginAction extends Action {
    /** logger for this class */
    private static Logger sLogger = Logger.getLogger(SSOLoginAction.class);

    /*
     * (non-Javadoc)
     *
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping,
     *      org.apache.struts.action.ActionForm,
     *      javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public ActionForward execute(ActionMapping aMapping, ActionForm aForm,
                                 HttpServletRequest aRequest,
                                 HttpServletResponse aResponse) throws
        Exception {
        SSOLoginForm loginForm = (SSOLoginForm) aForm;

        FacadeConfigurationManager facadeManager =
            FacadeConfigurationManager.getInstance(new File(SecurityGatewayServlet.FACADE_CONFIG_FILE));

        String wssURL = loginForm.getWssURL();
        String lSamlTicketBaseEnc = loginForm.getTicket();
        String lGateName = loginForm.getFacadeServerName();
        Credential lCred = new SAMLCredential(lSamlTicketBaseEnc);
        String lPreferredAuthMethodUrn =
            "urn:opengeospatial:authNMethod:OWS:1.0:wauthns";

        FacadeConfiguration facade = null;
        String lFacadePrefix = "";

        // The writer is taken before the try so both branches write to the same response.
        Writer lRespWriter = aResponse.getWriter();
        try {
            facade = facadeManager.createTransient(lPreferredAuthMethodUrn,
                wssURL, lCred, lGateName);
            lFacadePrefix = aRequest.getRequestURL().substring(0, aRequest.
                getRequestURL().lastIndexOf("/"));
            lFacadePrefix = lFacadePrefix + facadeManager.
                getFacadeServletPath() + "/";
            sLogger.info("Successfully created facade " + facade);

            aRequest.getSession(true).setAttribute("username",
                "identified by SAML ticket");

            aRequest.getSession(true).setAttribute("facadeServerName",
                facade.getFacadeServerName());

            lRespWriter.write(
                "<SSOLoginResponse status=\"ok\">" + lFacadePrefix +
                facade.getFacadeServerName() + "</SSOLoginResponse>");
            lRespWriter.flush();
            lRespWriter.close();
            aResponse.flushBuffer();

            // Returning null tells Struts the response is already complete, so no forward is
            // rendered.
            return null;
        } catch (ServiceException e) {
            // Exceptions other than ServiceException are not caught and leave the response without
            // a body from this action.
            sLogger.info("Facade creation failed for WSS " + wssURL +
                         ", gatename " + lGateName, e);
            lRespWriter.write(
                "<SSOLoginResponse status=\"failed\">" + e.getErrorCode() +
                "</SSOLoginResponse>");
            lRespWriter.flush();
            lRespWriter.close();
            aResponse.flushBuffer();

            return null;
        }
    }
}
