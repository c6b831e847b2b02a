package org.cyvino.plugins.googlemapsembed.api;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handles the logic for a macro call and delegates to the right implementation depending on if it's a PDF render, Word Render
 * or HTML Render (iFrame).
 */
@Component
public class MacroHandler
{
    public static final String HREF_PARAM = "href";
    public static final String SEARCH_PARAM = "search";
    public static final String LANGUAGE_PARAM = "language";
    public static final String MAPTYPE_PARAM = "maptype";
    public static final String ZOOM_PARAM = "zoom";

    private static final Logger log = LoggerFactory.getLogger(MacroHandler.class);
    /**
     * Largest width the static map endpoint is asked for. A larger requested size is clamped to
     * it, and the rest of the space becomes an offset.
     */
    private static final int GOOGLE_MAPS_API_MAX_WIDTH = 640;
    private static final int GOOGLE_MAPS_API_MAX_HEIGHT = 640;
    private static final Pattern COORDINATE_PATTERN = Pattern.compile("@([\\d.\\-]+),([\\d.\\-]+),([\\d.\\-]+)z");

    @ComponentImport private final I18nResolver i18n;


    // Default iframe attributes for every rendered map.
    public static final Map<String, String> DEFAULT_PARAMS;
    static
    {
        Map<String, String> temp = new HashMap<>();
        temp.put("frameborder", "0");
        temp.put("marginheight", "0");
        temp.put("marginwidth", "0");
        temp.put("scrolling", "no");
        // Made read-only because the map is public and shared. getDefaultParams copies it before
        // adding values for one call.
        DEFAULT_PARAMS = Collections.unmodifiableMap(temp);
    }

    @Autowired
    public MacroHandler(final I18nResolver i18n)
    {
        this.i18n = i18n;
    }

    private static Map<String, Object> getDefaultParams(MacroStrategy strategy)
    {
        // A fresh copy for each call, so height, width, href and offsets written during one render
        // never reach DEFAULT_PARAMS or another call.
        Map<String, Object> params = new HashMap<>(DEFAULT_PARAMS);
        params.put("height", strategy.getDefaultHeightParameter());
        params.put("width", strategy.getDefaultWidthParameter());
        return params;

    }

