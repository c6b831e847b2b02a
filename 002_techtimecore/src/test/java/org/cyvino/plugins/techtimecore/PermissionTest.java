/*
 * Checks admin detection by the host's PermissionService on server requests with Basic credentials
 * and on cloud requests carrying a RequestPayload attribute, whose callback answers the product's
 * permission REST call. Callback logs each outgoing request as method, URI and body, so tests can
 * assert the exact call, and answers with one fixed Response, or refuses when given null. Also
 * covers how StrategyFactory picks its cloud or server value from that attribute, and which names
 * LicenceState.findValue accepts. Response is reused by HttpHelpersTest for its canned replies.
 */
package org.cyvino.plugins.techtimecore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.cyvino.plugins.techtimecore.api.cloud.AuthorizationException;
import org.cyvino.plugins.techtimecore.api.cloud.CloudPluginInfo;
import org.cyvino.plugins.techtimecore.api.cloud.ProductCallback;
import org.cyvino.plugins.techtimecore.api.cloud.RequestPayload;
import org.cyvino.plugins.techtimecore.api.cloud.StrategyFactory;
import org.cyvino.plugins.techtimecore.api.permission.PermissionService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.host.Host;

/**
 * Admin checks through PermissionService and the real PermissionStrategyFactory, and the
 * strategy factories and licence states they rest on.
 */
class PermissionTest {
    /**
     * Built once from a host for all tests; each check carries its own request.
     */
    private static PermissionService permissions;

    @BeforeAll
    static void start() throws Exception {
        permissions = new Host().getComponent(PermissionService.class);
    }

    /**
     * HTTP/1.1 with an empty reason phrase and a UTF-8 body; close does nothing, so code under
     * test closing it does not affect the test.
     */
    static final class Response extends BasicHttpResponse implements CloseableHttpResponse {
        Response(int status, String body) {
            super(HttpVersion.HTTP_1_1, status, "");
            setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        }

        @Override
        public void close() {
        }
    }

    /** The product callback a calling plug-in hands in: answers every app request with one response. */
    private static final class Callback implements ProductCallback {
        /**
         * One entry per app request, e.g. "GET /path" plus a space and the body when one exists.
         */
        final List<String> requests = new ArrayList<>();
        /**
         * Null means every app request is refused.
         */
        private final CloseableHttpResponse response;

        Callback(CloseableHttpResponse response) {
            this.response = response;
        }

        @Override
        public CloseableHttpResponse makeRequestAsApp(HttpRequestBase request) throws AuthorizationException {
            try {
                // Only requests that carry an entity, such as POST, get their body appended.
                String body = request instanceof HttpEntityEnclosingRequest r ? " " + EntityUtils.toString(r.getEntity()) : "";
                requests.add(request.getMethod() + " " + request.getURI() + body);
            } catch (java.io.IOException e) {
                // The interface method only declares AuthorizationException, so the read failure
                // is wrapped.
                throw new IllegalStateException(e);
            }
            // Refusal lets tests check that a failed app call yields "not admin" rather than an
            // exception.
            if (response == null) {
                throw new AuthorizationException("refused");
            }
            return response;
        }

        /**
         * The other request paths throw, so a check that used them would fail the test.
         */
        @Override
        public CloseableHttpResponse makeRequestImpersonatingUser(HttpRequestBase request, String impersonatedId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public CloseableHttpResponse makeRequestAsUser(HttpRequestBase request) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void makeAsyncRequest(HttpRequestBase request, java.util.concurrent.Future<org.apache.http.HttpResponse> callback) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * The payload under CYVINO_CLOUD_ATTR is what makes a request a cloud request.
     */
    private static HttpServletRequest cloudRequest(CloudPluginInfo.HostProduct product, String user, ProductCallback callback) {
        RequestPayload payload = mock(RequestPayload.class);
        when(payload.getHostProduct()).thenReturn(product);
        when(payload.getUser()).thenReturn(user);
        when(payload.getCallback()).thenReturn(callback);
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getAttribute(RequestPayload.CYVINO_CLOUD_ATTR)).thenReturn(payload);
        when(request.getRequestURL()).thenReturn(new StringBuffer("https://app.example.com/page"));
        return request;
    }

    private static boolean jiraAdmin(CloseableHttpResponse answer) {
        return permissions.isAdminUser(cloudRequest(CloudPluginInfo.HostProduct.JIRA, "acc-1", new Callback(answer)));
    }

    private static boolean confluenceAdmin(CloseableHttpResponse answer) {
        return permissions.isAdminUser(cloudRequest(CloudPluginInfo.HostProduct.CONFLUENCE, "acc-1", new Callback(answer)));
    }

