/*
 * Keeps OAuth client registrations in Active Objects, keyed by subscription id, token URL and
 * plugin key, and serves their access tokens through a cluster cache. The cache loader reads the
 * stored row and, when the token is near expiry, calls the token endpoint with the refresh grant
 * and saves the new tokens. registerIntegration creates or updates a row first.
 * requestNewOauthToken then exchanges an auth code for tokens and evicts the cache entry, so the
 * next getAccessToken loads the new token. revokeAccessToken calls the revocation URL, deletes the
 * row and evicts the entry. makeTokenRequest is the single HTTP path for both grant types.
 */
package org.cyvino.plugins.techtimecore.api.oauth;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.plugins.techtimecore.api.cloud.AuthorizationException;
import org.cyvino.plugins.techtimecore.api.oauth.entity.OauthClientEntity;
import org.cyvino.plugins.techtimecore.api.oauth.entity.OauthIntegrationDetails;
import org.cyvino.plugins.techtimecore.api.oauth.entity.OauthIntegrationKey;
import org.cyvino.plugins.techtimecore.api.oauth.entity.OauthTokenResponseEntity;

/**
 * The oauth component is responsible for keeping track of the Oauth status of integrations, and managing the storage of the information.
 * It stores information about the oauth integration in the DB, and also stores any Oauth tokens received from the login process.
 * When a stored token is close to its expiry time, it is refreshed automatically on load.
 * Tokens are cached so the data is only loaded from the db if the cache is empty.
 * The calling component, therefore does not need to know about the cache and no java component needs to handle the cache itself.
 */
@Component("oauthComponent")
@ExportAsService
public class OauthComponent {

    public static final Logger log = LoggerFactory.getLogger(OauthComponent.class);
    public static final String APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";
    public static final String CONTENT_TYPE = "content-type";
    /**
     * Shared by revocation and token requests: connect and socket reads time out after 5 seconds,
     * and pooled connections are kept for at most 20 seconds.
     */
    private final CloseableHttpClient client = HttpClientBuilder.create()
            .setConnectionTimeToLive(20, TimeUnit.SECONDS)
            .setDefaultSocketConfig(SocketConfig.custom()
                    .setSoTimeout(5000)
                    .build())
            .setDefaultRequestConfig(RequestConfig.custom()
                    .setConnectTimeout(5000)
                    .setSocketTimeout(5000)
                    .build())
            .build();

    private final Gson gson;

    private final TransactionTemplate transactionTemplate;
    private final ActiveObjects ao;
    /**
     * An empty Optional is a real cached value, so a missing or failed token stays cached until it
     * expires or is removed.
     */
    private final Cache<OauthIntegrationKey, Optional<String>> oauthTokenCache;

    @Autowired
    public OauthComponent(TransactionTemplate transactionTemplate, ActiveObjects ao, CacheManager cacheManager) {
        this.transactionTemplate = transactionTemplate;
        this.ao = ao;
        this.gson = new Gson();
        // Misses are filled by loadTokenFromDb. Entries expire 14 minutes after being written, and
        // the refresh window in loadTokenFromDb is sized against this 14 minutes. Replication by
        // invalidation makes other nodes drop their copy and reload it instead of receiving the
        // value.
        this.oauthTokenCache = cacheManager.getCache("org.cyvino.plugins.techtimecore.api.oauth.OauthComponent.cache",
                new CacheLoader<OauthIntegrationKey, Optional<String>>() {
                    @Override
                    @Nonnull
                    public Optional<String> load(@Nonnull OauthIntegrationKey key) {
                        return OauthComponent.this.loadTokenFromDb(key);
                    }
                },
                new CacheSettingsBuilder()
                        .expireAfterWrite(14, TimeUnit.MINUTES)
                        .replicateViaInvalidation()
                        .build());
    }

