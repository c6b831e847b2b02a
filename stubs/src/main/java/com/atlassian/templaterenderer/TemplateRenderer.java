// Stand-in for the host's API (Confluence and its platform libraries): only the members that the plug-ins and the host stand-in call.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {
    /** Renders the classpath template templateName into writer. */
    void render(String templateName, Map<String, Object> context, Writer writer) throws RenderingException, IOException;

    /** Renders the template text fragment. */
    String renderFragment(String fragment, Map<String, Object> context) throws RenderingException;
}
