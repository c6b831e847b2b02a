package org.cyvino.plugins.techtimecore.api.footer;

import com.atlassian.plugin.web.WebInterfaceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the footer by rendering every web panel registered at the "cyvino.core.footer" location
 * with one shared context map and joining their HTML in list order.
 */
@SuppressWarnings("unused")
public class FooterContextItem {
    private static Logger log = LoggerFactory.getLogger(FooterContextItem.class);
    /**
     * Held as Object because getDisplayableWebPanels is looked up by reflection at render time. An
     * object without that method is accepted here, and each render then yields an empty footer and
     * a warning.
     */
    private final Object webInterfaceManager;

    // Constructor taking a typed WebInterfaceManager
    public FooterContextItem(WebInterfaceManager webInterfaceManager) {
        this.webInterfaceManager = webInterfaceManager;
    }

    // Constructor taking any object that provides getDisplayableWebPanels
    public FooterContextItem(Object webInterfaceManager) {
        this.webInterfaceManager = webInterfaceManager;
    }

    /**
     * Render footer without application name, plugin name and host plugin key
     *
     * @param applicationPlatform The application the user is currently viewing, e.g. JIRA Server, Confluence Cloud, JSD Server
     * @param pluginKey The CyviNo plugin key
     * @param pluginLicense The status of the plugin's license
     * @param pluginLicensePlatform The platform for which the license applies
     * @param copyrightStartYear The first year of plugin copyright
     * @param marketplaceAppId The marketplace App Id of the plugin, i.e. 1234
     * @param pluginFamily  The plugin family the plugin belongs to
     * @return Rendered footer HTML
     */
    public String render(String applicationPlatform, String pluginKey, String pluginLicense, String pluginLicensePlatform, String copyrightStartYear, String marketplaceAppId, String pluginFamily) {
        // Application name, plugin name and host plugin key are passed as null so they are left
        // out of the context map and FooterPanel fills them in from the host application.
        return renderImplementation(null, null, applicationPlatform, pluginKey, null, pluginLicense, pluginLicensePlatform, copyrightStartYear, marketplaceAppId, pluginFamily);
    }

    /**
     * Render footer with application name, plugin name and host plugin key
     * @param applicationName The Atlassian application marketing name, e.g. Jira, Confluence, Service Desk
     * @param pluginName The plugin name displayed by the footer
     * @param applicationPlatform The application the user is currently viewing, e.g. JIRA Server, Confluence Cloud, JSD Server
     * @param pluginKey The CyviNo plugin key
     * @param hostPluginKey The host plugin key, if called from a shared component
     * @param pluginLicense The status of the plugin's license
     * @param pluginLicensePlatform The platform for which the license applies
     * @param copyrightStartYear The first year of plugin copyright
     * @param marketplaceAppId The marketplace App Id of the plugin, i.e. 1234
     * @param pluginFamily  The plugin family the plugin belongs to
     * @return Rendered footer HTML
     */
    public String render(String applicationName, String pluginName, String applicationPlatform, String pluginKey, String hostPluginKey, String pluginLicense, String pluginLicensePlatform, String copyrightStartYear, String marketplaceAppId, String pluginFamily) {
        return renderImplementation(applicationName, pluginName, applicationPlatform, pluginKey, hostPluginKey, pluginLicense, pluginLicensePlatform, copyrightStartYear, marketplaceAppId, pluginFamily);
    }

    // Delegates to the String version of render with Objects.toString(marketplaceAppId)
    public String render(String applicationPlatform, String pluginKey, String pluginLicense, String pluginLicensePlatform, String copyrightStartYear, int marketplaceAppId, String pluginFamily) {
        // The int becomes its decimal text, e.g. 1234 becomes "1234", because FooterParameter
        // requires marketplaceAppId to be a String.
        return render(applicationPlatform, pluginKey, pluginLicense, pluginLicensePlatform, copyrightStartYear, Objects.toString(marketplaceAppId), pluginFamily);
    }

    // Takes an int for the marketplace App Id and converts it with Objects.toString
    // before delegating to the signature that takes strings
    public String render(String applicationName, String pluginName, String applicationPlatform, String pluginKey, String hostPluginKey, String pluginLicense, String pluginLicensePlatform, String copyrightStartYear, int marketplaceAppId, String pluginFamily) {
        return render(applicationName, pluginName, applicationPlatform, pluginKey, hostPluginKey, pluginLicense, pluginLicensePlatform, copyrightStartYear, Objects.toString(marketplaceAppId), pluginFamily);
    }


    /**
     * Real implementation of render methods
     */
    private String renderImplementation(String applicationName, String pluginName, String applicationPlatform, String pluginKey, String hostPluginKey, String pluginLicense, String pluginLicensePlatform, String copyrightStartYear, String marketplaceAppId, String pluginFamily) {
        Map<String, Object> contextMap = new HashMap<>();

        // Optional keys are added only when non-null. FooterPanel tests these with containsKey, so
        // a key mapped to null would block its fallback, and a null host plugin key would replace
        // the plugin key in the lookup.
        if (applicationName != null) { contextMap.put("applicationName", applicationName); }
        if (pluginName != null) { contextMap.put("pluginName", pluginName); }
        if (hostPluginKey != null) { contextMap.put("hostPluginKey", hostPluginKey); }

        // Required keys are put even when null. FooterParameter marks them required, and its type
        // check fails on null.
        contextMap.put("applicationPlatform", applicationPlatform);
        contextMap.put("pluginKey", pluginKey);

        contextMap.put("pluginLicense", pluginLicense);
        contextMap.put("pluginLicensePlatform", pluginLicensePlatform);
        contextMap.put("copyrightStartYear", copyrightStartYear);

        contextMap.put("marketplaceAppId", marketplaceAppId);
        contextMap.put("pluginFamily", pluginFamily);

        StringBuilder footerHtml = new StringBuilder();

        // Panels are looked up and rendered via reflection so any web interface manager object works
        try {
            Method getDisplayableWebPanels = webInterfaceManager.getClass().getMethod("getDisplayableWebPanels", String.class, Map.class);
            // The lookup gets an empty map. The footer values in contextMap are only passed to
            // each panel's getHtml.
            @SuppressWarnings("unchecked") List<Object> footerPanels = (List<Object>) getDisplayableWebPanels.invoke(webInterfaceManager, "cyvino.core.footer", Collections.<String, Object>emptyMap());

            for (Object panel: footerPanels) {
                // Looked up per panel because panel objects in the list may be of different
                // classes.
                Method getHtml = panel.getClass().getMethod("getHtml", Map.class);
                // Lets a public getHtml declared on a non-public class be invoked, which
                // reflection would otherwise refuse.
                getHtml.setAccessible(true);

                String html = (String) getHtml.invoke(panel, contextMap);
                footerHtml.append(html);
            }

        } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException reflectionException) {
            // The exception itself is not logged. HTML already appended by earlier panels is kept
            // and still returned.
            log.warn("Unable to display CyviNo footer");
        }

        // An empty string when no panels are displayable or the first reflective call fails.
        return footerHtml.toString();
    }

}
