// Stand-in for the host's API (Confluence and its platform libraries): only the members that the plug-ins and the host stand-in call.
package com.atlassian.security.random;

import java.security.SecureRandom;
import java.util.Base64;

public final class DefaultSecureTokenGenerator {
    private static final DefaultSecureTokenGenerator INSTANCE = new DefaultSecureTokenGenerator();

    private final SecureRandom random = new SecureRandom();

    private DefaultSecureTokenGenerator() {
    }

    public static DefaultSecureTokenGenerator getInstance() {
        return INSTANCE;
    }

    /** 160 random bits, URL-safe Base64. */
    public String generateToken() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
