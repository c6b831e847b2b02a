/*
 * Checked exception that ResponseProcessor raises for missing responses, unhandled status codes,
 * and unreadable or undeserializable bodies.
 */
package org.cyvino.plugins.techtimecore.api.response;

public class RequestFailedException extends Exception
{
    public RequestFailedException(String reason)
    {
        super(reason);
    }

    public RequestFailedException(Throwable t)
    {
        super(t);
    }

    public RequestFailedException(String reason, Throwable t)
    {
        super(reason, t);
    }
}
