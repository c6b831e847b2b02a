// Stand-in for the host's API (Confluence and its platform libraries): only the members that the plug-ins and the host stand-in call.
package com.atlassian.plugin.webresource.cdn;

public interface CDNStrategy {
    boolean supportsCdn();

    String transformRelativeUrl(String relativeUrl);
}
