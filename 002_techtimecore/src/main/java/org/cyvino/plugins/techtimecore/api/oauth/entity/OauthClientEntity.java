package org.cyvino.plugins.techtimecore.api.oauth.entity;

import net.java.ao.Entity;

/**
 * Represents an OAuth Client instance that an add-on communicates with
 */
public interface OauthClientEntity extends Entity
{
    /**
     * Sets the subscription id associated to this entity
     *
     * @param id
     */
    void setSubscriptionId(long id);

    /**
     * Gets the subscription id associated with this entity
     *
     * @return the ID
     */
    long getSubscriptionId();

    /**
     * Sets the integration URL associated with this entity
     *
     * @param integrationUrl to set
     */
    void setIntegrationTokenUrl(String integrationUrl);

    /**
     * Gets the integration URL associated with this entity
     *
     * @return the integration URL
     */
    String getIntegrationTokenUrl();

    /**
     * Sets the revoke URL for this entity
     *
     * @param url to set
     */
    void setRevokeUrl(String url);

    /**
     * Gets the revoke URL for this entity
     *
     * @return the URL
     */
    String getRevokeUrl();

    /**
     * Sets the plugin key associated to this entity
     *
     * @param pluginKey to set
     */
    void setPluginKey(String pluginKey);

    /**
     * Gets the plugin key associated to this entity
     *
     * @return the plugin key
     */
    String getPluginKey();

    /**
     * Sets the ID of the client associated to this entity
     *
     * @param clientId to set
     */
    void setClientId(String clientId);

    /**
     * Gets the ID of the client associated to this entity
     *
     * @return the client ID
     */
    String getClientId();

    /**
     * Gets the OAuth access token associated with this entity
     *
     * @return the OAuth access token for the specified entity
     */
    String getAccessToken();

    /**
     * Sets the OAuth access token associated with this entity
     *
     * @param accessToken to set
     */
    void setAccessToken(String accessToken);

    /**
     * Gets the OAuth refresh token associated with this entity
     *
     * @return the OAuth refresh token for the specified entity
     */
    String getRefreshToken();

    /**
     * Sets the OAuth refresh token associated with this entity
     *
     * @param refreshToken to set
     */
    void setRefreshToken(String refreshToken);

    /**
     * Gets the OAuth shared secret associated with this entity
     *
     * @return the OAuth shared secret for the specified entity
     */
    String getSharedSecret();

    /**
     * Sets the OAuth shared secret associated with this entity
     *
     * @param sharedSecret to set
     */
    void setSharedSecret(String sharedSecret);

    /**
     * Gets the current users redirect URI after successful authentication
     *
     * @return the URI for the specified entity
     */
    String getRedirectUri();

    /**
     * Sets the redirect URI associated with this entity
     *
     * @param redirectUri to set
     */
    void setRedirectUri(String redirectUri);

    /**
     * Sets OAuth access token expiry as a timestamp.
     *
     * @param timestamp to set
     */
    void setExpiryTimestamp(long timestamp);

    /**
     * Gets OAuth access token expiry timestamp
     *
     * @return Timestamp (milliseconds)
     */
    long getExpiryTimestamp();

    /**
     * Gets the Auth user key associated with the OAuth current user
     *
     * @return the Auth user key
     */
    String getAuthUserKey();

    /**
     * Sets the Auth user key associated with the OAuth current user
     *
     * @param authUserKey key to set
     */
    void setAuthUserKey(String authUserKey);
}
