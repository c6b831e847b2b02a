/*
 * Immutable, serializable key that names an OAuth client by its integration key, plugin key and
 * subscription id, with equality and hashing over all three so it can be used as a map or cache
 * key.
 */
package org.cyvino.plugins.techtimecore.api.oauth.entity;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A key to identify a OAuth Client
 */
public class OauthIntegrationKey implements Serializable
{
    private static final long serialVersionUID = 5820902439202763285L;
    private final String integrationKey;
    private final String pluginKey;
    private final long subscriptionId;

    public OauthIntegrationKey(@Nonnull String integrationKey, @Nonnull String pluginKey, long subscriptionId)
    {
        this.integrationKey = integrationKey;
        this.pluginKey = pluginKey;
        this.subscriptionId = subscriptionId;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // The exact-class test means an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;
        OauthIntegrationKey that = (OauthIntegrationKey) o;
        // The key strings are dereferenced directly, so a null key would throw here.
        return (subscriptionId == that.subscriptionId) &&
                (integrationKey.equals(that.integrationKey)) &&
                (pluginKey.equals(that.pluginKey));
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three fields that equals compares, so equal keys always give equal hash
        // codes.
        return Objects.hash(integrationKey, pluginKey, subscriptionId);
    }

    public String getIntegrationKey()
    {
        return integrationKey;
    }

    public String getPluginKey()
    {
        return pluginKey;
    }

    public long getSubscriptionId()
    {
        return subscriptionId;
    }
}
