// Host stand-in: the host's settings-backed services (base URL, login, users, CDN) and its Marketplace licence.
package stubs.host;

import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.plugin.webresource.WebResourceIntegration;
import com.atlassian.plugin.webresource.cdn.CDNStrategy;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Settings are system properties: host.baseUrl (default http://localhost:8090), host.cdnUrl (no
 * CDN unless set) and host.admins (comma-separated user names, default "admin"). They are read on
 * each call.
 */
public class HostEnvironment implements ApplicationProperties, SettingsManager, LoginUriProvider, UserManager, WebResourceIntegration {
    public static final String DISPLAY_NAME = "Confluence";
    public static final String VERSION = "1.0-stand-in";

    static String baseUrl() {
        return System.getProperty("host.baseUrl", "http://localhost:8090");
    }

    @Override
    public String getBaseUrl(UrlMode urlMode) {
        // Only RELATIVE gives a path here, so RELATIVE_CANONICAL returns the full base URL,
        // although SAL defines that mode as relative.
        return urlMode == UrlMode.RELATIVE ? URI.create(baseUrl()).getRawPath() : baseUrl();
    }

    @Override
    public String getDisplayName() {
        return DISPLAY_NAME;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public Settings getGlobalSettings() {
        return new Settings(baseUrl());
    }

    @Override
    public URI getLoginUri(URI returnUri) {
        return URI.create(baseUrl() + "/login.action?os_destination="
                + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
    }

    /** The user named in an HTTP Basic header; the password is not checked. */
    @Override
    public UserProfile getRemoteUser(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        String name = credentials.split(":", 2)[0];
        UserKey key = new UserKey(name);
        return name.isEmpty() ? null : () -> key;
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        return userKey != null && Arrays.asList(System.getProperty("host.admins", "admin").split(","))
                .contains(userKey.getStringValue());
    }

    @Override
    public CDNStrategy getCDNStrategy() {
        String cdnUrl = System.getProperty("host.cdnUrl");
        if (cdnUrl == null || cdnUrl.isEmpty()) {
            return null;
        }
        return new CDNStrategy() {
            @Override
            public boolean supportsCdn() {
                return true;
            }

            @Override
            public String transformRelativeUrl(String relativeUrl) {
                return cdnUrl + relativeUrl;
            }
        };
    }
}
