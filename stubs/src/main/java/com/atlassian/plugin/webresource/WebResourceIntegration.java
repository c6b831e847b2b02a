// Stand-in for the host's API (Confluence and its platform libraries): only the members that the plug-ins and the host stand-in call.
package com.atlassian.plugin.webresource;

import com.atlassian.plugin.webresource.cdn.CDNStrategy;

public interface WebResourceIntegration {
    /** Null when the host has no CDN. */
    CDNStrategy getCDNStrategy();
}
