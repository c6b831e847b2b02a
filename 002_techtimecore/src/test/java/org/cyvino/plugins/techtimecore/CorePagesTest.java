/*
 * Starts the host and serves it over HTTP, then checks the core plug-in's about page, get-started
 * page, footer panels and static resource URLs against the test plug-in. The page tests send real
 * HTTP requests with Basic authentication, so the user who is logged in decides the answer. The
 * footer and resource tests call the host's components directly. One host and one server are
 * shared by the whole class and stopped at the end.
 */
package org.cyvino.plugins.techtimecore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import jakarta.servlet.http.HttpServletResponse;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyvino.plugins.techtimecore.api.DocManager;
import org.cyvino.plugins.techtimecore.api.DocServlet;
import org.cyvino.plugins.techtimecore.api.footer.FooterContextItem;
import org.cyvino.plugins.techtimecore.api.footer.FooterPanel;
import org.cyvino.plugins.techtimecore.api.util.StaticResourceHandlerComponent;
import org.cyvino.plugins.techtimecore.testplugin.TestDocManager;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

import stubs.host.Confluence;
import stubs.host.Host;

/**
 * The core plug-in's pages as the host serves them, for the test plug-in in
 * src/test/resources/atlassian-plugin.xml, which declares an about-content module and a DocManager.
 */
class CorePagesTest {
    private static final String TEST_PLUGIN = "org.cyvino.test.aboutplugin";
    private static Host host;
    private static Server server;
    private static String base;