    /**
     * The entry point for the macro handler
     *
     * @param strategy Depending on the render type (PDF, iFrame or MS Word) the strategy might be different.
     * @param call     The page viewing context, whether this is an export etc, the exact page the macro is used on.
     */
    public void doLogic(final MacroStrategy strategy, final Call call)
    {
        // Validation and the licence check run before any input is read. These early errors pass
        // an empty map because no render parameters exist yet.
        if (!strategy.validateCall(call))
        {
            strategy.sendError("org.cyvino.confluence.plugins.googlemapsembed.call.not.valid", call, Collections.emptyMap());
            return;
        }

        if (!strategy.isLicenced(call))
        {
            strategy.sendLicenceError(call);
            return;
        }

        // Get all parameters (injected and filtered).
        Map<String, String> input = strategy.getInputParams(call);
        Map<String, Object> params = getDefaultParams(strategy);

        for (Map.Entry<String, String> entry : input.entrySet())
        {
            String key = entry.getKey();
            // The href never enters params through this loop. On the HTML path it is stored only
            // after validation; for exports a static map URI replaces it.
            if (key.equals(HREF_PARAM))
            {
                continue;
            }
            String value = entry.getValue();
            Parameter parameter = Parameter.get(key);
            log.debug("Checking parameter {}:{}", key, value);
            // Keys unknown to Parameter and values failing its check are dropped without notice,
            // and the default stays in place. The input map still holds them, and later steps read
            // from input.
            if (parameter == null)
            {
                log.debug("Empty parameter with key: {}, ignoring", key);
                continue;
            }
            if (!parameter.isValid(value))
            {
                log.debug("Illegal parameter in macro: {} : {}", key, value);
                continue;
            }
            // Valid property
            log.debug("Parameter is valid, adding to rendering map {}:{}", key, value);
            params.put(key, value);
        }

        // Search and link exclude each other. The check reads the unfiltered input, so two
        // non-blank values are rejected before the href is looked at.
        if (!StringUtils.isBlank(input.get(SEARCH_PARAM)) && !StringUtils.isBlank(input.get(HREF_PARAM)))
        {
            log.info("Both SEARCH_PARAM and HREF_PARAM are not blank - will send a validation error to the user");
            strategy.sendError("org.cyvino.confluence.plugins.googlemapsembed.search.and.href.params.used", call, params);
            return;
        }
        // Checked before a branch is chosen, so an export flagged as both never reaches
        // createPdfMap or createWordMap.
        if (call.isPDF() && call.isWord())
        {
            log.error("Export type is both PDF and MS Word, can only process one at a time.");
            strategy.sendError("org.cyvino.confluence.plugins.googlemapsembed.word.and.pdf.error.text", call, params);
            return;
        }

        boolean isSearchParamBlank = StringUtils.isBlank(input.get(SEARCH_PARAM));
        String centerParam = input.get(SEARCH_PARAM);
        // With a search term, the term itself becomes the static map centre. Without one, the
        // centre comes from the "@lat,lng" part of the link and is null when the link has none.
        if (isSearchParamBlank)
        {
            String hrefParam = input.get(HREF_PARAM);
            if (StringUtils.isBlank(hrefParam))
            {
                strategy.sendError("org.cyvino.confluence.plugins.googlemapsembed.url.not.valid", call, params);
                return;
            } else
            {
                centerParam = getCenterParam(hrefParam);
            }
        }

        // PDF is tested before Word; a call flagged as both was already rejected above.
        if (call.isPDF())
        {
            createPdfMap(strategy, call, input, params, centerParam);
        } else if (call.isWord())
        {
            createWordMap(strategy, call, input, params, centerParam);
        } else
        {
            // create rendering for html iframe
            if (!isSearchParamBlank)
            {
                // Use the search query parameter and the query parameters (ie language, map type and zoom)
                // to build the url. Send an error back to the user if the build throws an exception.
                try
                {
                    // The embed search endpoint takes the raw query as "q", and URIBuilder encodes
                    // it.
                    URIBuilder uriBuilder = new URIBuilder("https://www.google.com/maps/embed/v1/search");
                    uriBuilder.addParameter("q", input.get(SEARCH_PARAM));
                    uriBuilder.addParameter("key", strategy.getFrontendAPIKey());
                    // Map type and language are always added, with whatever Parameter returns for
                    // a missing value. Zoom is added only when it parses.
                    uriBuilder.addParameter(MAPTYPE_PARAM, Parameter.getMapType(input.get(MAPTYPE_PARAM)));
                    uriBuilder.addParameter(LANGUAGE_PARAM, Parameter.getLanguageCode(input.get(LANGUAGE_PARAM)));
                    Integer zoom = Parameter.getZoomLevel(input.get(ZOOM_PARAM));
                    if (zoom != null) uriBuilder.addParameter(ZOOM_PARAM, zoom.toString());
                    params.put(HREF_PARAM, uriBuilder.build().toString());
                    strategy.renderSearchOrLinkIframe(call, params);
                }
                catch (URISyntaxException e)
                {
                    log.warn("UriSyntax exception when building url from search query", e);
                    strategy.sendError("org.cyvino.confluence.plugins.googlemapsembed.search.query.not.valid", call, params);
                }
            } else
            {
                //Href param logic for html rendering
                final String inputUrl = input.get(HREF_PARAM);
                log.debug("Macro validation for {}", inputUrl);
                UrlValidator.ValidationResult result = UrlValidator.validate(inputUrl, strategy);

                // A result carrying a message key yields the geocoding message with the
                // validator's arguments. Only a result without a key falls through to the generic
                // invalid-URL error.
                if (!result.isValid())
                {
                    if (StringUtils.isNotBlank(result.getI18nMessageKey()))
                    {
                        log.warn("Invalid url sent, that user could attempt to fix: {}", inputUrl);
                        strategy.sendSimpleMessage("org.cyvino.confluence.plugins.googlemapsembed.google.unable.to.geocode",
                                call, params, result.getI18nMessageArgs());
                        // don't render 'invalid URL' if there's a more helpful error
                        return;
                    }

                    log.warn("Invalid url sent: {}", inputUrl);
                    strategy.sendError("org.cyvino.confluence.plugins.googlemapsembed.url.not.valid", call, params);
                    return;
                }

                // A link is embedded as given, so language, map type and zoom are refused rather
                // than ignored. Only the first one found is reported.
                if (!StringUtils.isBlank(input.get(LANGUAGE_PARAM)))
                {
                    // Language given for iFrame, display error.
                    log.warn("Language given for iFrame");
                    strategy.sendError("org.cyvino.confluence.plugins.googlemapsembed.language.specified.for.iframe", call, params);
                    return;
                }

                if (!StringUtils.isBlank(input.get(MAPTYPE_PARAM)))
                {
                    // Maptype given for iFrame, display error.
                    log.warn("Maptype given for iFrame");
                    strategy.sendError("org.cyvino.confluence.plugins.googlemapsembed.maptype.specified.for.iframe", call, params);
                    return;
                }

                if (!StringUtils.isBlank(input.get(ZOOM_PARAM)))
                {
                    // Zoom given for iFrame, display error.
                    log.warn("Zoom given for iFrame");
                    strategy.sendError("org.cyvino.confluence.plugins.googlemapsembed.zoom.specified.for.iframe", call, params);
                    return;
                }

                String validatedUrl = result.getValidatedUrl();
                log.debug("Url validated successfully, result is: {}", validatedUrl);

                if (StringUtils.startsWithIgnoreCase(validatedUrl, "http://"))
                {
                    // Force https.
                    validatedUrl = "https://" + validatedUrl.substring(7);
                    log.debug("Changed protocol from HTTP to HTTPS");
                }
                params.put(HREF_PARAM, validatedUrl);
                strategy.renderSearchOrLinkIframe(call, params);
            }
        }
    }

