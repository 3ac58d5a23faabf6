package org.n52.security.extensions.client.securitysystem.web.action;

import java.io.StringReader;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.n52.security.client.enforcement.WSS1_1Adapter;
import org.n52.security.client.enforcement.capabilities.SecurityServiceCapabilities;
import org.n52.security.common.protocol.artifact.PolicyEnforcementServiceCapabilities;
import org.n52.security.extensions.client.securitysystem.web.form.LoginForm;
import org.xml.sax.InputSource;

/**
 * Action class NewFacadeAction implements Action class for Struts web framework
 * to retrieve the authentication methods supported by the WSS for a new Facade
 * and proceed with the authentication process.
 *
 */
public class NewFacadeAction extends Action {
    /** logger for this class */
    private static Logger sLogger = Logger.getLogger(NewFacadeAction.class);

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
        sLogger.info("execute");

        // The cast assumes the mapping binds this action to a LoginForm.
        LoginForm facadeConfig = (LoginForm) aForm;
        // The method list is built before the form is stored, so if fetching capabilities throws,
        // neither session attribute is set.
        aRequest.getSession().setAttribute("authNMethodList",
                                           generateAuthNMethodList(facadeConfig.
            getWssURL()));
        // The form object itself goes into the session, not a copy of its values.
        aRequest.getSession().setAttribute("newFacade",
                                           facadeConfig);
        return aMapping.findForward("newFacadeExtended");
    }

    /**
     * Retrieves the WSS 1.1 capabilities, then parses the supported
     * authentication methods from them.
     *
     *
     * @param aWSSURL WSS URL
     *
     * @return List of allow authentication methods from WSS 1.1 URL
     *
     * @throws Exception any exception.
     */
    protected List generateAuthNMethodList(String aWSSURL) throws Exception {
        // A new adapter is built on every call, so each call contacts the WSS again; nothing is
        // cached here.
        WSS1_1Adapter wssAdapter = new WSS1_1Adapter(aWSSURL, null);
        // Asks for version "1.1" of service "WSS", then parses the raw capabilities XML again to
        // read the supported authentication methods.
        PolicyEnforcementServiceCapabilities capabilities = wssAdapter.
            getCapabilities("1.1", "WSS");
        SecurityServiceCapabilities ssc = new SecurityServiceCapabilities(new
            InputSource(new StringReader(capabilities.
                                         getCapabilitiesXML())));
        return ssc.getSupportedAuthNMethods();
    }
}
