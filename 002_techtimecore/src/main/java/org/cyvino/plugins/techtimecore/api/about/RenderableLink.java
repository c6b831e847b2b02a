package org.cyvino.plugins.techtimecore.api.about;

/**
 * A link or button of the about page.
 */
public class RenderableLink {
    private final String label;
    private final String url;

    public RenderableLink(String label, String url) {
        this.label = label;
        this.url = url;
    }

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }
}
