/*
 * Holds the general error messages and the keyed field errors of an error response body; both
 * start empty.
 */
package org.cyvino.plugins.techtimecore.api.response.entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The error body {"errorMessages": [...], "errors": {...}}.
 */
public class ErrorCollection
{
    private List<String> errorMessages = new ArrayList<>();
    private Map<String, String> errors = new HashMap<>();

    /**
     * Returns this, so calls can be chained while the body is built.
     */
    public ErrorCollection addErrorMessagesItem(String errorMessagesItem)
    {
        errorMessages.add(errorMessagesItem);
        return this;
    }

    public List<String> getErrorMessages()
    {
        return errorMessages;
    }

    /**
     * Returns the map itself, so callers add field errors to it directly.
     */
    public Map<String, String> getErrors()
    {
        return errors;
    }
}
