/*
 * Pulls the token from an Authorization header of the form "Bearer <token>", giving empty for a
 * missing header, a single word or another scheme.
 */
package org.cyvino.plugins.techtimecore.api.util;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BearerHelper{

    private static final Logger log = LoggerFactory.getLogger(BearerHelper.class);

    private static final String AUTHORIZATION = "Authorization";

    public static Optional<String> extractBearerToken(@Nonnull final HttpServletRequest request) {
        final String authHeader = request.getHeader(AUTHORIZATION);
        if (authHeader == null) {
            return Optional.empty();
        }

        // Only the second space-separated part is kept, so "Bearer abc extra" yields "abc".
        final String[] split = authHeader.split(" ");
        if (split.length < 2) {
            log.debug("Authorization header not in <name> <token> format");
            return Optional.empty();
        }

        final String authType = split[0];

        // The match is case-sensitive: "bearer abc" gives empty.
        if (!"Bearer".equals(authType)) {
            log.debug("Authorization header not Bearer auth");
            return Optional.empty();
        }

        final String token = split[1];
        return Optional.of(token);
    }
}
