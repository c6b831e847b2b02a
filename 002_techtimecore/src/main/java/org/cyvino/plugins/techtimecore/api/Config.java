package org.cyvino.plugins.techtimecore.api;

/**
 * Configuration properties
 *
 */
public interface Config {

    /**
     * @return Core framework version string, e.g. '1.0'
     */
    String getVersion();
}
