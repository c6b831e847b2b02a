/*
 * Fixed texts, image data and one link for the test plug-in's about content, all under the key
 * that the tests look up. Every getter returns a constant. Title and buttons return null while the
 * other image fields and the links have values, so consumers of this content meet both present and
 * absent values.
 */
package org.cyvino.plugins.techtimecore.testplugin;

import org.cyvino.plugins.techtimecore.api.about.AbstractAboutContent;
import org.cyvino.plugins.techtimecore.api.about.RenderableLink;

public class TestAboutContent extends AbstractAboutContent {
    @Override public String getHeader() { return "About the test plug-in"; }
    @Override public String getDescriptionHtml() { return "<p>Does <em>tests</em>.</p>"; }
    @Override public String getImageUri() { return "/images/logo.png"; }
    @Override public String getImageAlt() { return "Logo"; }
    @Override public String getImageLinkId() { return "logo-link"; }
    @Override public String getImageLinkUrl() { return "https://www.example.com"; }
    @Override public String getImageTitle() { return null; }
    @Override public RenderableLink[] getRenderableLinks() { return new RenderableLink[]{new RenderableLink("Docs", "https://docs.example.com")}; }
    @Override public RenderableLink[] getRenderableButtons() { return null; }
    @Override public String getApplicationPlatform() { return "Confluence Server"; }
    @Override public String getPluginKey() { return "org.cyvino.test.aboutplugin"; }
    @Override public String getPluginLicense() { return "Test licence"; }
    @Override public String getPluginLicensePlatform() { return "Confluence plugin"; }
    @Override public String getCopyrightStartYear() { return "2010"; }
    @Override public String getMarketplaceAppId() { return "1234"; }
    @Override public String getPluginFamily() { return "Score"; }
}
