/*
 * Writes an HTML error page to a servlet response for a failed cloud request. Both entry points
 * set the HTTP status from a ValidationResult. They then build template parameters from a Message
 * plus the correlation id and app name held in the SLF4J MDC, so these must be set on the current
 * thread beforehand to appear. The template is loaded from the classpath, rendered with the core
 * error web resource tags, and printed. Load or render failures are logged and leave only the
 * status.
 */
package org.cyvino.plugins.techtimecore.api.cloud;

import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class ErrorRenderer {
    public static final String CORRELATION_ID = "correlation-id";
    private static final Logger log = LoggerFactory.getLogger(ErrorRenderer.class);
    public static final String MAILTO_LINK_PROPERTY = "cyvino.core.cloud.error.mailto.link";

    public final static String CORE_ERROR_WEB_RESOURCE_KEY = "org.cyvino.plugins.techtimecore:errorResource";

    public static final String UNKNOWN = "Unknown";

    private final TemplateRenderer templateRenderer;
    private final WebResourceManager webResourceManager;
    private final I18nResolver i18n;

    public ErrorRenderer(TemplateRenderer templateRenderer, WebResourceManager webResourceManager, I18nResolver i18n) {
        this.templateRenderer = templateRenderer;
        this.webResourceManager = webResourceManager;
        this.i18n = i18n;
    }

    /**
     * Builds a Message from the result's display name and the app name in the MDC, while the mail
     * body and body text stay empty strings.
     */
    public void renderSimpleError(ValidationResult errorType, HttpServletResponse response) throws IOException {
        Message message = new Message()
                .setErrorName(errorType.displayName)
                .setPluginName(MDC.get(CloudPluginInfo.APP_NAME_LOG_PARAMETER));
        renderErrorWithCustomMessage(errorType, response, message);
    }

    /**
     * The status is set first so it stands even when the template is missing or fails to render
     * and nothing is written.
     */
    public void renderErrorWithCustomMessage(ValidationResult errorType, HttpServletResponse response, Message message) throws IOException {
        response.setStatus(errorType.responseCode);

        Map<String, Object> params = new HashMap<>();

        String correlationId = MDC.get(CORRELATION_ID);
        // A missing or empty correlation id shows as "Unknown" on the page, but the mail link
        // below still receives the raw MDC value.
        params.put("correlationId", Strings.isNullOrEmpty(correlationId) ? ErrorRenderer.UNKNOWN : correlationId);
        params.put("mailTo", getMailToLink(message.getPluginName(), correlationId, message.getMailToBody()));
        params.put("errorType", message.getErrorName());
        params.put("bodyText", message.getBodyText());

        params.put("tagsHtml", webResourceManager.getResourceTags(CORE_ERROR_WEB_RESOURCE_KEY));

        final String templatePath = "templates/cyvino-cloud-forward-error.vm";
        // The resource is loaded through the class loader, so the path is relative to the
        // classpath root with no leading slash.
        InputStream messageTemplateStream = this.getClass().getClassLoader().getResourceAsStream(templatePath);
        if (messageTemplateStream == null) {
            log.error("Could not load error message template, returning empty message");
            return;
        }
        try {
            String htmlFragment = IOUtils.toString(messageTemplateStream);
            String renderedMessage = templateRenderer.renderFragment(htmlFragment, params);
            response.getWriter().print(renderedMessage);
        } catch (IOException e) {
            log.error("Error reading message template, returning empty message with error code", e);
        } catch (RenderingException e) {
            log.error("Error rendering message template, returning empty message with error code", e);
        } finally {
            IOUtils.closeQuietly(messageTemplateStream);
        }

    }

    /**
     * Fluent holder for the page text, with fields starting as empty strings so unset parts render
     * blank rather than as null.
     */
    public static class Message {
        private String pluginName = "";
        private String mailToBody = "";
        private String errorName = "";
        private String bodyText = "";

        public Message setPluginName(String pluginName) {
            this.pluginName = pluginName;
            return this;
        }

        /**
         * URL-encodes the body for a mailto link, so "a b&c" becomes "a+b%26c". If encoding fails,
         * the previous value is kept.
         */
        public Message setMailToBody(String escapedTemplateBody) {
            try {
                this.mailToBody = URLEncoder.encode(escapedTemplateBody, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                log.warn("Could not url encode the mailto body of an error message: ", e);
            }
            return this;
        }

        public Message setErrorName(String errorName) {
            this.errorName = errorName;
            return this;
        }

        public Message setBodyText(String bodyText) {
            this.bodyText = bodyText;
            return this;
        }

        public String getPluginName() {
            return pluginName;
        }

        public String getMailToBody() {
            return mailToBody;
        }

        public String getErrorName() {
            return errorName;
        }

        public String getBodyText() {
            return bodyText;
        }
    }

    /**
     * Fills the localized mailto pattern with app name, correlation id and encoded body as its
     * three arguments, in that order.
     */
    private String getMailToLink(String pluginName, String correlationId, String escapedBody) {
        return i18n.getText(MAILTO_LINK_PROPERTY, new Serializable[]{pluginName, correlationId, escapedBody});
    }

}
