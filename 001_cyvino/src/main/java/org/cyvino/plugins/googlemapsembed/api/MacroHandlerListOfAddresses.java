package org.cyvino.plugins.googlemapsembed.api;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.plugins.googlemapsembed.api.listOfAddresses.AddressParser;

/**
 * Renders one static map with a marker for each address in the macro body. All render types share
 * the same image URI and differ only in renderResult.
 */
@Component
public class MacroHandlerListOfAddresses
{
    public static final String LIST_OF_ADDRESSES_IMAGE_PARAM = "addressesImageSrc";
    public static final String FAILED_GECODE_ADDRESSES_PARAM = "listOfErrorMessages";
    public static final String ADDRESSES_PARAM_LENGTH = "addressesLength";
    public static final String LANGUAGE_PARAM = "language";
    public static final String MAPTYPE_PARAM = "maptype";
    public static final String ZOOM_PARAM = "zoom";
    private static final int GOOGLE_MAPS_API_MAX_WIDTH = 640;
    private static final int GOOGLE_MAPS_API_MAX_HEIGHT = 640;
    private static final String DEFAULT_MARKER_COLOR = "red";

    /**
     * These texts must equal the exception messages getMacroBody throws. doLogic picks the user
     * message by exact string comparison.
     */
    public static final String OUTPUT_TYPE_WAS_DISPLAY_BUT_NO_BODY_FOUND = "Output type was display but no body found";
    public static final String NO_PERMISSION_TO_READ_PAGE = "Embed Google Maps does not have permission to view the page.";
    public static final String OUTPUT_TYPE_WAS_PREVIEW = "Output type was preview";


    private static final Logger log = LoggerFactory.getLogger(MacroHandlerListOfAddresses.class);

    @ComponentImport private final I18nResolver i18n;


    @Autowired
    public MacroHandlerListOfAddresses(final I18nResolver i18n)
    {
        this.i18n = i18n;
    }

    private static Map<String, Object> getDefaultParams(MacroStrategy strategy)
    {
        // Unlike MacroHandler, no iframe attribute defaults are added, only height and width.
        Map<String, Object> params = new HashMap<>();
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

        //Pre-process input params
        Map<String, Object> params = doParamPreProcessing(strategy, call);

        String body;

        try
        {
            body = strategy.getMacroBody(call);
        } catch (IllegalArgumentException e)
        {
            // Each known IllegalArgumentException message maps to its own hint. Any other message
            // becomes the generic unexpected error.
            if (OUTPUT_TYPE_WAS_PREVIEW.equals(e.getMessage()))
            {
                log.debug("Request for map that renders on the old editor macro preview editor");
                strategy.sendSimpleMessage("org.cyvino.confluence.plugins.googlemapsembed.listofaddresses.error.render.old.editor.preview.text", call, params);
                return;
            } else if (OUTPUT_TYPE_WAS_DISPLAY_BUT_NO_BODY_FOUND.equals(e.getMessage()))
            {
                log.debug("Request for map that renders on the new editor preview");
                strategy.sendSimpleMessage("org.cyvino.confluence.plugins.googlemapsembed.listofaddresses.error.render.new.editor.preview.text", call, params);
                return;

            } else if (NO_PERMISSION_TO_READ_PAGE.equals(e.getMessage()))
            {
                log.debug("Request for map has failed to render due to page restriction permissions");
                strategy.sendSimpleMessage("org.cyvino.confluence.plugins.googlemapsembed.listofaddresses.view.permission.error.faq.link", call, params);
                return;
            } else
            {
                log.warn("There was an unexpected error while retrieving the macro body");
                strategy.sendError("org.cyvino.confluence.plugins.googlemapsembed.listofaddresses.unexpected.error", call, params);
                return;
            }
        }

        // A blank body is not an error; a map with no addresses is rendered.
        if (StringUtils.isBlank(body))
        {
            renderEmptyMap(strategy, call, params);
            return;
        }

        processBodyList(strategy, call, params, body);
    }

