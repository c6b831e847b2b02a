// Stand-in for the host's API (Confluence and its platform libraries): only the members that the plug-ins and the host stand-in call.
package com.atlassian.plugin.web;

import com.atlassian.plugin.web.model.WebPanel;

import java.util.List;
import java.util.Map;

public interface WebInterfaceManager {
    List<WebPanel> getDisplayableWebPanels(String location, Map<String, Object> context);
}
