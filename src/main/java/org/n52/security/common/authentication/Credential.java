package org.n52.security.common.authentication;

/**
 * A credential that authenticates a user at a Web Security Service.
 */
public interface Credential {
}
