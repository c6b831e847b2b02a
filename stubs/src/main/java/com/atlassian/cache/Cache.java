// Stand-in for the host's API (Confluence and its platform libraries): only the members that the plug-ins and the host stand-in call.
package com.atlassian.cache;

public interface Cache<K, V> {
    /** The cached value, loaded through the cache's loader on a miss. */
    V get(K key);

    void remove(K key);
}
