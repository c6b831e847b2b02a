package org.cyvino.plugins.techtimecore.api.token;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.cyvino.plugins.techtimecore.api.token.entity.APIToken;

/**
 * Provides api token creation and authentication functionality
 */
public interface TokenService {

    /**
     * Generates a new API token associated with an end user
     * @param label The token label
     * @param serverAppKey The server app key
     * @param clientAppKey The client app key
     * @param userKey The user account id
     * @param serverSubscriptionId The server subscription id
     * @return The new token
     */
    APIToken generateUserToken(final String label,
                               final String serverAppKey,
                               final String clientAppKey,
                               final String userKey,
                               final long serverSubscriptionId);

    /**
     * Generates a new API token that can be used to impersonate any user for a given clientAppKey/serversubscriptionId
     * combination
     * @param label The token label
     * @param serverAppKey The server app key
     * @param clientAppKey The client app key
     * @param userKey The user account id
     * @param serverSubscriptionId The server subscription id
     * @param clientSubscriptionId The client subscription id
     * @return The value of the new token
     * **/
    String generateImpersonationToken(final String label,
                                      final String serverAppKey,
                                      final String clientAppKey,
                                      final String userKey,
                                      final long serverSubscriptionId,
                                      final long clientSubscriptionId);


    /**
     * Returns all valid tokens that have been created for a specific server app
     * @param serverSubscriptionId The server subscription id
     * @param serverAppKey The server app key
     * @return All valid tokens that have been created for server app
     */
    List<APIToken> getAllTokensForServerApp(final String serverAppKey, final long serverSubscriptionId);

    /**
     * Returns all tokens that have been created for a specific client add-on
     * @param clientAppKey The client app key
     * @param clientSubscriptionId the client add-on subscription id
     * @return a fixed-size list of all tokens for client-app
     */
    List<APIToken> getAllTokensForClientApp(final String clientAppKey, final long clientSubscriptionId);

    /**
     * Returns all valid, non-impersonation tokens that have been created for a specific user
     * @param userId The user account id
     * @param serverSubscriptionId The server subscription id
     */
    List<APIToken> getAllTokensForUser(final String userId, final long serverSubscriptionId);


    /**
     * Authenticate a token for a specific client/server instance and user (optional)
     * @param claimedToken The token to authenticate
     * @param claimedServerAppKey The claimed server app key
     * @param claimedClientAppKey The claimed client app key
     * @param claimedAccountId The claimed account id
     * @return The token that matches the supplied attributes
     */
    Optional<APIToken> authenticate(final String claimedToken,
                            @Nullable final String claimedServerAppKey,
                            @Nullable final String claimedClientAppKey,
                            @Nullable final String claimedAccountId);

    /**
     * Gets the server subscription id for a given token
     * @param claimedToken The claimed token
     * @return Returns the server subscription id associated with the claimed token
     */
    Optional<Long> getServerSubscriptionIdForToken(final String claimedToken);

    /**
     *
     * @return true if the user that created the supplied token id matches the supplied user id
     */
     boolean isUserCreatorOfToken(final String id, final String userId);

    /**
     * Invalidates the supplied token, so that it can no longer be used
     * @param id The token id
     */
    void revokeToken(final String id);




}
