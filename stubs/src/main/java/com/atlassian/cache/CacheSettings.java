// Stand-in for the host's API (Confluence and its platform libraries): only the members that the plug-ins and the host stand-in call.
package com.atlassian.cache;

public class CacheSettings {
    private final Long expireAfterWriteMillis;

    CacheSettings(Long expireAfterWriteMillis) {
        this.expireAfterWriteMillis = expireAfterWriteMillis;
    }

    /** Null when entries never expire. */
    public Long getExpireAfterWrite() {
        return expireAfterWriteMillis;
    }
}
