/*
 * Active Objects entity for one API token row, keyed by a string ID rather than a generated
 * number. ID, token value, server key, user id and server subscription id are NotNull; client key,
 * client subscription id, label and the timestamps carry no such constraint.
 */
package org.cyvino.plugins.techtimecore.api.token.entity;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Unique;

public interface APIToken extends RawEntity <String> {
    @NotNull
    @PrimaryKey("ID")
    String getId();

    void setId(final String id);

    @NotNull
    long getServerSubscriptionId();

    void setServerSubscriptionId(long serverInstanceId);

    long getClientSubscriptionId();

    void setClientSubscriptionId(final long clientSubscriptionId);

    @NotNull
    String getServerAppKey();

    void setServerAppKey(final String serverAppKey);

    String getClientAppKey();

    void setClientAppKey(final String clientAppKey);

    /**
     * The unique constraint backs the single-match lookups by value in TokenServiceImpl.
     */
    @NotNull
    @Unique
    String getTokenValue();

    void setTokenValue(final String tokenValue);

    boolean isAllowImpersonation();

    void setIsAllowImpersonation(final boolean allowImpersonation);

    @NotNull
    String getUserId();

    void setUserId(final String userId);

    String getLabel();

    void setLabel(String label);

    long getCreatedTimestamp();

    void setCreatedTimestamp(final long createdTimestamp);

    /**
     * Epoch milliseconds, set only by a successful authenticate.
     */
    long getLastUsedTimestamp();

    void setLastUsedTimestamp(final long lastUsedTimestamp);

    boolean getIsValid();

    void setIsValid(final boolean isValid);


}
