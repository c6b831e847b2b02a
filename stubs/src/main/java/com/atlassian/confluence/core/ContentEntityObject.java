// Stand-in for the host's API (Confluence and its platform libraries): only the members that the plug-ins and the host stand-in call.
package com.atlassian.confluence.core;

/** The page a macro is rendered on. */
public class ContentEntityObject {
    private final long id;

    public ContentEntityObject(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