    @Test
    void serverAdminCheckThroughTheUserManager() {
        // The host's user manager treats admin as an administrator and jane as not; a request
        // without Authorization is not an admin.
        HttpServletRequest admin = mock(HttpServletRequest.class);
        when(admin.getHeader("Authorization")).thenReturn("Basic " + Base64.getEncoder().encodeToString("admin:x".getBytes(StandardCharsets.UTF_8)));
        assertTrue(permissions.isAdminUser(admin));
        HttpServletRequest user = mock(HttpServletRequest.class);
        when(user.getHeader("Authorization")).thenReturn("Basic " + Base64.getEncoder().encodeToString("jane:x".getBytes(StandardCharsets.UTF_8)));
        assertFalse(permissions.isAdminUser(user));
        assertFalse(permissions.isAdminUser(mock(HttpServletRequest.class)));
    }

    @Test
    void jiraCloudAdminCheck() {
        // The list mixes an object with the ADMINISTER string; non-string entries are passed over.
        Callback callback = new Callback(new Response(200, "{\"globalPermissions\":[{\"x\":1},\"ADMINISTER\"]}"));
        assertTrue(permissions.isAdminUser(cloudRequest(CloudPluginInfo.HostProduct.JIRA, "acc-1", callback)));
        // One POST with the permission and account id in the body.
        assertEquals(List.of("POST /rest/api/2/permissions/check {\"globalPermissions\": [\"ADMINISTER\"],\"accountId\":\"acc-1\"}"), callback.requests);
        assertFalse(jiraAdmin(new Response(200, "{\"globalPermissions\":[]}")));
        // A 403 is refused even though its body contains ADMINISTER.
        assertFalse(jiraAdmin(new Response(403, "{\"globalPermissions\":[\"ADMINISTER\"]}")));
        assertFalse(jiraAdmin(new Response(200, "not json")));
        assertFalse(jiraAdmin(null));
        // A null user is also not an admin.
        assertFalse(permissions.isAdminUser(cloudRequest(CloudPluginInfo.HostProduct.JIRA, null, new Callback(null))));
    }

    @Test
    void confluenceCloudAdminCheck() {
        // Only application-level administer counts.
        Callback callback = new Callback(new Response(200, "{\"operations\":[{\"targetType\":\"space\",\"operation\":\"administer\"},"
                + "{\"targetType\":\"application\",\"operation\":\"administer\"}]}"));
        assertTrue(permissions.isAdminUser(cloudRequest(CloudPluginInfo.HostProduct.CONFLUENCE, "acc-1", callback)));
        // One GET with the account id and the operations expansion.
        assertEquals(List.of("GET /rest/api/user?accountId=acc-1&expand=operations"), callback.requests);
        // Space-level administer plus application-level use is not enough.
        assertFalse(confluenceAdmin(new Response(200, "{\"operations\":[{\"targetType\":\"application\",\"operation\":\"use\"},"
                + "{\"targetType\":\"space\",\"operation\":\"administer\"}]}")));
        // A server error, a body without operations and a refused call all give false.
        assertFalse(confluenceAdmin(new Response(500, "")));
        assertFalse(confluenceAdmin(new Response(200, "{}")));
        assertFalse(confluenceAdmin(null));
    }

    @Test
    void strategyFactories() {
        HttpServletRequest server = mock(HttpServletRequest.class);
        HttpServletRequest cloud = cloudRequest(CloudPluginInfo.HostProduct.JIRA, "acc-1", null);
        // Cloud value "cloud", server value 1, chosen per request.
        StrategyFactory<Object, String, Integer> factory = new StrategyFactory<>("cloud", 1) { };
        assertEquals(1, factory.get(server));
        assertEquals("cloud", factory.get(cloud));
        // An attribute that is not a RequestPayload still means a server request.
        when(server.getAttribute(RequestPayload.CYVINO_CLOUD_ATTR)).thenReturn("not a payload");
        assertEquals(1, factory.get(server));
        // A cloud request without a host product cannot be routed and fails.
        assertThrows(IllegalStateException.class, () -> permissions.isAdminUser(cloudRequest(null, "acc-1", null)));
    }

    @Test
    void licenceStateNames() {
        // Lookup is by display name, ignoring case, e.g. "active evaluation".
        assertSame(RequestPayload.LicenceState.ACTIVE_EVALUATION, RequestPayload.LicenceState.findValue("active evaluation"));
        assertSame(RequestPayload.LicenceState.NO_LICENSE, RequestPayload.LicenceState.findValue("No Licence"));
        assertEquals("Expired Production", RequestPayload.LicenceState.EXPIRED_PRODUCTION.toString());
        // Enum constant names are not display names and are rejected, as is null.
        assertThrows(IllegalArgumentException.class, () -> RequestPayload.LicenceState.findValue("ACTIVE_EVALUATION"));
        assertThrows(IllegalArgumentException.class, () -> RequestPayload.LicenceState.findValue(null));
    }
}