    private void createPdfMap(MacroStrategy strategy, Call call, Map<String, String> input, Map<String, Object> params, String centerParam)
    {
        // A null centre means a link without "@lat,lng". The export then shows the default image
        // and a tiny link back to the page instead of a static map.
        if (centerParam == null)
        {
            getSearchTermBlankParameters(strategy, call, params);
            strategy.renderSearchOrLinkPDFIframe(call, params);
            return;
        }

        try
        {
            // Both values must be decimal strings. A non-String throws ClassCastException and a
            // non-number throws NumberFormatException; neither is caught here.
            int width = Integer.parseInt((String) params.get("width"));
            int height = Integer.parseInt((String) params.get("height"));
            // Google maps api uses width and height and ranges from 1 to 640 but PDF expects the actual image size.
            // Ensure requestedWidth and requestedHeight are within the limits set out by the google static maps api
            int requestedWidth = Math.min(width, GOOGLE_MAPS_API_MAX_WIDTH);
            // For example, width 800 asks Google for 640, while 500 stays 500.
            int requestedHeight = Math.min(height, GOOGLE_MAPS_API_MAX_HEIGHT);

            String uri = getStaticMapUri(strategy, input, requestedWidth, requestedHeight, centerParam);
            params.put(HREF_PARAM, uri);
            // Used when PDF email exporting and when width greater than Google Maps service (640).
            // If the width greater than Google Maps service max (640), an empty buffer will be added to the left.
            int xOffset = 0;
            if (width > GOOGLE_MAPS_API_MAX_WIDTH)
            {
                // Centres the clamped image. Width 800 gives (800 - 640) / 2 = 80, and width 641
                // gives 0 by integer division. The offsets stay 0 at or below 640.
                xOffset = (width - GOOGLE_MAPS_API_MAX_WIDTH) / 2;
            }
            params.put("xOffset", xOffset);

            // Used when PDF email exporting and when height greater than Google Maps service max (640).
            // If the height greater than Google Maps service max (640), an empty buffer will be added to the top.
            int yOffset = 0;
            if (height > GOOGLE_MAPS_API_MAX_HEIGHT)
            {
                yOffset = (height - GOOGLE_MAPS_API_MAX_HEIGHT) / 2;
            }
            params.put("yOffset", yOffset);

            strategy.renderSearchOrLinkPDFIframe(call, params);
        } catch (URISyntaxException e)
        {
            log.warn("UriSyntax exception when building url from search query for PDF", e);
            strategy.sendError("org.cyvino.confluence.plugins.googlemapsembed.search.query.not.valid", call, params);
        }
    }

    /**
     * Works like createPdfMap but without xOffset and yOffset. The Word render gets only the
     * clamped static image.
     */
    private void createWordMap(MacroStrategy strategy, Call call, Map<String, String> input, Map<String, Object> params, String centerParam)
    {
        if (centerParam == null)
        {
            getSearchTermBlankParameters(strategy, call, params);
            strategy.renderSearchOrLinkMSWordIframe(call, params);
            return;
        }

        try
        {
            // Google maps api uses width and height and ranges from 1 to 640 but Word expects the actual image size.
            int width = Integer.parseInt((String) params.get("width"));
            int height = Integer.parseInt((String) params.get("height"));
            // Ensure requestedWidth and requestedHeight are within limits
            int requestedWidth = Math.min(width, GOOGLE_MAPS_API_MAX_WIDTH);
            int requestedHeight = Math.min(height, GOOGLE_MAPS_API_MAX_HEIGHT);

            String uri = getStaticMapUri(strategy, input, requestedWidth, requestedHeight, centerParam);
            params.put(HREF_PARAM, uri);

            strategy.renderSearchOrLinkMSWordIframe(call, params);
        } catch (URISyntaxException e)
        {
            log.warn("UriSyntax exception when building url from search query for MS Word", e);
            strategy.sendError("org.cyvino.confluence.plugins.googlemapsembed.search.query.not.valid", call, params);
        }
    }

