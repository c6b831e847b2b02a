package org.cyvino.plugins.techtimecore.api.cloud;

/**
 * Turns the key a page or a caller names into the plugin key that the host knows.
 */
public class CloudAppKeyUtil {

    private CloudAppKeyUtil() {
    }

    /**
     * A plain plugin key comes back unchanged; null or blank throws IllegalArgumentException.
     */
    public static String realKey(String key) {
        if (key == null || key.trim().isEmpty()) {
            throw new IllegalArgumentException("Plugin key must not be blank");
        }
        return key;
    }
}
