/*
 * Completes creation of a persistent facade by matching the chosen authentication method name from
 * the form against the methods the WSS currently advertises. It then assembles a facade
 * configuration from the form values and asks the WSS to authenticate with that method and the
 * password credential. Only when authentication yields a session ID is the configuration stored
 * through the facade configuration manager and the "admin" forward returned. Otherwise nothing is
 * stored and "failure" is returned. The capabilities lookup is inherited from the parent action.
 */
package org.n52.security.extensions.client.securitysystem.web.action;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.n52.security.client.enforcement.capabilities.SupportedAuthenticationMethod;
import org.n52.security.client.securitysystem.SecuritySystemClient;
import org.n52.security.common.authentication.PasswordCredential;
import org.n52.security.extensions.client.securitysystem.processware.connection.FacadeConfiguration;
import org.n52.security.extensions.client.securitysystem.web.FacadeConfigurationManager;
import org.n52.security.extensions.client.securitysystem.web.SecurityGatewayServlet;
import org.n52.security.extensions.client.securitysystem.web.form.NewFacadeExtendedForm;

/**
 * The Class NewFacadeExtendedAction.
 */
public class NewFacadeExtendedAction
    extends NewFacadeAction {
    /** logger for this class */
    private static Logger sLogger =
        Logger.getLogger(NewFacadeExtendedAction.class);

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
        NewFacadeExtendedForm newFacadeExtendedForm = (NewFacadeExtendedForm)
            aForm;
        String chosenAuthMethodString = newFacadeExtendedForm.
            getChosenAuthNMethod();
        // The method list is fetched again from the WSS on every submit instead of being taken
        // from the session, so this step makes a remote request, and any exception from it aborts
        // the whole action.
        List authNMethodList = generateAuthNMethodList(
            newFacadeExtendedForm.getWssURL());
        // chosenAuthMethod is null when no advertised method has the submitted textual name, and
        // that null is passed on unchanged to the configuration and the authenticate call.
        SupportedAuthenticationMethod chosenAuthMethod =
            findChosenAuthNMethod(authNMethodList,
                                  chosenAuthMethodString);

        // Retrieve values from the Form
        String lFacadeName = newFacadeExtendedForm.getFacadeServerName();
        String lWSSUrl = newFacadeExtendedForm.getWssURL();
        String lUsername = newFacadeExtendedForm.getUsername();
        String lPassword = newFacadeExtendedForm.getPassword();

        // Assemble a Facade Configuration bean from retrieved form values
        FacadeConfiguration facade = new FacadeConfiguration(lFacadeName,
            lWSSUrl,
            new PasswordCredential(lUsername, lPassword), chosenAuthMethod, -1L);

        SecuritySystemClient secSysClient =
            new SecuritySystemClient(new URL(facade.getWssURL()));

        // The returned session ID is only checked for null and is not kept; just the configuration
        // is persisted.
        String sessionID = secSysClient.authenticate(chosenAuthMethod,
            facade.getPasswordCredential(),
            false);
        if (sessionID != null) {
            FacadeConfigurationManager.getInstance(new File(SecurityGatewayServlet.FACADE_CONFIG_FILE)).
                store(facade);
            return aMapping.findForward("admin");
        } else {
            return aMapping.findForward("failure");
        }
    }

    /**
     * Find chosen auth n method.
     *
     * @param authNMethodList the auth n method list
     * @param chosenAuthMethodString the chosen auth method string
     *
     * @return the supported authentication method
     */
    private SupportedAuthenticationMethod findChosenAuthNMethod(List
        authNMethodList,
        String chosenAuthMethodString) {
        // This is a linear scan with exact, case-sensitive string comparison. If several methods
        // share one textual representation, the first in list order wins, and an empty list yields
        // null.
        Iterator iter = authNMethodList.iterator();
        while (iter.hasNext()) {
            SupportedAuthenticationMethod sam = (
                SupportedAuthenticationMethod) iter.next();
            if (sam.getTextualRepresentation().equals(
                chosenAuthMethodString)) {
                return sam;
            }
        }
        return null;
    }
}
