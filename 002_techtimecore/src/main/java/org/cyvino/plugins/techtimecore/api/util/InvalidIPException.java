/*
 * Checked exception RemoteIPHelper throws when an address string cannot be parsed.
 */
package org.cyvino.plugins.techtimecore.api.util;

public class InvalidIPException extends Exception {

    public InvalidIPException(final String message) {
        super(message);
    }
}
