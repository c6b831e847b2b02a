package org.cyvino.plugins.techtimecore.api;

import java.util.Map;

/**
 * Parameters used to generate the document come from:
 * - the plugin itself via DocManager interface and a custom XML module
 * - standard parameters e.g. base URL
 */
public class DocParams {

    /**
     * Plain holder with no defaults: every field stays null until set. DocServlet never sets
     * additionalParams when the plugin supplies none.
     */
    private String contentTemplate;
    private String getStartedLink;
    private Map<String, Object> additionalParams;

    public String getContentTemplate() {
        return contentTemplate;
    }

    public void setContentTemplate(String contentTemplate) {
        this.contentTemplate = contentTemplate;
    }

    public String getGetStartedLink() {
        return getStartedLink;
    }

    public void setGetStartedLink(String getStartedLink) {
        this.getStartedLink = getStartedLink;
    }

    public Map<String, Object> getAdditionalParams() {
        return additionalParams;
    }

    public void setAdditionalParams(Map<String, Object> additionalParams) {
        this.additionalParams = additionalParams;
    }
}