    /**
     * Connected means a row exists with a non-empty access token. Both a missing row and a row
     * without a token give (false, ""), and the user key is exposed only when connected.
     */
    public OauthIntegrationDetails getIntegrationDetails(OauthIntegrationKey key) {
        return getIntegration(key.getSubscriptionId(), key.getIntegrationKey(), key.getPluginKey())
                .map(v -> {
                    if (Strings.isNullOrEmpty(v.getAccessToken())) {
                        return new OauthIntegrationDetails(false, "");
                    }
                    return new OauthIntegrationDetails(true, v.getAuthUserKey());
                })
                .orElse(new OauthIntegrationDetails(false, ""));
    }

    /**
     * On a miss this runs the loader, which opens a transaction and may make a blocking refresh
     * request bounded by the client timeouts.
     */
    public Optional<String> getAccessToken(OauthIntegrationKey oauthIntegrationKey) {
        return oauthTokenCache.get(oauthIntegrationKey);
    }

    public void revokeAccessToken(OauthIntegrationKey integrationKey) {
        // The lookup, HTTP call and deletion run in one transaction. If no row matches, nothing
        // happens.
        transactionTemplate.execute(() -> {
            getIntegration(integrationKey.getSubscriptionId(), integrationKey.getIntegrationKey(), integrationKey.getPluginKey())
                    .ifPresent(v -> {
                        log.debug("Integration found, starting request to revoke token");
                        HttpPost post = new HttpPost(v.getRevokeUrl());
                        List<NameValuePair> revokeRequestParams = Arrays.asList(
                                new BasicNameValuePair("token_type_hint", "access_token"),
                                new BasicNameValuePair("client_id", v.getClientId()),
                                new BasicNameValuePair("client_secret", v.getSharedSecret()),
                                new BasicNameValuePair("token", v.getAccessToken())
                        );
                        // Remote revocation failures are only logged. The row is deleted
                        // regardless, so the local state is cleared even when the server did not
                        // confirm.
                        try {
                            post.setEntity(new UrlEncodedFormEntity(revokeRequestParams));
                            post.setHeader(CONTENT_TYPE, APPLICATION_X_WWW_FORM_URLENCODED);
                            try (
                                    CloseableHttpResponse response = client.execute(post)
                            ) {
                                int statusCode = response.getStatusLine().getStatusCode();
                                if (statusCode != 200) {
                                    log.error("Response code for revoke request: {}, continuing to delete anyway ", statusCode);
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            log.error("Error encoding token revocation request, continuing to delete anyway", e);
                        } catch (IOException e) {
                            log.error("Error during token revocation request, still deleting token from db", e);
                        }
                        // Deletes the row and then evicts the cache entry. A later getAccessToken
                        // reloads, finds no row and caches an empty result.
                        ao.delete(v);
                        oauthTokenCache.remove(integrationKey);
                        log.debug("Finished revoking oauth token for integration: {} and subscription {}", integrationKey.getPluginKey(), integrationKey.getSubscriptionId());
                    });
            return null;
        });
    }

    /**
     * Also called directly, which bypasses the cache, but it can still perform a refresh and save
     * the row.
     */
    public Optional<String> loadTokenFromDb(OauthIntegrationKey oauthIntegrationKey) {
        return transactionTemplate.execute(() -> {
            long subscriptionId = oauthIntegrationKey.getSubscriptionId();
            String integrationUrl = oauthIntegrationKey.getIntegrationKey();
            return getIntegration(subscriptionId, integrationUrl, oauthIntegrationKey.getPluginKey())
                    .flatMap(entity -> {
                        long expiry = entity.getExpiryTimestamp();

                        // registerIntegration never sets the expiry, so zero marks a row that has
                        // client details but no token yet.
                        if (expiry == 0L) {
                            log.error("Integration registered, but not token yet for subscription id: {} and integration: {}", subscriptionId, integrationUrl);
                            return Optional.empty();
                        }
                        // Refresh when the token expires within the 14 minutes that the cache
                        // keeps it, plus 54 seconds
                        if (System.currentTimeMillis() > entity.getExpiryTimestamp() - TimeUnit.MINUTES.toMillis(14) - 54000L) {
                            // Reached when now > expiry − 894,000 ms (840,000 + 54,000). For
                            // example, a token expiring in 10 minutes is refreshed here. One
                            // expiring in 20 minutes is returned as stored and may be cached for
                            // up to 14 minutes, still 6 minutes before it expires.
                            log.debug("Found access token but expiry timestamp is: {}, attempting to refresh oauth token", entity.getExpiryTimestamp());
                            try {
                                // The refreshed token is saved to the row and becomes the cache
                                // value. A failed refresh yields an empty result, which is cached
                                // in the same way.
                                return refreshAccessToken(entity);
                            } catch (AuthorizationException e) {
                                log.error("Error refreshing oauth token", e);
                                return Optional.empty();
                            }
                        }
                        log.debug("Successfully found access token");
                        return Optional.of(entity.getAccessToken());
                    });
        });
    }

    /**
     * When several rows share the three key columns, the first row returned by the query is used.
     */
    private Optional<OauthClientEntity> getIntegration(long subscriptionId, String integration, String pluginKey) {
        OauthClientEntity found[] = ao.find(OauthClientEntity.class, Query.select().where("SUBSCRIPTION_ID = ? AND INTEGRATION_TOKEN_URL = ? AND PLUGIN_KEY = ?", subscriptionId, integration, pluginKey));
        log.debug("Found {} matching oauthclient entities in db", found.length);
        if (found.length == 0) {
            return Optional.empty();
        } else {
            return Optional.of(found[0]);
        }
    }

    /**
     * Takes an auth code, requests the access and refresh tokens, stores them and returns the access token
     */
    public Optional<String> requestNewOauthToken(long subscriptionId, String integration, String pluginKey, String authCode, String authUserKey) throws AuthorizationException {
        // Throws AuthorizationException when no registration exists or the token endpoint returns
        // nothing usable. The auth code is passed through, so the authorization_code grant is
        // used.
        OauthClientEntity oauthIntegration = getIntegration(subscriptionId, integration, pluginKey).orElseThrow(() -> new AuthorizationException("No Oauth integration registered"));

        OauthTokenResponseEntity response = makeTokenRequest(oauthIntegration, authCode).orElseThrow(() -> new AuthorizationException("Auth Token Request Failed"));

        oauthIntegration.setAccessToken(response.getAccessToken());
        oauthIntegration.setRefreshToken(response.getRefreshToken());
        oauthIntegration.setAuthUserKey(authUserKey);
        // The stored expiry is the response's predicted timestamp, which later drives the refresh
        // check in loadTokenFromDb.
        oauthIntegration.setExpiryTimestamp(response.getPredictedExpiryTimestamp());
        oauthIntegration.save();
        // Eviction replaces any cached empty result or old token. The next getAccessToken reloads
        // from the row just saved.
        oauthTokenCache.remove(new OauthIntegrationKey(integration, pluginKey, subscriptionId));
        return Optional.ofNullable(response.getAccessToken());
    }

    /**
     * Passing a null code selects the refresh_token grant. No eviction is done here, because when
     * called from the loader the returned token becomes the cache entry.
     */
    private Optional<String> refreshAccessToken(@Nonnull OauthClientEntity integration) throws AuthorizationException {
        OauthTokenResponseEntity response = makeTokenRequest(integration, null).orElseThrow(() -> new AuthorizationException("Refresh Token Request Failed"));

        integration.setAccessToken(response.getAccessToken());
        integration.setRefreshToken(response.getRefreshToken());
        integration.setExpiryTimestamp(response.getPredictedExpiryTimestamp());
        integration.save();
        return Optional.ofNullable(response.getAccessToken());
    }

    /**
     * Upserts by subscription id, token URL and plugin key. On re-registration it overwrites the
     * client id, secret, redirect URI and revocation URL while leaving stored tokens and expiry
     * untouched.
     */
    public void registerIntegration(
            long subscriptionId,
            @Nonnull String integrationTokenUrl,
            @Nonnull String revocationUrl,
            @Nonnull String pluginKey,
            @Nonnull String clientId,
            @Nonnull String secret,
            @Nonnull String redirectUri) {
        transactionTemplate.execute(() -> {
            OauthClientEntity found[] = ao.find(OauthClientEntity.class, Query.select().where("SUBSCRIPTION_ID = ? AND INTEGRATION_TOKEN_URL = ? AND PLUGIN_KEY = ?", subscriptionId, integrationTokenUrl, pluginKey));
            OauthClientEntity result;
            if (found.length == 0) {
                // Only the three key columns are set at creation; the remaining fields are filled
                // below before the single save.
                result = ao.create(OauthClientEntity.class,
                        new DBParam("SUBSCRIPTION_ID", subscriptionId),
                        new DBParam("INTEGRATION_TOKEN_URL", integrationTokenUrl),
                        new DBParam("PLUGIN_KEY", pluginKey)
                );
            } else {
                result = found[0];
            }
            result.setClientId(clientId);
            result.setSharedSecret(secret);
            result.setRedirectUri(redirectUri);
            result.setRevokeUrl(revocationUrl);
            result.save();
            return null;
        });
    }

    /**
     * Errors are logged and returned as an empty Optional; this method never throws. A non-null
     * code selects the authorization_code grant, otherwise the row's refresh token is sent.
     */
    public Optional<OauthTokenResponseEntity> makeTokenRequest(@Nonnull OauthClientEntity integration, @Nullable String firstAuthCode) {
        log.debug("Making request to generate new token");
        HttpPost post = new HttpPost(integration.getIntegrationTokenUrl());
        NameValuePair codeParam;
        NameValuePair grantType;
        if (firstAuthCode != null) {
            codeParam = new BasicNameValuePair("code", firstAuthCode);
            grantType = new BasicNameValuePair("grant_type", "authorization_code");
        } else {
            String refreshToken = integration.getRefreshToken();
            // A row that never completed the code exchange has no refresh token, so refreshing it
            // fails here without any HTTP call.
            if (refreshToken == null) {
                log.error("Tried to refresh oauth token, but no refresh token in db");
                return Optional.empty();
            }
            codeParam = new BasicNameValuePair("refresh_token", refreshToken);
            grantType = new BasicNameValuePair("grant_type", "refresh_token");
        }

        List<NameValuePair> authRequestParams = Arrays.asList(
                new BasicNameValuePair("client_id", integration.getClientId()),
                new BasicNameValuePair("client_secret", integration.getSharedSecret()),
                new BasicNameValuePair("redirect_uri", integration.getRedirectUri()),
                grantType,
                codeParam
        );
        try {
            post.setEntity(new UrlEncodedFormEntity(authRequestParams));
        } catch (UnsupportedEncodingException e) {
            log.error("Unsupported encoding when creating an oauth token request");
            return Optional.empty();
        }

        post.setHeader(CONTENT_TYPE, APPLICATION_X_WWW_FORM_URLENCODED);

        // Taken before the request is sent and stamped onto the parsed entity as its creation
        // time.
        long requestTime = System.currentTimeMillis();
        try (
                CloseableHttpResponse authResponse = client.execute(post)
        ) {
            int status = authResponse.getStatusLine().getStatusCode();
            // Any status other than 200, including other 2xx codes, is treated as a failure.
            if (status != 200) {
                log.error("Non standard response from  the token request, with error code: {}", status);
                return Optional.empty();
            }


            OauthTokenResponseEntity entity;
            try {
                String responseJson = EntityUtils.toString(authResponse.getEntity());
                entity = gson.fromJson(responseJson, OauthTokenResponseEntity.class);
                // Gson returns null for an empty body rather than throwing, so this check covers
                // that case.
                if (entity == null) {
                    log.error("Error parsing response JSON from the token request, empty entity returned, original string is: {} ", responseJson);
                    return Optional.empty();
                }
                entity.setCreatedTimeStamp(requestTime);
            } catch (JsonSyntaxException | JsonIOException | IOException e) {
                log.error("Error parsing response JSON from the token request", e);
                return Optional.empty();
            }
            log.debug("Returning valid oauth token");
            return Optional.of(entity);
        } catch (IOException e) {
            log.error("IO Exception in authresponse check", e);
            return Optional.empty();
        }
    }

}
