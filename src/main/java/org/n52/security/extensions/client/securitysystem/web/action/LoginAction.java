/*
 * Handles the login form of the facade GUI by wrapping the submitted user name and password into a
 * password credential and asking the shared facade configuration manager to create a transient
 * facade for the WSS URL and gate name. On success the user name and the created facade's server
 * name go into the HTTP session and the "success" forward is returned. A service error from
 * creation instead queues an error message and returns "failure".
 */
package org.n52.security.extensions.client.securitysystem.web.action;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.n52.security.common.authentication.Credential;
import org.n52.security.common.authentication.PasswordCredential;
import org.n52.security.common.protocol.artifact.ServiceException;
import org.n52.security.extensions.client.securitysystem.processware.connection.FacadeConfiguration;
import org.n52.security.extensions.client.securitysystem.web.FacadeConfigurationManager;
import org.n52.security.extensions.client.securitysystem.web.SecurityGatewayServlet;
import org.n52.security.extensions.client.securitysystem.web.form.LoginForm;

/**
 * Action class LoginAction implements Action class for Struts web framework to
 * login to GUI of FacadeLoader.
 *
 */
public class LoginAction extends Action {
    /** logger for this class */
    private static Logger sLogger = Logger.getLogger(LoginAction.class);

    /**
     * processes Login in FacadeLoader web GUI.
     *
     *
     * @param aMapping Mapping for forwards.
     * @param aForm ActionForm with user parameters.
     * @param aRequest servlet request
     * @param aResponse servlet response
     *
     * @return ActionForward of success or failure
     *
     * @throws Exception any exception
     */
    public ActionForward execute(ActionMapping aMapping, ActionForm aForm,
                                 HttpServletRequest aRequest,
                                 HttpServletResponse aResponse) throws
        Exception {
        LoginForm loginForm = (LoginForm) aForm;

        // The manager is obtained for the fixed configuration file named by the servlet constant,
        // the same lookup the other facade actions in this package use.
        FacadeConfigurationManager facadeManager =
            FacadeConfigurationManager.getInstance(new File(SecurityGatewayServlet.FACADE_CONFIG_FILE));

        String wssURL = loginForm.getWssURL();
        String username = loginForm.getUsername();
        String password = loginForm.getPassword();
        String lGateName = loginForm.getFacadeServerName();
        Credential lCred = new PasswordCredential(username, password);
        // The preferred authentication method is a fixed URN here, and the form offers no choice
        // of method.
        String lPreferredAuthMethodUrn =
            "urn:opengeospatial:authNMethod:OWS:1.0:wauthns";

        FacadeConfiguration facade = null;
        try {
            // Only ServiceException is turned into a failure page; any other exception from
            // creation propagates out of execute.
            facade = facadeManager.createTransient(lPreferredAuthMethodUrn,
                wssURL, lCred, lGateName);
            sLogger.info("Successfully created facade " + facade);
        } catch (ServiceException e) {
            ActionMessages lErrors = new ActionMessages();
            // The message key gets the user name as its argument, is stored under the
            // "login.failed" property, and is saved to the request with saveErrors before
            // forwarding.
            lErrors.add("login.failed", new ActionMessage("failure.text.loginFailed", username));
            saveErrors(aRequest,  lErrors);
            sLogger.info("Facade creation failed for " + username + " at " + wssURL + " and gatename " + lGateName);
            return aMapping.findForward("failure");
        }

        aRequest.getSession(true).setAttribute(
                "username", username);

        // The server name is read from the created facade rather than from the form's gate name,
        // and getSession(true) creates a session if the user has none yet.
        aRequest.getSession(true).setAttribute(
            "facadeServerName", facade.getFacadeServerName());


        return aMapping.findForward("success");
    }
}
