/*
 * Serves a generated documentation page for another installed plugin, chosen by the key request
 * parameter. doGet calls getParams to gather the page inputs. getParams looks the plugin up, takes
 * template text and optional extra values from the first DocManager module the plugin declares,
 * and reads the plugin's post.install.getstarted parameter as the get-started link. doGet merges
 * these with the relative base URL, renders the plugin's template text as a fragment, and embeds
 * the result in templates/getstarted.vm. Any missing input ends the request with a 404.
 */
package org.cyvino.plugins.techtimecore.api;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.cyvino.plugins.techtimecore.api.cloud.CloudAppKeyUtil;

public class DocServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(DocServlet.class);

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final PluginAccessor pluginAccessor;

    public DocServlet(TemplateRenderer renderer, ApplicationProperties applicationProperties, PluginAccessor pluginAccessor) {
        this.renderer = renderer;
        this.applicationProperties = applicationProperties;
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // A request without key gets a 404 before any lookup. getParams returns null for every
        // other missing input, which also becomes a 404 below.
        String pluginKey = request.getParameter("key");
        if (pluginKey == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        DocParams paramsFromPlugin = getParams(pluginKey);
        if (paramsFromPlugin == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // Later puts override earlier ones. A plugin parameter named baseUrl replaces the base
        // URL, and the get-started link, put after putAll, replaces any plugin parameter called
        // getStartedLink.
        Map<String, Object> allParams  = new HashMap<String, Object>();
        allParams.put("baseUrl", applicationProperties.getBaseUrl(UrlMode.RELATIVE));

        String contentTemplate = paramsFromPlugin.getContentTemplate();
        Map<String, Object> additionalParams = paramsFromPlugin.getAdditionalParams();
        if (additionalParams != null) {
            allParams.putAll(additionalParams);
        }
        allParams.put("getStartedLink", paramsFromPlugin.getGetStartedLink());

        // The plugin's content is itself template text, rendered with the merged values.
        // contentHtml is added only afterwards, so the fragment cannot refer to it, while the
        // outer page template sees every key, contentHtml included.
        String renderedContent = renderer.renderFragment(contentTemplate, allParams);
        allParams.put("contentHtml", renderedContent);

        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/getstarted.vm", allParams, response.getWriter());
    }

    private DocParams getParams(String pluginKey) {
        Plugin plugin = pluginAccessor.getPlugin(CloudAppKeyUtil.realKey(pluginKey));
        if (plugin == null) {
            log.error("Plugin with key {} not found", pluginKey);
            return null;
        }

        // When a plugin declares several DocManager descriptors, only the first is used. A null
        // list and an empty list are handled the same way.
        List<ModuleDescriptor<DocManager>> modules = plugin.getModuleDescriptorsByModuleClass(DocManager.class);
        if (modules == null || modules.size() == 0) {
            log.error("DocManager module descriptor not found in a plugin with key {}", pluginKey);
            return null;
        }

        ModuleDescriptor<DocManager> moduleDescriptor = modules.get(0);
        DocManager docManager = moduleDescriptor.getModule();
        String content = docManager.getContent();
        if (content == null) {
            log.error("No documentation content found in a plugin with key {}", pluginKey);
            return null;
        }

        String url = plugin.getPluginInformation().getParameters().get("post.install.getstarted");
        if (url == null) {
            log.error("No external documentation URL found in a plugin with key {}", pluginKey);
            return null;
        }

        // Unlike the earlier checks, a null map is only logged at debug level and still yields
        // parameters; doGet then skips the merge.
        Map<String, Object> map = docManager.getParams();
        if (map == null) {
            log.debug("No additional parameters in a plugin with key {}", pluginKey);
        }

        DocParams params = new DocParams();
        params.setGetStartedLink(url);
        params.setContentTemplate(content);
        params.setAdditionalParams(map);
        return params;
    }
}
