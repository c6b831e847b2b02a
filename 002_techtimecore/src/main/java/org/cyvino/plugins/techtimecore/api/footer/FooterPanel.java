package org.cyvino.plugins.techtimecore.api.footer;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.sal.api.ApplicationProperties;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.cyvino.plugins.techtimecore.api.cloud.CloudAppKeyUtil;

/**
 * Context provider used to add required parameters to a generic footer
 */
public class FooterPanel implements ContextProvider {
    private static final Logger log = LoggerFactory.getLogger(FooterPanel.class);

    private final ApplicationProperties applicationProperties;
    private final PluginAccessor pluginAccessor;

    public FooterPanel(ApplicationProperties applicationProperties, PluginAccessor pluginAccessor) {
        this.applicationProperties = applicationProperties;
        this.pluginAccessor = pluginAccessor;
    }

    /**
     * No init parameters are read.
     */
    @Override
    public void init(Map<String, String> map) throws PluginParseException {}

    // Sets optional values using data from the host application
    @Override
    public Map<String, Object> getContextMap(Map<String, Object> map) {
        // Check for required values and types
        if (map == null)
            throw new IllegalArgumentException("context map must not be null");

        // Only required parameters are checked: each must be present and hold a String. A null
        // value fails the check. Optional keys are not validated.
        for (FooterParameter param: FooterParameter.values()) {
            if (param.shouldContain() &&
                    (!map.containsKey(param.getKey()) || !param.isType(map.get(param.getKey())))) {
                throw new IllegalArgumentException("context map must contain a " + param.getType().getName() +
                        " value for the key '" + param.getKey() + "'");
            }
        }

        // If application name missing, assume host application
        if (!map.containsKey(FooterParameter.APPLICATION_NAME.getKey())) {
            // Applied only when the key is absent, so a key that is present with a null value is
            // kept.
            map.put(FooterParameter.APPLICATION_NAME.getKey(), applicationProperties.getDisplayName());
        }

        // Always override application version with host application data
        map.put(FooterParameter.APPLICATION_VERSION.getKey(), applicationProperties.getVersion());

        // Look up the plugin by its key, preferring the host plugin key when one is supplied
        String hostPluginKey = (String) map.get(FooterParameter.PLUGIN_KEY.getKey());
        // The host plugin key takes precedence, so a shared component reports the host plugin's
        // name and version rather than its own.
        if (map.containsKey(FooterParameter.HOST_PLUGIN_KEY.getKey())) {
            hostPluginKey = (String) map.get(FooterParameter.HOST_PLUGIN_KEY.getKey());
        }

        Plugin plugin = pluginAccessor.getPlugin(CloudAppKeyUtil.realKey(hostPluginKey));
        // When no plugin is found, the plugin name and version stay unset and the map is still
        // returned without an exception.
        if (plugin != null) {
            if (!map.containsKey(FooterParameter.PLUGIN_NAME.getKey())) {
                map.put(FooterParameter.PLUGIN_NAME.getKey(), plugin.getName());
            }
            // Always include the plugin version
            map.put(FooterParameter.PLUGIN_VERSION.getKey(), plugin.getPluginInformation().getVersion());
        }
        else {
            log.error("Host plugin not found for host plugin key:" + hostPluginKey);
        }

        // The caller's map is changed in place and returned, so it must be mutable.
        return map;
    }
}
