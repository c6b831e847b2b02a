/*
 * Declares what a macro implementation must provide: checking a call's validity and licence,
 * reporting errors and messages, and rendering map iframes for a search or link and for address
 * lists, each in web, PDF and Word forms. It also supplies API keys, short links, default sizes
 * and the macro body. getDefaultMap is the single default method; it builds its URL from
 * getFrontendAPIKey and reports failures through sendError.
 */
package org.cyvino.plugins.googlemapsembed.api;

import java.io.IOException;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.springframework.lang.Nullable;

public interface MacroStrategy {

    boolean validateCall(Call call);

    boolean isLicenced(Call call);

    void sendError(String contentTemplate, Call call, Map<String, Object> contextParams);

    void sendLicenceError(Call call);

    void sendSimpleMessage(String message, Call call, Map<String, Object> params, Serializable... args);

    void renderSearchOrLinkIframe(Call call, Map<String, Object> params);

    void renderSearchOrLinkPDFIframe(Call call, Map<String, Object> params);

    void renderSearchOrLinkMSWordIframe(Call call, Map<String, Object> params);

    void renderListOfAddressesIframe(Call call, Map<String, Object> params);

    void renderListOfAddressesMSWordIframe(Call call, Map<String, Object> params);

    void renderListOfAddressesPDFIframe(Call call, Map<String, Object> params);

    Map<String, String> getInputParams(Call call);

    Map<String, String> getInputParamsForListOfAddresses(Call call);

    String getBackendAPIKey();

    String getFrontendAPIKey();

    /**
     * Callers must handle both a null result and an IOException.
     */
    @Nullable
    String getTinyURL(Call call) throws IOException;

    String getDefaultMapImageLocationWithCDN();

    String getMacroBody(Call call);

    /**
     * Returns an embed URL for the view endpoint with a fixed center and zoom, or null after
     * sendError when the URI cannot be built.
     */
    default String getDefaultMap(Call call, Map<String, String> input) {
        final String DEFAULT_ZOOM_LEVEL = "1";
        // A copy widened to Object values, as sendError expects; the caller's input map is left
        // unchanged.
        Map<String, Object> params = new HashMap<String, Object>(input);
        String mapUrl = null;
        try {
            URIBuilder uriBuilder = new URIBuilder("https://www.google.com/maps/embed/v1/view");
            uriBuilder.addParameter("center", "0,60");
            // The frontend key, not the backend key, goes into the URL.
            uriBuilder.addParameter("key", this.getFrontendAPIKey());
            uriBuilder.addParameter("zoom", DEFAULT_ZOOM_LEVEL);
            mapUrl = uriBuilder.build().toString();

        } catch (URISyntaxException e) {
            sendError("org.cyvino.confluence.plugins.googlemapsembed.unable.to.build.default.map", call, params);
        }
        return mapUrl;
    }

    String getDefaultHeightParameter();
    String getDefaultWidthParameter();

}
