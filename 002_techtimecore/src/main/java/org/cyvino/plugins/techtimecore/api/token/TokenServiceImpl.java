/*
 * Stores, lists, checks and revokes API tokens as Active Objects APIToken rows. Both generate
 * methods insert a row with a fresh UUID id and a random secret value. They differ in whether
 * impersonation is allowed and whether a client subscription id is written. The list methods
 * filter rows by app key, subscription and flags. authenticate looks a token up by value inside a
 * transaction, tests each non-null claim in turn and stamps the last-used time on success.
 * Revoking only clears the valid flag, so the row stays and the queries that test IS_VALID skip
 * it.
 */
package org.cyvino.plugins.techtimecore.api.token;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.security.random.DefaultSecureTokenGenerator;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.plugins.techtimecore.api.token.entity.APIToken;

/**
 * Registered as the Spring bean "tokenService" and exported as a service, so other components
 * obtain it through the TokenService interface.
 */
@Component("tokenService")
@ExportAsService
public class TokenServiceImpl implements TokenService {

    private static final Logger log = LoggerFactory.getLogger(TokenServiceImpl.class);


    /**
     * Used for every create and find; only authenticate runs its work through transactionTemplate.
     */
    private final ActiveObjects ao;
    private final TransactionTemplate transactionTemplate;

    @Autowired
    public TokenServiceImpl(final ActiveObjects ao,
                            final TransactionTemplate transactionTemplate) {
        this.ao = ao;
        this.transactionTemplate = transactionTemplate;

    }

    /**
     * Returns the whole entity, while generateImpersonationToken returns only the value; no
     * CLIENT_SUBSCRIPTION_ID is written for user tokens.
     */
    @Override
    public APIToken generateUserToken(final String label,
                                     final String serverAppKey,
                                     final String clientAppKey,
                                     final String userKey,
                                     final long serverSubscriptionId) {
        // Only label and server key are logged, never the secret value.
        log.info("Generating new user token with label: {}, serverAppKey: {}", label, serverAppKey);
        // The secret is separate from the UUID row id, so revokeToken and isUserCreatorOfToken can
        // refer to a token by id without handling its secret.
        final String secureToken = DefaultSecureTokenGenerator.getInstance().generateToken();

        // Every NotNull column of APIToken (ID, TOKEN_VALUE, SERVER_APP_KEY, USER_ID,
        // SERVER_SUBSCRIPTION_ID) is supplied here; CREATED_TIMESTAMP is epoch milliseconds.
        return ao.create(APIToken.class,
                new DBParam("ID", UUID.randomUUID().toString()),
                new DBParam("TOKEN_VALUE", secureToken),
                new DBParam("SERVER_APP_KEY", serverAppKey),
                new DBParam("CLIENT_APP_KEY", clientAppKey),
                new DBParam("ALLOW_IMPERSONATION", false),
                new DBParam("USER_ID", userKey),
                new DBParam("LABEL", label),
                new DBParam("CREATED_TIMESTAMP", System.currentTimeMillis()),
                new DBParam("SERVER_SUBSCRIPTION_ID", serverSubscriptionId),
                new DBParam("IS_VALID", true));

    }


    /**
     * Same row shape as a user token, but ALLOW_IMPERSONATION is true, which makes authenticate
     * accept any claimed account id; the client subscription id is stored as well.
     */
    @Override
    public String generateImpersonationToken(final String label,
                                           final String serverAppKey,
                                           final String clientAppKey,
                                           final String userKey,
                                           final long serverSubscriptionId,
                                          final long clientSubscriptionId) {
        log.info("Generating new impersonating (app) token with label: {}, serverAppKey: {}", label, serverAppKey);
        final String secureToken = DefaultSecureTokenGenerator.getInstance().generateToken();




        final APIToken result = ao.create(APIToken.class,
                new DBParam("ID", UUID.randomUUID().toString()),
                new DBParam("TOKEN_VALUE", secureToken),
                new DBParam("SERVER_APP_KEY", serverAppKey),
                new DBParam("CLIENT_APP_KEY", clientAppKey),
                new DBParam("ALLOW_IMPERSONATION", true),
                new DBParam("USER_ID", userKey),
                new DBParam("LABEL", label),
                new DBParam("CREATED_TIMESTAMP", System.currentTimeMillis()),
                new DBParam("SERVER_SUBSCRIPTION_ID", serverSubscriptionId),
                new DBParam("CLIENT_SUBSCRIPTION_ID", clientSubscriptionId),
                new DBParam("IS_VALID", true));

        // Only the secret value is handed back, not the entity.
        return result.getTokenValue();

    }

    /**
     * Revoked tokens are excluded; Arrays.asList wraps the found array in a fixed-size list, so
     * callers cannot add or remove, and no match gives an empty list.
     */
    @Override
    public List<APIToken> getAllTokensForServerApp(final String serverAppKey,final long serverSubscriptionId) {
        return Arrays.asList(ao.find(APIToken.class, Query.select()
                .where("SERVER_APP_KEY = ? AND SERVER_SUBSCRIPTION_ID = ? AND IS_VALID = TRUE", serverAppKey, serverSubscriptionId)));
    }

    /**
     * Unlike the server and user queries, there is no IS_VALID filter here, so revoked tokens are
     * included.
     */
    @Override
    public List<APIToken> getAllTokensForClientApp(final String clientAppKey, final long clientSubscriptionId) {
        return Arrays.asList(ao.find(APIToken.class, Query.select()
                .where("CLIENT_APP_KEY = ? AND CLIENT_SUBSCRIPTION_ID = ?", clientAppKey, clientSubscriptionId)));
    }

