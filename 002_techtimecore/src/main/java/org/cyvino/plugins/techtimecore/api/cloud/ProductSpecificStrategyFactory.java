package org.cyvino.plugins.techtimecore.api.cloud;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Allows a class to have a single entry point which it's delegating too by
 * switching on the type of product it comes from. This means that different
 * behaviour pathways can be followed depending on the product which is hosting
 * the plugin.
 * <p>
 * Requests that don't come from cloud get the server strategy.
 */
public abstract class ProductSpecificStrategyFactory<S, JCS extends S, CCS extends S, SS extends S> {
    /**
     * Exactly one strategy exists per product type, and every call to get returns one of these
     * shared instances.
     */
    protected CCS confluenceCloudStrategy;
    protected JCS jiraCloudStrategy;
    protected SS serverStrategy;

    public ProductSpecificStrategyFactory(JCS jiraCloudStrategy, CCS confluenceCloudStrategy, SS serverStrategy) {
        this.confluenceCloudStrategy = confluenceCloudStrategy;
        this.jiraCloudStrategy = jiraCloudStrategy;
        this.serverStrategy = serverStrategy;
    }

    public S get(HttpServletRequest request) {
        RequestPayload payload = RequestPayload.extract(request);
        // A request with no cloud payload is treated as server-hosted, so its host product is
        // never inspected.
        if (payload == null) {
            return serverStrategy;
        }
        final CloudPluginInfo.HostProduct host = payload.getHostProduct();
        // A cloud payload with no host product fails here rather than falling back to the server
        // strategy; switching on a null enum would otherwise throw NullPointerException.
        if (host == null){
            throw new IllegalStateException("No host product in cloud product payload");
        }
        switch (host) {
            case JIRA:
                return jiraCloudStrategy;
            case CONFLUENCE:
                return confluenceCloudStrategy;
            default:
                throw new IllegalStateException("Request for product specific strategy for unknown product: " + payload.getHostProduct());
        }

    }
}
