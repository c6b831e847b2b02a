/*
 * Renders an about page for an installed plugin, restricted to administrators. doGet sends anyone
 * not logged in, or logged in without admin rights, to the login page, with a return address built
 * by getUri. For an admin it looks up the plugin named by the key parameter. The first
 * AbstractAboutContent module that plugin declares adds its values to a map that already holds the
 * relative base URL, and templates/about.vm is rendered with that map. Every path that finds no
 * content ends in a 404.
 */
package org.cyvino.plugins.techtimecore.api.about;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.cyvino.plugins.techtimecore.api.cloud.CloudAppKeyUtil;

public class AboutServlet extends HttpServlet {
    private static final Logger log = Logger.getLogger(AboutServlet.class);

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final PluginAccessor pluginAccessor;
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;

    public AboutServlet(TemplateRenderer renderer,
                        ApplicationProperties applicationProperties,
                        PluginAccessor pluginAccessor,
                        UserManager userManager,
                        LoginUriProvider loginUriProvider) {
        this.renderer = renderer;
        this.applicationProperties = applicationProperties;
        this.pluginAccessor = pluginAccessor;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        UserProfile user = userManager.getRemoteUser(request);
        // A logged-in user who is not an admin is redirected to the login page as well, instead of
        // getting an error status.
        if (user == null || !userManager.isAdmin(user.getUserKey())) {
            redirectToLogin(request, response);
            return;
        }

        Map<String,Object> map = new HashMap<String,Object>() {{
            put("baseUrl", applicationProperties.getBaseUrl(UrlMode.RELATIVE));
        }};

        // found becomes true only after a module has filled the map. A missing key, an unknown
        // plugin, a plugin without an about module, or an IllegalArgumentException during the
        // lookup all leave it false and lead to the 404 below.
        boolean found = false;

        String pluginKey = request.getParameter("key");
        if (pluginKey != null) {
            try {
                // The key is lower-cased before it goes through CloudAppKeyUtil.realKey, so a key
                // of Org.Example.App is looked up as org.example.app.
                Plugin plugin = pluginAccessor.getPlugin(CloudAppKeyUtil.realKey(pluginKey.toLowerCase()));

                if (plugin != null) {
                    List<ModuleDescriptor<AbstractAboutContent>> modules = plugin.getModuleDescriptorsByModuleClass(AbstractAboutContent.class);
                    if (modules != null && modules.size() > 0) {
                        ModuleDescriptor<AbstractAboutContent> moduleDescriptor = modules.get(0);
                        AbstractAboutContent aboutContent = moduleDescriptor.getModule();
                        aboutContent.appendContent(map);
                        found = true;
                    }
                }
            } catch (IllegalArgumentException e) {
                log.error(e);
            }
        }

        if (!found) {
            // When key was absent, the message reads "Plugin with key (null) not found", because
            // string concatenation renders null as the word null.
            log.error("Plugin with key (" + pluginKey + ") not found");
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/about.vm", map, response.getWriter());
    }

    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    /**
     * Rebuilds the full address of this request, query string included, so the login redirect can
     * point back to it; a request carrying ?key=abc yields the request URL followed by ?key=abc.
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }
}