    private void renderEmptyMap(MacroStrategy strategy, Call call, Map<String, Object> params)
    {
        log.debug("Request for map that renders a list of addresses made but macro body content not present");

        try
        {
            // Empty markers still send "color:red|" in the request.
            params.put(LIST_OF_ADDRESSES_IMAGE_PARAM, getGoogleStaticMapUri(strategy, params, ""));
            renderResult(strategy, call, params);

        } catch (URISyntaxException e)
        {
            // On failure only a log entry is written; neither a map nor an error is sent.
            log.error("There was an error creating the list of addresses image uri");
        }
    }

    private void processBodyList(MacroStrategy strategy, Call call, Map<String, Object> params, String body)
    {
        List<String> addressesFiltered = Collections.emptyList();

        try
        {
            // A body the parser rejects becomes a query error. An empty filtered list is treated
            // like a blank body below.
            addressesFiltered = AddressParser.getAddressesFiltered(body);

        } catch (IllegalArgumentException e)
        {
            strategy.sendError("org.cyvino.confluence.plugins.googlemapsembed.listofaddresses.query.not.valid", call, params);
            return;
        }

        if (addressesFiltered.isEmpty())
        {
            log.warn("No addresses supplied");
            renderEmptyMap(strategy, call, params);
            return;
        }

        List<String> listOfErrorMessages = new ArrayList<>();
        List<String> locationsWithLatLon = new ArrayList<>();

        // Fills both lists in place. Failed addresses are left out of locationsWithLatLon, which
        // otherwise keeps the input order.
        getLatLonForLocations(addressesFiltered, strategy.getBackendAPIKey(), locationsWithLatLon, listOfErrorMessages);

        try
        {
            String markers = getMarkers(locationsWithLatLon);

            String imageUri = getGoogleStaticMapUri(strategy, params, markers);

            // If any address failed, the image URI is built but not stored, and the user sees only
            // the error list.
            if (listOfErrorMessages.isEmpty())
            {
                params.put(LIST_OF_ADDRESSES_IMAGE_PARAM, imageUri);
            } else
            {
                params.put(FAILED_GECODE_ADDRESSES_PARAM, listOfErrorMessages);
            }

            // Counts every filtered address, including those that failed to geocode.
            params.put(ADDRESSES_PARAM_LENGTH, addressesFiltered.size());

            renderResult(strategy, call, params);

        } catch (URISyntaxException e)
        {
            log.warn("UriSyntax exception when building url for static endpoint", e);
            strategy.sendError("org.cyvino.confluence.plugins.googlemapsembed.listofaddresses.query.not.valid", call, params);
        }
    }

    private void renderResult(MacroStrategy strategy, Call call, Map<String, Object> params)
    {
        // Word is tested before PDF here, so a call flagged as both renders as Word.
        if (call.isWord())
        {
            strategy.renderListOfAddressesMSWordIframe(call, params);
        } else if (call.isPDF())
        {
            strategy.renderListOfAddressesPDFIframe(call, params);
        } else
        {
            strategy.renderListOfAddressesIframe(call, params);
        }
    }

    private void getLatLonForLocations(List<String> addresses, String backendAPIKey, List<String> locationsWithLatLon, List<String> listOfErrorMessages)
    {
        int index = 0;

        for (String address : addresses)
        {
            try
            {
                String latLon = GoogleRequestHelper.getLatLonFromSearchTerm(address, backendAPIKey);
                locationsWithLatLon.add(latLon);
            } catch (Throwable e)
            {
                // 48 random letters and digits, logged with the address, so a message shown to the
                // user can be matched to its log line.
                String id = RandomStringUtils.random(48, true, true);// ID used for diagnosing the error in the logs
                log.warn("Address '{}' caused error '{}'. ID: {}", address, i18n.getText(e.getMessage()), id);

                // The position is passed 1-based with the list size; the third of five addresses
                // passes 3 and 5.
                listOfErrorMessages.add(MessageFormat.format(
                        "{0} - {1}",
                        i18n.getText(
                                "org.cyvino.confluence.plugins.googlemapsembed.listofaddresses.error.address.count.text",
                                new Serializable[]{index + 1, addresses.size()}),
                        i18n.getText(
                                e.getMessage(),
                                new Serializable[]{address, id})
                ));
            }
            index++;
        }
    }