    @BeforeAll
    static void serve() throws Exception {
        // One host serves both the HTTP server and the tests that call components directly.
        host = new Host();
        // Port 0 lets the system pick a free port, which is read back from the first connector to
        // build base.
        server = Confluence.serve(host, 0);
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * A null user sends no Authorization header, so the request is anonymous; otherwise the user
     * and a fixed password go as Basic credentials.
     */
    private static HttpResponse<String> get(String path, String user) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":secret").getBytes(StandardCharsets.UTF_8)));
        }
        // A new client is made for each request; by default it does not follow redirects, which
        // lets the refusal test see the 302 itself.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void aboutPageForAnAdmin() throws Exception {
        // The key is given starting with ORG and still finds the plug-in, while the footer shows
        // the key as the plug-in declares it.
        HttpResponse<String> response = get("/plugins/servlet/cyvino/about?key=ORG.cyvino.test.aboutplugin", "admin");
        assertEquals(200, response.statusCode());
        String html = response.body();
        assertTrue(html.contains("<h1>About the test plug-in</h1>"), html);
        assertTrue(html.contains("<div class=\"cyvino-about-description\"><p>Does <em>tests</em>.</p></div>"), html);
        // The logo, the description, the docs link and the footer all come from the test plug-in's
        // about-content module and its plug-in information.
        assertTrue(html.contains("<a id=\"logo-link\" href=\"https://www.example.com\"><img src=\"/images/logo.png\" alt=\"Logo\" title=\"\"/></a>"), html);
        assertTrue(html.contains("<li><a href=\"https://docs.example.com\">Docs</a></li>"), html);
        assertTrue(html.contains("<span class=\"cyvino-footer-plugin\">Test plug-in 2.3.4</span> (Score family, org.cyvino.test.aboutplugin)"), html);
        assertTrue(html.contains("<span class=\"cyvino-footer-application\">Confluence 1.0-stand-in</span> on Confluence Server."), html);
    }

    @Test
    void aboutPageRefusals() throws Exception {
        String page = "/plugins/servlet/cyvino/about?key=" + TEST_PLUGIN;
        // A user who is not an admin and an anonymous user are both redirected to the login page,
        // whose os_destination carries the full page URL, URL-encoded.
        for (String user : new String[]{"jane", null}) {
            HttpResponse<String> response = get(page, user);
            assertEquals(302, response.statusCode());
            assertEquals("http://localhost:8090/login.action?os_destination=" + URLEncoder.encode(base + page, StandardCharsets.UTF_8),
                    response.headers().firstValue("Location").orElse(""));
        }
        // An unknown key, a blank key and a missing key give 404, and so does the core plug-in's
        // own key.
        assertEquals(404, get("/plugins/servlet/cyvino/about?key=org.example.unknown", "admin").statusCode());
        assertEquals(404, get("/plugins/servlet/cyvino/about?key=%20", "admin").statusCode());
        assertEquals(404, get("/plugins/servlet/cyvino/about", "admin").statusCode());
        assertEquals(404, get("/plugins/servlet/cyvino/about?key=org.cyvino.plugins.techtimecore", "admin").statusCode());
    }

    @Test
    void getStartedPage() throws Exception {
        // No user is sent, because the get-started page needs no login.
        HttpResponse<String> response = get("/plugins/servlet/cyvino/getstarted?key=" + TEST_PLUGIN, null);
        assertEquals(200, response.statusCode());
        // The & in the welcome text is escaped in the HTML.
        assertTrue(response.body().contains("<div class=\"cyvino-getstarted-content\"><h1>Welcome to Test &amp; Co</h1></div>"), response.body());
        assertTrue(response.body().contains("<a class=\"cyvino-getstarted-link\" href=\"https://docs.example.com/start\">"), response.body());
    }

    @Test
    void getStartedPageNeedsADocManagerAndTheLink() throws Exception {
        // The core plug-in's key and a missing key both give 404.
        assertEquals(404, get("/plugins/servlet/cyvino/getstarted?key=org.cyvino.plugins.techtimecore", null).statusCode());
        assertEquals(404, get("/plugins/servlet/cyvino/getstarted", null).statusCode());

        // A plug-in with a DocManager but without the post.install.getstarted link.
        Plugin withoutLink = Mockito.mock(Plugin.class);
        // The descriptor yields a TestDocManager, so the plug-in has a DocManager, but its
        // PluginInformation has no parameters and so no get-started link.
        ModuleDescriptor<DocManager> docManager = TestDocManager::new;
        Mockito.when(withoutLink.getModuleDescriptorsByModuleClass(DocManager.class)).thenReturn(List.of(docManager));
        Mockito.when(withoutLink.getPluginInformation()).thenReturn(new PluginInformation("1", Map.of()));
        // The accessor returns this plug-in for any key, so the servlet never reaches the host's
        // plug-in list.
        PluginAccessor accessor = key -> withoutLink;
        HttpServletResponse response = Mockito.mock(HttpServletResponse.class);
        jakarta.servlet.http.HttpServletRequest request = Mockito.mock(jakarta.servlet.http.HttpServletRequest.class);
        Mockito.when(request.getParameter("key")).thenReturn("org.example.nolink");
        // The servlet is built by hand with the host's renderer and properties, and doGet must
        // answer 404 through sendError.
        new DocServlet(host.getComponent(TemplateRenderer.class), host.getComponent(ApplicationProperties.class), accessor).doGet(request, response);
        Mockito.verify(response).sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    @Test
    void footerThroughTheWebPanels() {
        FooterContextItem footer = host.createModule(FooterContextItem.class.getName(), null);
        // The Marketplace ID is passed as an int and shown as 99.
        String html = footer.render("Confluence Cloud", TEST_PLUGIN, "Licensed", "Confluence app", "2015", 99, "Time");
        assertTrue(html.contains("Test plug-in 2.3.4</span> (Time family, org.cyvino.test.aboutplugin)"), html);
        assertTrue(html.contains("Confluence 1.0-stand-in</span> on Confluence Cloud."), html);
        assertTrue(html.contains("Marketplace app 99</a>"), html);
        // Given a display name, the footer shows it in place of the plug-in's name, together with
        // the version of TEST_PLUGIN, and names the application that was passed.
        String named = footer.render("Jira", "Shared part", "Jira Server", "org.cyvino.shared", TEST_PLUGIN, "L", "P", "2015", "7", "F");
        assertTrue(named.contains("Shared part 2.3.4</span>") && named.contains("Jira 1.0-stand-in</span>"), named);
        // A missing required value makes FooterPanel refuse, which leaves the footer empty.
        assertEquals("", footer.render("Confluence", null, "L", "P", "2015", "7", "F"));
    }

    @Test
    void footerPanelRefusesAMissingRequiredValue() {
        FooterPanel panel = host.createModule(FooterPanel.class.getName(), null);
        // The map is copied into a HashMap because Map.of is immutable and the test adds pluginKey
        // to it afterwards.
        Map<String, Object> context = new HashMap<>(Map.of("applicationPlatform", "Confluence", "pluginLicense", "L",
                "pluginLicensePlatform", "P", "copyrightStartYear", "2015", "marketplaceAppId", "7", "pluginFamily", "F"));
        // Without pluginKey, getContextMap throws, and the message names the missing key and the
        // String type it expects.
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> panel.getContextMap(context));
        assertEquals("context map must contain a java.lang.String value for the key 'pluginKey'", error.getMessage());
        context.put("pluginKey", "org.example.unknown");
        // With an unknown key the map is still filled: applicationName is copied from
        // applicationPlatform, and pluginName stays null.
        Map<String, Object> filled = panel.getContextMap(context);
        assertEquals("Confluence", filled.get("applicationName"));
        assertEquals(null, filled.get("pluginName"));
    }

    @Test
    void staticResourceUrls() {
        StaticResourceHandlerComponent resources = host.getComponent(StaticResourceHandlerComponent.class);
        // A relative path is joined to the base URL with one slash, and null gives the base URL
        // with its trailing slash.
        assertEquals("http://localhost:8090/images/logo.png", resources.transformStaticPath("images/logo.png"));
        assertEquals("http://localhost:8090/", resources.transformStaticPath(null));
        // host.cdnUrl sends static paths to the CDN base without doubling the path's leading
        // slash; the property is cleared in finally so later tests get the plain base URL.
        System.setProperty("host.cdnUrl", "https://cdn.example.com/c");
        try {
            assertEquals("https://cdn.example.com/c/images/logo.png", resources.transformStaticPath("/images/logo.png"));
        } finally {
            System.clearProperty("host.cdnUrl");
        }
    }
}
