// Stand-in for the host's API (Confluence and its platform libraries): only the members that the plug-ins and the host stand-in call.
package com.atlassian.confluence.plugin.services;

import java.util.Map;

public interface VelocityHelperService {
    String getRenderedTemplate(String templateName, Map<String, Object> context);
}