    /**
     * Creates a single markers string by joining all the addresses geolocation
     * The encoding of the string is joining with `|` so that Google just sees it as one marker object that is
     * concatenated in the GET query string
     *
     * @param locations - locations as `lat,lng` strings.
     * @return single string for all markers that can be appended in a GET query.
     */
    private String getMarkers(List<String> locations)
    {
        // ["1,2", "3,4"] becomes "1,2|3,4", and an empty list gives "".
        return String.join("|", locations);
    }

    /**
     * Validates the params that are suppose to be used from the macro.
     */
    private Map<String, Object> doParamPreProcessing(MacroStrategy strategy, Call call)
    {
        Map<String, String> input = strategy.getInputParamsForListOfAddresses(call);
        Map<String, Object> params = getDefaultParams(strategy);

        // Same filtering as MacroHandler: unknown keys and invalid values are dropped and the
        // defaults stay.
        for (Map.Entry<String, String> entry : input.entrySet())
        {
            String key = entry.getKey();
            String value = entry.getValue();
            Parameter parameter = Parameter.get(key);
            log.debug("Checking parameter {}:{}", key, value);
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

        return params;
    }

    /**
     * This produces the static google map uri that is used to retrieve static map with pin/es of the addresses requested.
     */
    private String getGoogleStaticMapUri(MacroStrategy strategy, Map<String, Object> params, String markers) throws URISyntaxException
    {

        URI uri = new URI("https://maps.googleapis.com/maps/api/staticmap");

        URIBuilder uriBuilder = new URIBuilder(uri);
        uriBuilder.addParameter("key", strategy.getFrontendAPIKey());

        // Google maps api uses width and height and ranges from 1 to 640 but the export expects the actual image size.
        int width = Integer.parseInt((String) params.get("width"));
        int height = Integer.parseInt((String) params.get("height"));
        // Ensure requestedWidth and requestedHeight are within limits
        int requestedWidth = Math.min(width, GOOGLE_MAPS_API_MAX_WIDTH);
        int requestedHeight = Math.min(height, GOOGLE_MAPS_API_MAX_HEIGHT);
        uriBuilder.addParameter("size", requestedWidth + "x" + requestedHeight);
        int xOffset = 0;

        // Used when PDF email exporting and when width greater than Google Maps service (640).
        // If the width greater than Google Maps service max (640), an empty buffer will be added to the left.
        if (width > GOOGLE_MAPS_API_MAX_WIDTH)
        {
            xOffset = (width - GOOGLE_MAPS_API_MAX_WIDTH) / 2;

        }
        // The offsets are written into params for every render type. For example, width 800 gives
        // xOffset 80, and height 700 gives yOffset 30.
        params.put("xOffset", xOffset);

        // Used when PDF email exporting and when height greater than Google Maps service max (640).
        // If the height greater than Google Maps service max (640), an empty buffer will be added to the top.
        int yOffset = 0;
        if (height > GOOGLE_MAPS_API_MAX_HEIGHT)
        {
            yOffset = (height - GOOGLE_MAPS_API_MAX_HEIGHT) / 2;
        }
        params.put("yOffset", yOffset);

        // One style prefix is followed by all locations, so every pin is red.
        uriBuilder.addParameter("markers", "color:" + DEFAULT_MARKER_COLOR + "|" + markers);
        uriBuilder.addParameter(MAPTYPE_PARAM, Parameter.getMapType((String) params.get(MAPTYPE_PARAM)));
        uriBuilder.addParameter(LANGUAGE_PARAM, Parameter.getLanguageCode((String) params.get(LANGUAGE_PARAM)));
        Integer zoom = Parameter.getZoomLevel((String) params.get(ZOOM_PARAM));
        // Without a valid zoom no zoom is sent at all, unlike MacroHandler, which falls back to
        // 18.
        if (zoom != null) uriBuilder.addParameter(ZOOM_PARAM, zoom.toString());

        return uriBuilder.build().toString();
    }
}
