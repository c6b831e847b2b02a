package org.cyvino.plugins.techtimecore.api.about;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data source for API about plugin automatically generated page
 *
 */
public abstract class AbstractAboutContent {

    /**
     * Automatically appends all content to the provided context map
     *
     * @param contextMap velocity context map
     */
    public void appendContent(Map<String, Object> contextMap) {
        // These keys are the names the about template reads. A value replaces any entry the caller
        // already put under the same key. None of these keys is "baseUrl", so the servlet's
        // baseUrl survives.
        putIfNotNull(contextMap, "header", getHeader());
        putIfNotNull(contextMap, "descriptionHtml", getDescriptionHtml());
        putIfNotNull(contextMap, "imageUri", getImageUri());
        putIfNotNull(contextMap, "imageAlt", getImageAlt());
        // The value from getImageLinkId is stored under "imageLinkUrlId", not "imageLinkId".
        putIfNotNull(contextMap, "imageLinkUrlId", getImageLinkId());
        putIfNotNull(contextMap, "imageLinkUrl", getImageLinkUrl());
        putIfNotNull(contextMap, "imageTitle", getImageTitle());
        // Links and buttons are stored as the RenderableLink arrays returned, not copied into
        // lists.
        putIfNotNull(contextMap, "renderableLinks", getRenderableLinks());
        putIfNotNull(contextMap, "renderableButtons", getRenderableButtons());
        // The @Nonnull getters from here down pass through the same null check. A null from one of
        // them leaves the key absent instead of failing.
        putIfNotNull(contextMap, "applicationPlatform", getApplicationPlatform());
        putIfNotNull(contextMap, "pluginKey", getPluginKey());
        putIfNotNull(contextMap, "pluginLicense", getPluginLicense());
        putIfNotNull(contextMap, "pluginLicensePlatform", getPluginLicensePlatform());
        // The year is a String, for example "2010", and is passed through without parsing.
        putIfNotNull(contextMap, "copyrightStartYear", getCopyrightStartYear());
        putIfNotNull(contextMap, "marketplaceAppId", getMarketplaceAppId());
        putIfNotNull(contextMap, "pluginFamily", getPluginFamily());
    }

    /**
     * Only non-null values are written. A null leaves any existing entry for that key in place
     * rather than removing it.
     */
    private void putIfNotNull(Map<String, Object> contextMap, String key, Object value) {
        if (value != null) {
            contextMap.put(key, value);
        }
    }

    /**
     * Header of main block
     *
     * @return header
     */
    @Nonnull
    public abstract String getHeader();

    /**
     * Description HTML of main block
     *
     * @return description HTML
     */
    @Nonnull
    public abstract String getDescriptionHtml();

    /**
     * Image URI e.g. /includes/icon.png
     *
     * @return image URI
     */
    @Nullable
    public abstract String getImageUri();

    /**
     * Alt text when image is missed
     *
     * @return alt
     */
    @Nullable
    public abstract String getImageAlt();

    /**
     * ID of image link URL e.g. 'logo-link'
     *
     * @return the id of link URL
     */
    @Nullable
    public abstract String getImageLinkId();

    /**
     * URL for image link e.g. http://www.acme.com
     *
     * @return image link URL
     */
    @Nullable
    public abstract String getImageLinkUrl();

    /**
     * Image title
     *
     * @return image title
     */
    @Nullable
    public abstract String getImageTitle();

    /**
     * Links list displayed on the top
     *
     * @return renderable links
     */
    @Nullable
    public abstract RenderableLink[] getRenderableLinks();

    /**
     * Buttons list displayed on the top
     *
     * @return renderable buttons
     */
    @Nullable
    public abstract RenderableLink[] getRenderableButtons();

    /**
     * CONFLUENCE or JIRA etc.
     *
     * @return host application platform
     */
    @Nonnull
    public abstract String getApplicationPlatform();

    /**
     * Full plugin key in dotted form e.g. org.cyvino.plugins.techtimecore
     *
     * @return full plugin key
     */
    @Nonnull
    public abstract String getPluginKey();

    /**
     * Plugin name to display in license message
     *
     * @return plugin name
     */
    @Nonnull
    public abstract String getPluginLicense();

    /**
     * Platform of the app to display in license message, e.g. 'JIRA plugin'
     *
     * @return platform name
     */
    @Nonnull
    public abstract String getPluginLicensePlatform();

    /**
     * Initial copyright year to display in license message e.g. 2010
     *
     * @return copyright year
     */
    @Nonnull
    public abstract String getCopyrightStartYear();

    /**
     * Marketplace App ID
     *
     * @return app ID to display in license message
     */
    @Nonnull
    public abstract String getMarketplaceAppId();

    /**
     * Plugin family name for logo e.g. "Score"
     *
     * @return plugin family name
     */
    @Nonnull
    public abstract String getPluginFamily();
}
