// Stand-in for the host's API (Confluence and its platform libraries): only the members that the plug-ins and the host stand-in call.
package com.atlassian.renderer;

import com.atlassian.confluence.core.ContentEntityObject;

/** The context of the wiki-markup macro API: the output type and the page rendered. */
public class RenderContext {
    private final String outputType;
    private final ContentEntityObject entity;

    public RenderContext(String outputType, ContentEntityObject entity) {
        this.outputType = outputType;
        this.entity = entity;
    }

    public String getOutputType() {
        return outputType;
    }

    public ContentEntityObject getEntity() {
        return entity;
    }
}
