// Host stand-in program: the commands of stubs/confluence.
package stubs.host;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * macro [--wiki] NAME display|pdf|word [key=value ...]: runs macro NAME and prints the HTML it
 * returns; a macro with a body reads it from standard input.
 * serve PORT: serves the plug-ins' servlets and download resources on 127.0.0.1:PORT.
 */
public class Confluence {
    private static final String USAGE = "usage: confluence macro [--wiki] NAME display|pdf|word [key=value ...]\n"
            + "       confluence serve PORT";

    public static void main(String[] args) throws Exception {
        List<String> rest = Arrays.asList(args);
        if (rest.size() >= 3 && rest.get(0).equals("macro")) {
            boolean wiki = rest.get(1).equals("--wiki");
            rest = rest.subList(wiki ? 2 : 1, rest.size());
            Map<String, String> params = new LinkedHashMap<>();
            for (String pair : rest.subList(2, rest.size())) {
                String[] keyValue = pair.split("=", 2);
                params.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
            try (Host host = new Host()) {
                String body = host.macroHasBody(rest.get(0), wiki)
                        ? new String(System.in.readAllBytes(), StandardCharsets.UTF_8) : "";
                System.out.println(host.macro(rest.get(0), wiki, rest.get(1), params, body));
            }
        } else if (rest.size() == 2 && rest.get(0).equals("serve")) {
            serve(new Host(), Integer.parseInt(rest.get(1))).join();
        } else {
            System.err.println(USAGE);
            System.exit(2);
        }
    }

    /**
     * Jetty on 127.0.0.1:port: each servlet at /plugins/servlet/URL-PATTERN, each download
     * resource at /download/resources/PLUGIN-KEY/NAME.
     */
    public static Server serve(Host host, int port) throws Exception {
        Server server = new Server(new java.net.InetSocketAddress("127.0.0.1", port));
        ServletContextHandler handler = new ServletContextHandler();
        for (Host.ServletModule servlet : host.servlets) {
            // The servlet module's init-param elements are not read, so each servlet starts with
            // no init parameters, whereas the host hands them to the servlet's configuration.
            HttpServlet instance = host.createModule(servlet.className(), null);
            handler.addServlet(new ServletHolder(instance), "/plugins/servlet" + servlet.urlPattern());
        }
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                // Only plug-in level resources are served, keyed by plug-in key and resource name;
                // resources declared inside a module get no URL here.
                String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
                String location = host.downloads.get(path);
                InputStream in = location == null ? null : Host.class.getClassLoader().getResourceAsStream(location);
                if (in == null) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                try (in) {
                    String type = URLConnection.guessContentTypeFromName(location);
                    response.setContentType(type == null ? "application/octet-stream" : type);
                    in.transferTo(response.getOutputStream());
                }
            }
        }), "/download/resources/*");
        server.setHandler(handler);
        server.start();
        return server;
    }
}
