/*
 * Struts fills the four string properties from request parameters of the same names, as
 * FacadeWebTest posts them to login.do, and they stay null when a parameter is missing.
 * NewFacadeExtendedForm inherits them and adds the chosen authentication method.
 */
package org.n52.security.extensions.client.securitysystem.web.form;

import org.apache.struts.action.ActionForm;

/**
 * The login to a WSS: its URL, the user's name and password, and the name of the facade.
 */
public class LoginForm extends ActionForm {

    private String wssURL;

    private String username;

    private String password;

    private String facadeServerName;

    public String getWssURL() {
        return wssURL;
    }

    public void setWssURL(String wssURL) {
        this.wssURL = wssURL;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFacadeServerName() {
        return facadeServerName;
    }

    public void setFacadeServerName(String facadeServerName) {
        this.facadeServerName = facadeServerName;
    }
}
