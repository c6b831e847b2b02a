/*
 * Drives the OAuth integration component and the API token service as the host builds them,
 * against an OAuth provider started with 0 as its port and one registered client. An integration
 * is registered per subscription id through register, then a code issued by the provider is
 * exchanged for a token, which is read back, refreshed or revoked, while the provider reports
 * which access tokens it still holds. Host and provider are shared by every test and never reset,
 * so each test uses its own subscription id. The token test creates user and impersonation tokens,
 * then checks lookups, authentication filters and revocation.
 */
package org.cyvino.plugins.techtimecore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.xml.bind.JAXBContext;

import java.io.StringWriter;
import java.util.List;
import java.util.Optional;

import org.cyvino.plugins.techtimecore.api.cloud.AuthorizationException;
import org.cyvino.plugins.techtimecore.api.oauth.OauthComponent;
import org.cyvino.plugins.techtimecore.api.oauth.entity.OauthIntegrationDetails;
import org.cyvino.plugins.techtimecore.api.oauth.entity.OauthIntegrationKey;
import org.cyvino.plugins.techtimecore.api.token.TokenService;
import org.cyvino.plugins.techtimecore.api.token.entity.APIToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.host.Host;
import stubs.oauth.OAuthProvider;

/**
 * OAuth integrations and API tokens through the services the host creates, on its
 * ActiveObjects, cache and transaction stand-ins, against the OAuth provider stand-in.
 */
class OauthAndTokensTest {
    /**
     * Plugin key used in every registration, key and token request.
     */
    private static final String PLUGIN = "org.cyvino.test.aboutplugin";
    /**
     * Shared across tests and never cleared, so tests keep apart by subscription id.
     */
    private static Host host;
    private static OAuthProvider provider;

    @BeforeAll
    static void start() throws Exception {
        host = new Host();
        provider = OAuthProvider.start(0);
        // Exchanges succeed only when an integration was registered with this client's secret.
        provider.addClient("client-1", "secret-1");
    }

    @AfterAll
    static void stop() {
        provider.stop();
    }

    /**
     * The key is built from the same token URL, plugin and subscription id used to register, as
     * lookups match on these; registering the same id again replaces the secret, which
     * refusedTokenRequestsStoreNothing relies on.
     */
    private static OauthIntegrationKey register(long subscriptionId, String secret) {
        host.getComponent(OauthComponent.class).registerIntegration(subscriptionId, provider.getTokenUrl(), provider.getRevokeUrl(),
                PLUGIN, "client-1", secret, "https://app.example.com/callback");
        return new OauthIntegrationKey(provider.getTokenUrl(), PLUGIN, subscriptionId);
    }

    private static void assertDetails(boolean enabled, String authUser, OauthIntegrationDetails details) {
        assertEquals(enabled, details.isEnabled());
        assertEquals(authUser, details.getAuthUser());
    }

    @Test
    void oauthIntegrationLifecycle() throws Exception {
        OauthComponent oauth = host.getComponent(OauthComponent.class);
        OauthIntegrationKey key = register(1L, "secret-1");
        // Registered but not yet authorised: disabled, empty auth user and no token.
        assertDetails(false, "", oauth.getIntegrationDetails(key));
        assertEquals(Optional.empty(), oauth.getAccessToken(key));

        // Exchanging a fresh code stores the token and records the authorising user.
        String token = oauth.requestNewOauthToken(1L, provider.getTokenUrl(), PLUGIN, provider.issueCode("client-1"), "user-7").orElseThrow();
        assertTrue(provider.knowsAccessToken(token));
        assertDetails(true, "user-7", oauth.getIntegrationDetails(key));
        StringWriter xml = new StringWriter();
        JAXBContext.newInstance(OauthIntegrationDetails.class).createMarshaller().marshal(oauth.getIntegrationDetails(key), xml);
        // endsWith because an XML declaration precedes the root; enabled must come before
        // authUser.
        assertTrue(xml.toString().endsWith("<oauthIntegrationDetails><enabled>true</enabled><authUser>user-7</authUser></oauthIntegrationDetails>"), xml.toString());
        assertEquals(Optional.of(token), oauth.getAccessToken(key));
        // A second read returns the same token, so loading a valid token does not request a new
        // one.
        assertEquals(Optional.of(token), oauth.getAccessToken(key));

        // Revoking reaches the provider and also clears the stored integration state.
        oauth.revokeAccessToken(key);
        assertFalse(provider.knowsAccessToken(token));
        assertDetails(false, "", oauth.getIntegrationDetails(key));
        assertEquals(Optional.empty(), oauth.getAccessToken(key));
    }

