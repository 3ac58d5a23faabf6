package org.n52.security.extensions.client.securitysystem.web.form;

/**
 * A login with the authentication method chosen for the new facade.
 */
public class NewFacadeExtendedForm extends LoginForm {

    /**
     * Filled from the parameter chosenAuthNMethod, which carries an authNMethod URN.
     */
    private String chosenAuthNMethod;

    public String getChosenAuthNMethod() {
        return chosenAuthNMethod;
    }

    public void setChosenAuthNMethod(String chosenAuthNMethod) {
        this.chosenAuthNMethod = chosenAuthNMethod;
    }
}
