// Stand-in for the host's API (Confluence and its platform libraries): only the members that the plug-ins and the host stand-in call.
package com.atlassian.confluence.pages;

/** A short, reversible identifier of a page id: the id in base 36. */
public class TinyUrl {
    private final long id;

    public TinyUrl(long id) {
        this.id = id;
    }

    public String getIdentifier() {
        return Long.toString(id, Character.MAX_RADIX);
    }
}