    private String getStaticMapUri(MacroStrategy strategy, Map<String, String> input, int requestedWidth,
                                   int requestedHeight, String centerParam) throws URISyntaxException
    {
        URIBuilder uriBuilder = new URIBuilder("https://maps.googleapis.com/maps/api/staticmap");
        uriBuilder.addParameter(MAPTYPE_PARAM, Parameter.getMapType(input.get(MAPTYPE_PARAM)));
        uriBuilder.addParameter("size", requestedWidth + "x" + requestedHeight);
        uriBuilder.addParameter("key", strategy.getFrontendAPIKey());
        uriBuilder.addParameter("center", centerParam);
        // Zoom comes from the zoom parameter if it parses, then from the "z" value in the link,
        // and otherwise is "18".
        String zoomValue = null;
        Integer zoom = Parameter.getZoomLevel(input.get(ZOOM_PARAM));
        if (zoom != null)
        {
            zoomValue = zoom.toString();
        } else if (input.get(HREF_PARAM) != null)
        {
            // An empty link string yields no match here, so the zoom falls back to 18.
            zoomValue = getZoomParam(input.get(HREF_PARAM));
        }
        if (zoomValue == null)
        {
            zoomValue = "18";
        }

        uriBuilder.addParameter(ZOOM_PARAM, zoomValue);
        uriBuilder.addParameter(LANGUAGE_PARAM, Parameter.getLanguageCode(input.get(LANGUAGE_PARAM)));
        // The marker sits on the same value used as centre, whether that is coordinates or a
        // search term.
        uriBuilder.addParameter("markers", "color:red|" + centerParam);
        return uriBuilder.build().toString();
    }

    /**
     * This method will try and parse the url provided to try and get the map coordinates
     * It is quite fragile and could break if the Google code changes the URL format in the future.
     * The criteria to search for the position is:
     *  - The string needs to start with @ which
     *  - Then there needs to be an unspecified amount of digits before the , where '.' and '-' may also be used.
     *  - This is repeated again :)
     *  - Lastly there is another unspecified amount of digits where '.' and '-' may also be used before a 'z'
     *
     *  An item before the @ may be supplied but it is ignored.
     *
     * @param dynamicMapUrl The Google provided MAP search url.
     * @return The center parameter, in the form of lat,long
     */
    private String getCenterParam(@Nonnull final String dynamicMapUrl)
    {
        MapCoordinates coords = parseGoogleMapsCoordinates(dynamicMapUrl);
        return coords != null ? coords.latitude + "," + coords.longitude : null;
    }

    private String getZoomParam(@Nonnull final String dynamicMapUrl)
    {
        MapCoordinates coords = parseGoogleMapsCoordinates(dynamicMapUrl);
        return coords != null ? coords.zoom : null;
    }

    /**
     * This method will try and parse the url provided to try and get the map coordinates
     * It is quite fragile and could break if the Google code changes the URL format in the future.
     * The criteria to search for the position is:
     *  - The string needs to start with @ which
     *  - Then there needs to be an unspecified amount of digits before the , where '.' and '-' may also be used.
     *  - This is repeated again :)
     *  - Lastly there is another unspecified amount of digits where '.' and '-' may also be used before a 'z'
     *
     *  An item before the @ may be supplied but it is ignored.
     *
     * @param dynamicMapUrl The Google provided MAP search url.
     * @return MapCoordinates w positional and zoom information parsed from the URL
     */
    private MapCoordinates parseGoogleMapsCoordinates(@Nonnull final String dynamicMapUrl)
    {
        Matcher matcher = COORDINATE_PATTERN.matcher(dynamicMapUrl);
        // find() rather than matches(), so text before and after the first "@...z" run is allowed.
        // Later runs are ignored.
        if (matcher.find())
        {
            String latitude = matcher.group(1);
            String longitude = matcher.group(2);
            String zoom = matcher.group(3);
            return new MapCoordinates(latitude, longitude, zoom);
        } else
        {
            log.error("No maps coordinates match found in the URL");
            return null;
        }
    }

    private void getSearchTermBlankParameters(MacroStrategy strategy, Call call, Map<String, Object> params)
    {
        // Starts empty, so a failed lookup and a blank result both fall through to the translated
        // failure text.
        String tinyURL = "";
        try
        {
            tinyURL = strategy.getTinyURL(call);
        } catch (IOException e)
        {
            // An IOException only swaps the link for that text; the export still renders.
            log.warn("Error generating page tiny url:", e);
        }
        if (StringUtils.isBlank(tinyURL))
        {
            tinyURL = i18n.getText("org.cyvino.confluence.plugins.googlemapsembed.tiny.url.generation.failed.text");
        }
        params.put("tinyUrlHelper", i18n.getText("org.cyvino.confluence.plugins.googlemapsembed.default.map.text"));
        params.put("tinyUrl", tinyURL);
        params.put("imageUrl", strategy.getDefaultMapImageLocationWithCDN());
    }
}
