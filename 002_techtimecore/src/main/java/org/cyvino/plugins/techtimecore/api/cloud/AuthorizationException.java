package org.cyvino.plugins.techtimecore.api.cloud;

/**
 * A call to the host product or to an OAuth provider was refused or could not be authorised.
 */
public class AuthorizationException extends Exception {

    public AuthorizationException(String message) {
        super(message);
    }
}
