// Host stand-in: the host's CacheManager on Guava's cache.
package stubs.host;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class HostCacheManager implements CacheManager {
    private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

    /** One cache a name: loads on a miss, expires after write as the settings say. */
    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> {
            CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
            // Only the expire-after-write setting is applied; other settings, such as a maximum
            // entry count, are ignored.
            if (settings.getExpireAfterWrite() != null) {
                builder.expireAfterWrite(settings.getExpireAfterWrite(), TimeUnit.MILLISECONDS);
            }
            LoadingCache<K, V> cache = builder.build(com.google.common.cache.CacheLoader.from(loader::load));
            return new Cache<K, V>() {
                @Override
                public V get(K key) {
                    return cache.getUnchecked(key);
                }

                @Override
                public void remove(K key) {
                    cache.invalidate(key);
                }
            };
        });
    }
}
