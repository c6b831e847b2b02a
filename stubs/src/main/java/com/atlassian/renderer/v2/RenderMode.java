// Stand-in for the host's API (Confluence and its platform libraries): only the members that the plug-ins and the host stand-in call.
package com.atlassian.renderer.v2;

public enum RenderMode {
    NO_RENDER
}
