// Stand-in for the host's API (Confluence and its platform libraries): only the members that the plug-ins and the host stand-in call.
package com.atlassian.plugin.web.model;

import java.util.Map;

public interface WebPanel {
    String getHtml(Map<String, Object> context);
}
