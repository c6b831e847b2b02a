package org.cyvino.plugins.techtimecore.api.forge;

/**
 * This exception is thrown when the storage encounters a behavior it
 * cannot handle.
 */
public class ForgeStorageException extends Exception {

    /**
     * Thrown with a message only, when there is no underlying exception.
     */
    public ForgeStorageException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure attached as the cause.
     */
    public ForgeStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
