/*
 * Struts form bean for ssoLogin.do, filled from the parameters wssURL, ticket and
 * facadeServerName. Unset parameters leave their fields null.
 */
package org.n52.security.extensions.client.securitysystem.web.form;

import org.apache.struts.action.ActionForm;

/**
 * The login to a WSS with a SAML ticket.
 */
public class SSOLoginForm extends ActionForm {

    private String wssURL;

    /**
     * The tests send this as Base64 text and expect a "failed" answer when it is not valid Base64.
     */
    private String ticket;

    private String facadeServerName;

    public String getWssURL() {
        return wssURL;
    }

    public void setWssURL(String wssURL) {
        this.wssURL = wssURL;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getFacadeServerName() {
        return facadeServerName;
    }

    public void setFacadeServerName(String facadeServerName) {
        this.facadeServerName = facadeServerName;
    }
}
