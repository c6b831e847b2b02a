// Stand-in for the host's API (Confluence and its platform libraries): only the members that the plug-ins and the host stand-in call.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** The Marketplace licence of the calling plug-in. */
public interface PluginLicenseManager {
    Option<PluginLicense> getLicense();
}
