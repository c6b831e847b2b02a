/*
 * Maps each footer context key to its expected type and to whether callers must supply it; the
 * footer context provider checks a map against every entry before filling optional entries such as
 * application and plugin versions from host data.
 */
package org.cyvino.plugins.techtimecore.api.footer;

/**
 * Enum for footer context map parameter requirements
 */
public enum FooterParameter {
    APPLICATION_NAME("applicationName", String.class),
    APPLICATION_VERSION("applicationVersion", String.class),

    APPLICATION_PLATFORM("applicationPlatform", String.class, true),
    PLUGIN_KEY("pluginKey", String.class, true),

    HOST_PLUGIN_KEY("hostPluginKey", String.class),
    PLUGIN_NAME("pluginName", String.class),
    PLUGIN_VERSION("pluginVersion", String.class),

    PLUGIN_LICENSE("pluginLicense", String.class, true),
    PLUGIN_LICENSE_PLATFORM("pluginLicensePlatform", String.class, true),
    COPYRIGHT_START_YEAR("copyrightStartYear", String.class, true),
    MARKETPLACE_APP_ID("marketplaceAppId", String.class, true),

    PLUGIN_FAMILY("pluginFamily", String.class, true),
    ;

    private String key;
    private Class<?> type;
    private boolean shouldContain;

    /**
     * Entries built without the flag are optional.
     */
    FooterParameter(String key, Class<?> type)
    {
        this(key, type, false);
    }

    FooterParameter(String key, Class<?> type, boolean shouldContain)
    {
        this.key = key;
        this.type = type;
        this.shouldContain = shouldContain;
    }

    public String getKey()
    {
        return key;
    }

    public Class<?> getType()
    {
        return type;
    }

    public boolean shouldContain()
    {
        return shouldContain;
    }

    /**
     * Class.isInstance returns false for null, so a required key present but mapped to null still
     * fails the check.
     */
    public boolean isType(final Object in)
    {
        return type.isInstance(in);
    }
}
