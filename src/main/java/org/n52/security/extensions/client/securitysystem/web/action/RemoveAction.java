/*
 * Deletes a stored facade configuration by handing the facade ID from the remove form to the
 * facade configuration manager, then forwards to the "admin" page.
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
import org.n52.security.extensions.client.securitysystem.web.FacadeConfigurationManager;
import org.n52.security.extensions.client.securitysystem.web.SecurityGatewayServlet;
import org.n52.security.extensions.client.securitysystem.web.form.RemoveForm;

/**
 * The Class RemoveAction implements the removal of a Facade configuration.
 */
public class RemoveAction
    extends Action {
    /** logger for this class */
    private static Logger sLogger = Logger.getLogger(RemoveAction.class);

    /** The facade manager. */
    FacadeConfigurationManager facadeManager = FacadeConfigurationManager.
        getInstance(new File(SecurityGatewayServlet.FACADE_CONFIG_FILE));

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
        RemoveForm removeForm = (RemoveForm) aForm;
        String facadeName = removeForm.getFacadeID();
        // The ID is passed unchanged; any exception from the manager propagates out of execute
        // instead of reaching the admin forward.
        facadeManager.remove(facadeName);
        return aMapping.findForward("admin");
    }
}