    @Test
    void tokenCloseToExpiryIsRefreshedOnLoad() throws Exception {
        OauthComponent oauth = host.getComponent(OauthComponent.class);
        OauthIntegrationKey key = register(2L, "secret-1");
        // Five minutes: the token would expire within the 14 minutes that the cache keeps it.
        provider.setExpiresIn(300);
        try {
            String first = oauth.requestNewOauthToken(2L, provider.getTokenUrl(), PLUGIN, provider.issueCode("client-1"), "user-8").orElseThrow();
            // Loading sees the short expiry and refreshes, so a different token comes back that
            // the provider recognises.
            String refreshed = oauth.getAccessToken(key).orElseThrow();
            assertNotEquals(first, refreshed);
            assertTrue(provider.knowsAccessToken(refreshed));
            // Refreshing keeps the integration enabled and the original auth user.
            assertDetails(true, "user-8", oauth.getIntegrationDetails(key));
        } finally {
            // Restored in finally because the provider is shared and other tests expect hour-long
            // tokens.
            provider.setExpiresIn(3600);
        }
    }

    @Test
    void refusedTokenRequestsStoreNothing() {
        OauthComponent oauth = host.getComponent(OauthComponent.class);
        OauthIntegrationKey key = register(3L, "secret-1");
        // An unknown code is refused with this message and leaves the integration disabled.
        AuthorizationException refused = assertThrows(AuthorizationException.class,
                () -> oauth.requestNewOauthToken(3L, provider.getTokenUrl(), PLUGIN, "a-code-never-issued", "user-9"));
        assertEquals("Auth Token Request Failed", refused.getMessage());
        assertDetails(false, "", oauth.getIntegrationDetails(key));

        // Same subscription, wrong secret: even a valid code fails and nothing is stored.
        register(3L, "wrong-secret");
        String code = provider.issueCode("client-1");
        assertThrows(AuthorizationException.class, () -> oauth.requestNewOauthToken(3L, provider.getTokenUrl(), PLUGIN, code, "user-9"));
        assertDetails(false, "", oauth.getIntegrationDetails(key));

        // Subscription 4 was never registered, which is reported separately.
        assertEquals("No Oauth integration registered", assertThrows(AuthorizationException.class,
                () -> oauth.requestNewOauthToken(4L, provider.getTokenUrl(), PLUGIN, code, "user-9")).getMessage());
    }

    @Test
    void apiTokens() {
        TokenService tokens = host.getComponent(TokenService.class);
        // Alice's user token and Bob's impersonation token share server subscription 10; the
        // second user token uses 11 and must not appear in lookups for 10.
        APIToken userToken = tokens.generateUserToken("laptop", "server-app", "client-app", "alice", 10L);
        String impersonation = tokens.generateImpersonationToken("sync", "server-app", "client-app", "bob", 10L, 20L);
        tokens.generateUserToken("other", "server-app", "client-app", "alice", 11L);

        // Both tokens on subscription 10, the one on 11 excluded.
        assertEquals(2, tokens.getAllTokensForServerApp("server-app", 10L).size());
        // Impersonation tokens are returned as a value string; only that one is on client
        // subscription 20.
        assertEquals(List.of(impersonation), tokens.getAllTokensForClientApp("client-app", 20L).stream().map(APIToken::getTokenValue).toList());
        assertEquals(List.of(userToken.getId()), tokens.getAllTokensForUser("alice", 10L).stream().map(APIToken::getId).toList());

        String value = userToken.getTokenValue();
        // Null filters match anything; a mismatch in server app, client app or user gives empty.
        assertEquals(userToken.getId(), tokens.authenticate(value, "server-app", "client-app", "alice").orElseThrow().getId());
        assertTrue(tokens.authenticate(value, null, null, null).isPresent());
        assertTrue(tokens.authenticate(value, "other-server", "client-app", "alice").isEmpty());
        assertTrue(tokens.authenticate(value, "server-app", "other-client", "alice").isEmpty());
        assertTrue(tokens.authenticate(value, "server-app", "client-app", "mallory").isEmpty());
        // An impersonation token authenticates for a user other than its creator.
        assertTrue(tokens.authenticate(impersonation, "server-app", "client-app", "carol").isPresent());
        assertTrue(tokens.authenticate("no-such-token", null, null, null).isEmpty());

        // Token values map back to their server subscription.
        assertEquals(Optional.of(10L), tokens.getServerSubscriptionIdForToken(value));
        assertEquals(Optional.empty(), tokens.getServerSubscriptionIdForToken("no-such-token"));
        assertTrue(tokens.isUserCreatorOfToken(userToken.getId(), "alice"));
        assertFalse(tokens.isUserCreatorOfToken(userToken.getId(), "bob"));
        assertFalse(tokens.isUserCreatorOfToken("no-such-id", "alice"));

        // Revocation removes the token from authentication and listings; the server count drops
        // from 2 to 1.
        tokens.revokeToken(userToken.getId());
        assertTrue(tokens.authenticate(value, "server-app", "client-app", "alice").isEmpty());
        assertTrue(tokens.getAllTokensForUser("alice", 10L).isEmpty());
        assertEquals(1, tokens.getAllTokensForServerApp("server-app", 10L).size());
    }
}
