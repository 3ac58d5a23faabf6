/*
 * Struts form bean holding the one facadeID parameter posted to remove.do, which names the facade
 * to drop.
 */
package org.n52.security.extensions.client.securitysystem.web.form;

import org.apache.struts.action.ActionForm;

/**
 * The facade to remove.
 */
public class RemoveForm extends ActionForm {

    private String facadeID;

    public String getFacadeID() {
        return facadeID;
    }

    public void setFacadeID(String facadeID) {
        this.facadeID = facadeID;
    }
}
