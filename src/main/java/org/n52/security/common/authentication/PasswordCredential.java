/*
 * Holds a username and password pair. SecuritySystemClient.encodeCredentials joins the pair with a
 * separator, and FacadeConfigurationManager writes it to and reads it from the facade file.
 */
package org.n52.security.common.authentication;

/**
 * A credential made of username and password.
 */
public class PasswordCredential implements Credential {

    private String mUsername;

    private String mPassword;

    public PasswordCredential(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }
}
