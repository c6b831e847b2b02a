/*
 * Picks one of two strategies per request: a request carrying a RequestPayload attribute gets the
 * cloud strategy, and any other request gets the server strategy.
 */
package org.cyvino.plugins.techtimecore.api.cloud;

import jakarta.servlet.http.HttpServletRequest;

public abstract class StrategyFactory<S, CS extends S, SS extends S> {
    protected CS cloudStrategy;
    protected SS serverStrategy;

    public StrategyFactory(CS cloudStrategy, SS serverStrategy) {
        this.cloudStrategy = cloudStrategy;
        this.serverStrategy = serverStrategy;
    }

    public S get(HttpServletRequest request) {
        RequestPayload payload = RequestPayload.extract(request);
        if (payload == null) {
            return serverStrategy;
        }
        return cloudStrategy;
    }
}
