package org.cyvino.plugins.techtimecore.api.cloud;

import java.io.IOException;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Outgoing calls from the app back to the host product; the methods differ in whose identity the
 * request carries. The synchronous methods return a CloseableHttpResponse, which the caller is
 * expected to close.
 */
public interface ProductCallback {

    /**
     * Call the target URI, specifying that the JWT in it should be used to impersonate the given user.
     *
     * @param request        to call with
     * @param impersonatedId the id of the user to impersonate.
     * @return response to the call
     */
    CloseableHttpResponse makeRequestImpersonatingUser(HttpRequestBase request, String impersonatedId) throws AuthorizationException, IOException;

    /**
     * Call the target URI **NOT** impersonating a user so not specifying a JWT.
     *
     * @param request to call with
     * @return response to the call
     */
    CloseableHttpResponse makeRequestAsApp(HttpRequestBase request) throws AuthorizationException, IOException;

    /**
     * Call the target URI specifying that the JWT in it should be used to act as the original user
     * that caused the current request to be made.
     *
     * @param request to call with
     * @return response to the call
     */
    CloseableHttpResponse makeRequestAsUser(HttpRequestBase request) throws AuthorizationException, IOException;

    /**
     * Call the target URI asynchronously.
     *
     * @param request  to call with
     * @param callback future for the response
     */
    void makeAsyncRequest(HttpRequestBase request, Future<HttpResponse> callback) throws AuthorizationException;
}
