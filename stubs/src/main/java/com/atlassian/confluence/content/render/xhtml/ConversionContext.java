// Stand-in for the host's API (Confluence and its platform libraries): only the members that the plug-ins and the host stand-in call.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;

public interface ConversionContext {
    /** One of the ConversionContextOutputType values. */
    String getOutputType();

    ContentEntityObject getEntity();
}
