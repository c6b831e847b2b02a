// Stand-in for the host's API (Confluence and its platform libraries): only the members that the plug-ins and the host stand-in call.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import org.joda.time.DateTime;

public interface PluginLicense {
    /** Defined when the licence is not usable (expired, wrong version, ...). */
    Option<String> getError();

    Option<DateTime> getExpiryDate();

    Option<DateTime> getMaintenanceExpiryDate();
}