    /**
     * Impersonation tokens are excluded even when their USER_ID matches, as are revoked ones.
     */
    @Override
    public List<APIToken> getAllTokensForUser(final String userId, final long serverSubscriptionId) {
        return Arrays.asList(ao.find(APIToken.class, Query.select()
                .where("USER_ID = ? AND SERVER_SUBSCRIPTION_ID = ? AND ALLOW_IMPERSONATION = FALSE AND IS_VALID = TRUE", userId, serverSubscriptionId)));
    }

    /**
     * Checks run in order (found, unique, valid, server key, client key, account) and the first
     * failure returns empty. A null claim skips its check, so authenticate(value, null, null,
     * null) accepts any valid token. For example, a non-impersonation token for "u1" claimed for
     * "u2" fails, but the same token with ALLOW_IMPERSONATION true passes.
     */
    @Override
    public Optional<APIToken> authenticate(final String claimedToken,
                                                   @Nullable final String claimedServerAppKey,
                                                   @Nullable final String claimedClientAppKey,
                                                   @Nullable final String claimedAccountId) {

        // The lookup and the last-used save happen in one transaction.
        return transactionTemplate.execute(() -> {
           final APIToken[] found = ao.find(APIToken.class, Query.select().where("TOKEN_VALUE = ?", claimedToken));
            if (found.length == 0) {
                log.info("Attempt to authenticate with token for account: {}, but no token found with matching value",
                        claimedAccountId);
                return Optional.empty();
            }

            // Duplicate values count as a failure rather than one being picked.
            if (found.length > 1) {
                log.error("More than one token found with the supplied value, token value should be unique");
                return Optional.empty();
            }

            final APIToken existingToken = found[0];

            if (!existingToken.getIsValid()) {
                log.info("Attempt to authenticate with token that has been invalidated");
                return Optional.empty();
            }

            if (claimedServerAppKey != null) {
                if (!Objects.equals(existingToken.getServerAppKey(), claimedServerAppKey)) {
                    log.info("Attempt to authenticate with valid token, but server app key does not match: claimed: {}, actual: {}",
                            claimedServerAppKey,
                            existingToken.getServerAppKey());
                    return Optional.empty();
                }
            }

            // The client key has no NotNull constraint; Objects.equals copes with a null stored
            // key, which then never matches a non-null claim.
            if (claimedClientAppKey != null) {
                if (!Objects.equals(existingToken.getClientAppKey(), claimedClientAppKey)) {
                    log.info("Attempt to authenticate with valid token, but client app key does not match: claimed: {}, actual: {}",
                            claimedClientAppKey,
                            existingToken.getClientAppKey());
                    return Optional.empty();
                }
            }

            if (claimedAccountId != null) {
                // An impersonation token skips the user comparison entirely.
                if (!existingToken.isAllowImpersonation() && !existingToken.getUserId().equals(claimedAccountId)) {
                    log.info("Attempt to authenticate with valid token, but token does not allow impersonation and userId does not match: " +
                            "claimed: {}, actual: {}",
                            claimedAccountId,
                            existingToken.getUserId());
                    return Optional.empty();
                }
            }
            log.debug("User authenticated with valid token: account id: {}, server: {}, client: {}", claimedAccountId, existingToken.getServerAppKey(), claimedClientAppKey);
            // Only a successful authentication updates last-used; save() writes the change to the
            // row.
            existingToken.setLastUsedTimestamp(System.currentTimeMillis());
            existingToken.save();

            return Optional.of(existingToken);
        });


    }

    /**
     * Resolves by value alone, outside a transaction, without the validity or claim checks that
     * authenticate applies.
     */
    @Override
    public Optional<Long> getServerSubscriptionIdForToken(final String claimedToken) {
        final APIToken[] found = ao.find(APIToken.class, Query.select().where("TOKEN_VALUE = ?", claimedToken));
        if (found.length == 0) {
            log.info("Attempt to get instance associated with token, but token was not found");
            return Optional.empty();
        }
        if (found.length > 1) {
            log.error("Attempt to get instance associated with token, but more than one token found; Token value should be unique");
            return Optional.empty();
        }

        final APIToken existingToken = found[0];

        return Optional.of(existingToken.getServerSubscriptionId());
    }

    /**
     * Looks up by row id, not token value, ignores validity and compares only the first row; an
     * unknown id gives false.
     */
    @Override
    public boolean isUserCreatorOfToken(final String id, final String userId) {
        final APIToken[] found = ao.find(APIToken.class, Query.select().where("ID = ?", id));
        if (found == null || found.length == 0) {
            log.warn("Attempt to verify user for token with ID: {}, but no token found", id);
            return false;
        }
        final APIToken token = found[0];

        return token.getUserId().equals(userId);
    }

    /**
     * Soft revoke: the row is kept with IS_VALID false so authenticate rejects it. An unknown id
     * logs a warning and returns, and revoking twice changes nothing.
     */
    @Override
    public void revokeToken(final String id) {
        final APIToken[] found = ao.find(APIToken.class, Query.select().where("ID = ?", id));
        if (found.length == 0) {
            log.warn("Attempt to invalidate token with id: {}, but token not found", id);
            return;
        }
        // The assert only runs when JVM assertions are enabled; otherwise the first row found is
        // revoked.
        assert found.length == 1 : "Token ID should be unique";

        final APIToken existing = found[0];
        existing.setIsValid(false);
        existing.save();
    }
}
