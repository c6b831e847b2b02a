// Stand-in for the host's API (Confluence and its platform libraries): only the members that the plug-ins and the host stand-in call.
package com.atlassian.sal.api;

public enum UrlMode {
    /** The base URL's path only, e.g. "/confluence". */
    RELATIVE,
    /** The configured base URL. */
    CANONICAL
}
