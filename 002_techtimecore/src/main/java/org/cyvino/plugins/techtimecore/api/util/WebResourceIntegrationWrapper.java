package org.cyvino.plugins.techtimecore.api.util;

import com.atlassian.plugin.webresource.WebResourceIntegration;
import com.atlassian.plugin.webresource.cdn.CDNStrategy;
import com.atlassian.sal.api.component.ComponentLocator;

public class WebResourceIntegrationWrapper {
    /**
     * Resolved lazily and cached statically. Access is unsynchronized, so concurrent first calls
     * may each look it up.
     */
    private static WebResourceIntegration webResourceIntegration;

    /**
     * Whether this jira installation can support transforming resource URLs to CDN URLs.
     */
    public static boolean supportsCDN() {
        if(webResourceIntegration == null) {
            webResourceIntegration = ComponentLocator.getComponent(WebResourceIntegration.class);
        }

        CDNStrategy cdnStrategy = webResourceIntegration.getCDNStrategy();
        // The first result is the one null-checked; the strategy is fetched a second time for
        // supportsCdn.
        return cdnStrategy != null && webResourceIntegration.getCDNStrategy().supportsCdn();
    }

    /**
     * Resolve the given URL to a (CDN) path using the webResourceIntegration class.
     * This is a best effort, so you should check to ensure it's supported first by
     * calling WebResourceIntegrationWrapper.supportsCDN()
     */
    public static String transformUrl(String relative) {
        if(webResourceIntegration == null) {
            webResourceIntegration = ComponentLocator.getComponent(WebResourceIntegration.class);
        }

        // No null check here: a missing strategy throws NullPointerException.
        return webResourceIntegration.getCDNStrategy().transformRelativeUrl(relative);
    }
}
