/*
 * Turns user-supplied Google Maps input (a share link, a map page URL, an embed URL or an iframe
 * snippet) into a URL that can be embedded, or into a failed ValidationResult. validate trims the
 * input and switches http to https, then tries processInputAsUrl. That method resolves short links
 * through GoogleRequestHelper and rebuilds /maps/@, /place, /search and /dir page links as Maps
 * Embed API v1 URLs through generateEmbedURL and its helpers. When it returns null,
 * processInputAsIframeOrEmbedUrl takes the src out of an iframe if needed and accepts only Google
 * hosts and a fixed set of paths. The only shared state is the constant patterns, path sets and
 * iframe cleaner built when the class loads; API keys come from the MacroStrategy argument.
 */
package org.cyvino.plugins.googlemapsembed.api;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Safelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class UrlValidator {

    /**
     * Compared against the lowercased input, so "<IFRAME" or "<Iframe" also takes the iframe
     * route.
     */
    public static final String IFRAME_TAG = "<iframe";
    public static final String IFRAME = "iframe";
    public static final String SRC = "src";
    public static final String OUTPUT = "output";
    /**
     * Used only when a zoom token cannot be parsed, and then written out as "15z".
     */
    private static final int DEFAULT_ZOOM = 15;
    private static final Logger log = LoggerFactory.getLogger(UrlValidator.class);
    /**
     * Must match the whole path, so "/maps/d/viewer" and "/maps/d/u/2/viewer" match but
     * "/maps/d/viewer/x" does not.
     */
    private static final Pattern VIEWER_PATH_PATTERN = Pattern.compile("/maps/d/(u/\\d+/)?viewer", Pattern.CASE_INSENSITIVE);

    /**
     * Keeps only iframe tags and only their src attribute, and only when src uses http or https;
     * every other tag and attribute is dropped during cleaning.
     */
    private static final Safelist SAFELIST = Safelist.none()
            .addTags(IFRAME)
            .addAttributes(IFRAME, SRC)
            .addProtocols(IFRAME, SRC, "http", "https");
    private static final Cleaner CLEANER = new Cleaner(SAFELIST);
    /**
     * Classic embed paths; URLs on these get their output query parameter forced to an allowed
     * value.
     */
    private static final Set<String> STATIC_PATHS;
    /**
     * Embed API v1 paths; their query string is passed through unchanged.
     */
    private static final Set<String> EMBED_PATHS;
    /**
     * Values of output left in place on a static path; any other value is replaced with "embed".
     */
    private static final Set<String> ALLOWED_OUTPUT_TYPES;

    static {
        Set<String> paths = new HashSet<>();
        paths.add("/maps/ms");
        paths.add("/maps");
        paths.add("/maps/d/embed");
        paths.add("/maps/embed");

        STATIC_PATHS = Collections.unmodifiableSet(paths);

        Set<String> embedPaths = new HashSet<>();
        embedPaths.add("/maps/embed/v1/place");
        embedPaths.add("/maps/embed/v1/search");
        embedPaths.add("/maps/embed/v1/directions");
        embedPaths.add("/maps/embed/v1/streetview");
        embedPaths.add("/maps/embed/v1/view");

        EMBED_PATHS = Collections.unmodifiableSet(embedPaths);

        Set<String> output = new HashSet<>();
        output.add("embed");
        output.add("svembed");
        output.add("embedmfe");
        output.add("svembedmfe");
        ALLOWED_OUTPUT_TYPES=Collections.unmodifiableSet(output);
    }
    /**
     * Matches a data segment that contains "!3m" plus digits immediately followed by "!1e3", for
     * example "!3m1!1e3"; determineMapType then reports "satellite".
     */
    private static final Pattern SATELLITE_PATTERN = Pattern.compile(".*!3m[0-9]+!1e3.*");
    private static final Pattern GENERATE_EMBED_PATTERN = Pattern.compile("/maps/(@|place|search|dir).+");
    /**
     * Group 1 is the hex digits after the second "0x" in the first "0x…:0x…" pair found in the
     * data segment.
     */
    private static final Pattern CID_DATA_PATTERN = Pattern.compile(".*0x[0-9a-f]+:0x([0-9a-f]+).*");
    private static final String DRIVING_MODE = "driving";
    private static final String METRIC_UNIT = "metric";
    private static final String BICYCLING_MODE = "bicycling";
    private static final String WALKING_MODE = "walking";
    private static final String TRANSIT_MODE = "transit";
    private static final String FLYING_MODE = "flying";
    private static final String IMPERIAL_UNIT = "imperial";
    private static final String LOCATION_OR_PERSPECTIVE_URL_POINT_VALUE="/@";

    /**
     * pathType is the path piece searched for with lastIndexOf when the phrase after it is
     * extracted; NORMAL and INVALID never reach that search.
     */
    enum InputURLType {
        NORMAL(""), PLACE("/place"), DIRECTIONS("/dir"), SEARCH("/search"), INVALID(null);

        public final String pathType;
        InputURLType(String pathType) {
            this.pathType = pathType;
        }
    }

    /**
     * Null or whitespace-only input fails at once. Otherwise the page-link route is tried first,
     * and the iframe or embed route runs only when it returns null.
     */
    public static ValidationResult validate(String originalInput, MacroStrategy macroStrategy) {
        if (originalInput == null) {
            log.debug("Original URL input was null.");
            return ValidationResult.failed();
        }

        String url = originalInput.trim();
        if (url.length() == 0) {
            log.debug("Original URL input was only whitespace");
            return ValidationResult.failed();
        }

        if (url.regionMatches(true, 0, "http://", 0, 7)) {
            url = "https://" + url.substring(7);
        }

        // Lowercased once for case-insensitive prefix tests; it keeps describing the original
        // input even after a short link is resolved.
        String lowerCaseUrl = url.toLowerCase();

        //The url parameter may be a https://goo.gl/maps/ or https://maps.app.goo.gl/ product of google's share function
        //Or may be a natural map url.
        ValidationResult results=processInputAsUrl(macroStrategy, url, lowerCaseUrl);

        // A non-null result, success or failure, is final; null means the input was not a
        // recognised map page link.
        if (results != null){
            return results;
        }

        //Input is an google an iframe or embed link
        return processInputAsIframeOrEmbedUrl(originalInput, url, lowerCaseUrl);
    }

    /**
     * Returns null rather than a failure when the URL is not a map page link, so the caller can go
     * on to try the unresolved input as an embed URL or iframe. Short links are first replaced by
     * the link they redirect to, and a blank resolution fails.
     */
    private static ValidationResult processInputAsUrl(MacroStrategy macroStrategy, String url, String lowerCaseUrl) {
        if (lowerCaseUrl.startsWith("https://goo.gl/") && url.regionMatches(15, "maps/", 0, 5)
                || lowerCaseUrl.startsWith("https://maps.app.goo.gl/")) {

            url=GoogleRequestHelper.generateRedirectedMapLink(url);

            if(StringUtils.isBlank(url)){
                return ValidationResult.failed();
            }
        }

        //The url is in the google's permanent link shortener format and must be resolved
        //before processing can continue with the resolved value.
        if(lowerCaseUrl.startsWith("https://g.page/")){

            // A g.page link that cannot be parsed as a URI fails here instead of being passed on
            // to resolution.
            try {
                URIBuilder builder=new URIBuilder(url);

                //Ensures trailing slash is present at the end of the path
                if (!builder.getPath().endsWith("/")){
                    builder.setPath(builder.getPath()  + '/');
                }

                url=builder.build().toString();
            } catch (URISyntaxException e) {
                log.info("Invalid g.page url provided: {}",url);
                return ValidationResult.failed();
            }

            url=GoogleRequestHelper.generateRedirectedMapLink(url);

            if(StringUtils.isBlank(url)){
                return ValidationResult.failed();
            }
        }

        // Searched in the possibly resolved url, not in lowerCaseUrl, so an uppercase "/MAPS/" is
        // not found and null is returned.
        int pathI=url.indexOf("/maps/");

        if(pathI != -1){
            String pathFull=url.substring(pathI);
            // Both the domain check and the path pattern must hold; otherwise null hands the input
            // to the embed route.
            if(GoogleDomains.isValidMapsUrl(url) && GENERATE_EMBED_PATTERN.matcher(pathFull).matches()){
                return generateEmbedURL(url, macroStrategy);
            }
        }

        return null;
    }

    private static ValidationResult processInputAsIframeOrEmbedUrl(String originalInput, String url, String lowerCaseUrl) {
        if (lowerCaseUrl.startsWith(IFRAME_TAG)) {
            // The src is read from the untrimmed original input; a missing iframe, a missing src
            // or a src whose protocol the cleaner removed all give null.
            url = extractIframeSrc(originalInput);
            if (url == null) {
                log.debug("Iframe found, but could not identify src attribute, returning failure");
                return ValidationResult.failed();
            } else {
                log.debug("Iframe found {}, src extracted successfully", originalInput);
            }
        }
        log.debug("Validating URL: {}", url);
        // Entities such as "&amp;" are turned back into characters before parsing so query
        // separators are recognised.
        url = Parser.unescapeEntities(url, true);

        // convert to URI
        UriComponents components;
        try {
            // fromHttpUrl rejects anything that does not parse as an http or https URL by throwing
            // IllegalArgumentException, which becomes a failure.
            components = UriComponentsBuilder.fromHttpUrl(url).build();
        } catch (IllegalArgumentException e) {
            log.warn("Malformed url passed to validator: {} ",url);
            return ValidationResult.failed();
        }

        String host = components.getHost();
        log.debug("Checking host: {}", host);
        if (host == null) {
            log.warn("Null host passed to validator {} ",url);
            return ValidationResult.failed();
        }
        // The limit of 5 means a host with five or more labels gives a length of 5 and fails the
        // range check; "maps.google.co.uk" splits into [maps, google, co, uk] and passes on to the
        // label checks.
        String[] hostSplit = host.toLowerCase().split("\\.", 5);
        if (!(hostSplit.length >= 3 && hostSplit.length <= 4)) { // must be at least 3 parts: abc.def.com (localhost for example fails)
            return ValidationResult.failed();
        }

        // The first label must be "maps" or "www", so a bare "google.com" fails.
        if (!hostSplit[0].equals("maps") && !hostSplit[0].equals("www")) {
            return ValidationResult.failed();
        }

        if (!hostSplit[1].equals("google")) {
            return ValidationResult.failed();
        }

        // With four labels the third must be "co" or "com"; with three labels the last label is
        // not checked here.
        if (hostSplit.length == 4) { // must be like maps.google.co.uk or maps.google.com.au
            if (!hostSplit[2].equals("com") && !hostSplit[2].equals("co")) {
                return ValidationResult.failed();
            }
        }
        log.debug("Host ok: {}", host);

        String path = components.getPath();
        log.debug("Checking path: {}", path);

        if(path == null){
            log.debug("No path in link, returing invalid for original url: {}",url);
            return ValidationResult.failed();
        }

        // My Maps viewer and edit links are turned into the embed path so they pass the
        // allowed-path check below.
        if (VIEWER_PATH_PATTERN.matcher(path).matches()) {
            log.debug("Viewer link detected, converting to embed link");
            path = "/maps/d/embed";
        }
        else if(path.equalsIgnoreCase("/maps/d/edit")){
            log.debug("Edit my maps link link detected, converting to embed link");
            path = "/maps/d/embed";
        }

        log.debug("Checking if path: {} is allowed", path);
        // Exact, case-sensitive set lookup, so "/Maps/embed" or a trailing slash fails.
        if (!STATIC_PATHS.contains(path) && !EMBED_PATHS.contains(path)) {
            return ValidationResult.failed();
        }
        log.debug("Path ok : {}", path);
        String query = components.getQuery();
        log.debug("Checking query: {}", query);



        MultiValueMap<String, String> queryParams = components.getQueryParams();
        // Only classic paths get the output fix; Embed API paths keep their query parameters as
        // given.
        if(STATIC_PATHS.contains(path)){
            // Copied into a modifiable map so output can be added or replaced without altering
            // components.
            queryParams = new LinkedMultiValueMap<>(queryParams);
            String outputType = queryParams.getFirst(OUTPUT);
            if (outputType == null) {
                log.debug("Adding output=embed because no output type found");
                queryParams.add(OUTPUT, "embed");
            } else if (!ALLOWED_OUTPUT_TYPES.contains(outputType)) {
                log.debug("Setting output=embed because output type {} not allowed", outputType);

                // set replaces every existing output value, so "output=classic" becomes
                // "output=embed".
                queryParams.set(OUTPUT, "embed");
            }
        }

        log.debug("Query string ok:  {}", query);

        // The result is rebuilt from scheme, host, path and query only, so any port, user info or
        // fragment in the input is left out.
        String output = UriComponentsBuilder.newInstance()
                .scheme(components.getScheme())
                .host(host)
                .path(path)
                .queryParams(queryParams)
                .build()
                .toString();

        log.debug("Allowed google maps macro to url {} ", output);
        return ValidationResult.success(output);
    }

    /**
     * Rebuilds a map page link as an Embed API v1 URL. Anything after "?" is discarded, and the
     * "/data=" segment is split off to choose the map type and settings. The rest is
     * percent-decoded, then sent to the view or streetview builder for NORMAL links and to the
     * place, search and directions builder otherwise.
     */
    private static ValidationResult generateEmbedURL(String url, MacroStrategy macroStrategy) {
        /*
        * Translates an interactive map url into a Google Maps Embed API url:
        * https://www.google.com/maps/embed/v1/MODE?key=API_KEY&parameters
        * */

        InputURLType inputURLType=determineURLType(url);

        // INVALID comes from determineURLType when the path has no usable third element or the URI
        // does not parse.
        if (inputURLType == InputURLType.INVALID) return ValidationResult.failed();

        StringBuilder emdedURL=new StringBuilder("https://www.google.com/maps/embed/v1/");


        int dataI=url.indexOf("/data=");
        String data="";

        int queryParamaterPos = url.indexOf('?');

        // With no query string the cut point is the end of the string, so the substrings below
        // still work.
        if (queryParamaterPos == -1) {
            queryParamaterPos=url.length();
        }

        //finds /data= in the url. The data contained after /data= is needed to properly handle certain types of data
        if(dataI != -1){
            // For ".../@48.8,2.3,15z/data=!3m1!1e3?hl=en", data is "/data=!3m1!1e3" and url
            // becomes ".../@48.8,2.3,15z".
            data=url.substring(dataI,queryParamaterPos);
            url=url.substring(0,dataI); //removes data portion that has been extracted
        }
        else{
            url=url.substring(0,queryParamaterPos);
        }

        // Decoding turns "+" into spaces and "%xx" escapes into characters, so "Eiffel+Tower"
        // becomes "Eiffel Tower" before it is re-encoded for the output.
        String inputURLProcessed=decodeURL(url);
        // An empty data string gives "roadmap".
        String mapType=determineMapType(data);

        if(StringUtils.isBlank(inputURLProcessed)){
            return ValidationResult.failed();
        }

        //Normal is the basic page link without any subpage /place, /dir, /search.
        if(inputURLType == InputURLType.NORMAL){
           return processViewOrStreetviewURL(macroStrategy, emdedURL, data, mapType, inputURLProcessed);
        }
        else{
            return processSearchDirectionsPlaceURL(macroStrategy, inputURLType, emdedURL, data, mapType, inputURLProcessed);
        }
    }

    private static ValidationResult processSearchDirectionsPlaceURL(MacroStrategy macroStrategy, InputURLType inputURLType, StringBuilder emdedURL, String data, String mapType, String inputURLProcessed) {
        String urlValue=inputURLType.pathType;
        // lastIndexOf picks the final occurrence, so a phrase that itself contains "/place"
        // earlier in the URL does not move the start.
        int matchedValueIndex=inputURLProcessed.lastIndexOf(urlValue);

        //Unable to find pathType in the map url.
        if(matchedValueIndex == -1){
            log.warn("Could not find path type in url. URL: {}",inputURLProcessed);
            return ValidationResult.failed();
        }

        // Points at the "/" after the path type; the +1 below skips it.
        int remainingUrlStart=matchedValueIndex+urlValue.length();

        // The last "/@" is used, so any "/@" inside the phrase is ignored when a later one exists.
        int viewPerspectivePoint=inputURLProcessed.lastIndexOf(LOCATION_OR_PERSPECTIVE_URL_POINT_VALUE);
        String viewPerspectivePath="";
        int chopPoint=inputURLProcessed.length();

        if(viewPerspectivePoint != -1){
            chopPoint=viewPerspectivePoint;

            String[] viewPerspectiveData=inputURLProcessed.substring(viewPerspectivePoint+LOCATION_OR_PERSPECTIVE_URL_POINT_VALUE.length()).split(",");

            // Zoom needs the third element; center needs non-blank latitude and longitude. Either
            // can be present without the other.
            if(viewPerspectiveData.length >= 3){ //For zoom level translation purposes
                viewPerspectivePath+=String.format("&zoom=%s",getTranslatedZoomLevel(viewPerspectiveData[2],mapType));
            }
            // Zoom is appended before center, so output reads "&zoom=...&center=...".
            if(viewPerspectiveData.length >= 2 && !StringUtils.isBlank(viewPerspectiveData[0]) && !StringUtils.isBlank(viewPerspectiveData[1])){
                viewPerspectivePath+=String.format("&center=%s,%s",viewPerspectiveData[0],viewPerspectiveData[1]);
            }
            else{
                log.warn("Could not find view perspective data. URL: {}",inputURLProcessed);
            }
        }
        else {
            log.info("Could not find view perspective data. URL: {}",inputURLProcessed);
        }

        // Removes the "/@..." tail so it does not become part of the phrase.
        inputURLProcessed=inputURLProcessed.substring(0,chopPoint); //Genuinely chops the view perspective data
        String phrase = "";

        // A path that ends right after the type, such as ".../maps/search/", leaves the phrase
        // empty.
        if(remainingUrlStart + 1 < inputURLProcessed.length()){
            phrase=inputURLProcessed.substring(remainingUrlStart+1);
        }

        switch (inputURLType){
            case SEARCH:
                // The phrase is URL-encoded, so "pizza near me" becomes "pizza+near+me".
                emdedURL.append(String.format("search?q=%s%s&maptype=%s&key=%s",encodeForURL(phrase),viewPerspectivePath,mapType,macroStrategy.getFrontendAPIKey()));

                break;
            case DIRECTIONS:
                // A phrase without "/" has no separate locations and fails. "Paris/Lyon/" splits
                // into [Paris, Lyon] because split drops trailing empty strings.
                if(phrase.contains("/")) { //Checks if there is a need to split phrase
                    String[] locations = phrase.split("/");

                    // A single location with a known view position is shown as a plain view map; a
                    // single location without one still goes to generateDirectionMap.
                    if (locations.length < 2 && !StringUtils.isBlank(viewPerspectivePath)) {
                        log.debug("Cannot get a direction map with with no origin or destination. Displaying map with the current view location instead.");
                        emdedURL.append(String.format("view?%s&maptype=%s&key=%s", viewPerspectivePath, mapType, macroStrategy.getFrontendAPIKey()));
                    } else {
                        // data is passed through so routing options such as travel mode and
                        // avoidances can be read from it.
                        emdedURL.append(generateDirectionMap(viewPerspectivePath, locations, mapType, macroStrategy.getFrontendAPIKey(), data));
                    }
                }
                else{
                    log.warn("Directions type doesn't contain a path. URL: {}",phrase);
                    return ValidationResult.failed();
                }
                break;
            case PLACE:
                String placeID="";

                // A place link with no name is looked up through the hex value captured from the
                // data segment; if no pair is found, placeID stays empty and the lookup fails
                // below.
                if(StringUtils.isBlank(phrase)){
                        Matcher cidMatcher=CID_DATA_PATTERN.matcher(data);
                        if(cidMatcher.find()){
                            String cid=cidMatcher.group(1);
                            placeID=GoogleRequestHelper.getPlaceIdFromCid(cid,macroStrategy.getBackendAPIKey());
                        }
                }
                else {

                    // The backend key is used for server-side lookups, while the frontend key goes
                    // into the embed URL.
                    placeID=GoogleRequestHelper.getFirstPlaceIdForSearch(phrase,macroStrategy.getBackendAPIKey());
                }

                if(StringUtils.isBlank(placeID)){
                    log.warn("Unable to get a placeID URL: {}",inputURLProcessed );
                    // This failure carries a message key and the phrase, unlike the plain failed()
                    // results.
                    return ValidationResult.getValidationMessage("org.cyvino.confluence.plugins.googlemapsembed.google.unable.to.geocode", phrase);
                }
                else {
                    // The resolved place ID becomes q, not the original phrase.
                    emdedURL.append(String.format("place?q=%s%s&maptype=%s&key=%s", placeID,viewPerspectivePath,mapType, macroStrategy.getFrontendAPIKey()));
                }
                break;
            default:
                log.warn("Unknown google maps url type: {}, URL: {}", inputURLType.pathType, inputURLProcessed);
                return ValidationResult.failed();
        }

        return ValidationResult.success(emdedURL.toString());
    }

    private static ValidationResult processViewOrStreetviewURL(MacroStrategy macroStrategy, StringBuilder emdedURL, String data, String mapType, String inputURLProcessed) {
        // Builds a street view URL when the data segment points at street view imagery hosts, and
        // a plain view URL otherwise; both need at least latitude, longitude and one more element
        // after "/@".
        int index=inputURLProcessed.lastIndexOf(LOCATION_OR_PERSPECTIVE_URL_POINT_VALUE);

        // The check fails when the "/@" marker is missing or nothing follows it.
        if(index < 0 || index +LOCATION_OR_PERSPECTIVE_URL_POINT_VALUE.length() >= inputURLProcessed.length()){
            log.warn("Unable to acquire location data needed for coordinate map link generation. URL: {}",inputURLProcessed);
            return ValidationResult.failed();
        }

        // "@48.85,2.29,15z" splits into [48.85, 2.29, 15z]; a street view tail such as
        // "@48.85,2.29,3a,75y,90h,95t" gives six elements.
        String[] locationData = inputURLProcessed.substring(index+LOCATION_OR_PERSPECTIVE_URL_POINT_VALUE.length()).split(",");
        //Resolving maps where there is less than 3 pieces [lat,lng,zoom] worth of chunks is a complete fail at this point.
        if(locationData.length < 3){
            log.warn("Unable to acquire location data needed for coordinate map link generation. URL: {}",inputURLProcessed);
            return ValidationResult.failed();
        }

        //Two conditions  for views; a street view and a normal view
        if(data.contains("streetviewpixels-pa.googleapis") || data.contains("googleusercontent.com")){
            // Street view reads elements 3 to 5 and drops the last character of each: with "75y",
            // "90h" and "95t" the fov is 75, the heading 90 and the pitch 95 − 90 = "5.0".
            if(locationData.length >= 6){
                String pitchProcessed = String.valueOf(Double.parseDouble(StringUtils.chop(locationData[5])) - 90);
                emdedURL.append(String.format("streetview?location=%s,%s&heading=%s&pitch=%s&fov=%s&key=%s",locationData[0],locationData[1],StringUtils.chop(locationData[4]),pitchProcessed,StringUtils.chop(locationData[3]),macroStrategy.getFrontendAPIKey()));
            }
            else{
                log.warn("Streetview location data did not contain all view. URL: {}",inputURLProcessed);
                return ValidationResult.failed();
            }
        }
        else{
            // Zoom is translated from the third element, and the map type chosen from data decides
            // which formula is applied.
            emdedURL.append(String.format("view?zoom=%s&center=%s,%s&maptype=%s&key=%s",getTranslatedZoomLevel(locationData[2],mapType),locationData[0],locationData[1],mapType,macroStrategy.getFrontendAPIKey()));
        }

        return ValidationResult.success(emdedURL.toString());
    }

    /**
     * "satellite" only when SATELLITE_PATTERN matches the whole data segment; anything else,
     * including an empty string, is "roadmap".
     */
    private static String determineMapType(String data) {
        if(SATELLITE_PATTERN.matcher(data).matches()){
            return "satellite";
        }

        return "roadmap";
    }

    /**
     * Reads routing options from "!"-separated data chunks, each compared as a whole string.
     * Defaults are driving and metric; a later travel-mode chunk overrides an earlier one. For
     * data "/data=!4m2!3e2" and [A, B], the result starts
     * "directions?origin=A&destination=B&mode=walking&units=metric".
     */
    private static String generateDirectionMap(String perspectiveData, String[] locations,String mapType,String frontendKey,String data) {
        boolean avoidHighways = false,avoidTolls = false,avoidFerry = false;
        String transportMode=DRIVING_MODE,unit=METRIC_UNIT;
        // The prefix is stripped so the first chunk is not glued to "/data=".
        data=data.replace("/data=","");

        String[] dataChunks=data.split("!");

        for (String s : dataChunks) {
            switch (s) {
                case "1b1":
                    avoidHighways = true;
                    break;
                case "2b1":
                    avoidTolls = true;
                    break;
                case "3b1":
                    avoidFerry = true;
                    break;
                case "3e0":
                    transportMode = DRIVING_MODE;
                    break;
                case "3e1":
                    transportMode = BICYCLING_MODE;
                    break;
                case "3e2":
                    transportMode = WALKING_MODE;
                    break;
                case "3e3":
                    transportMode = TRANSIT_MODE;
                    break;
                case "3e4":
                    transportMode = FLYING_MODE;
                    break;
                case "4e1":
                    unit = IMPERIAL_UNIT;
                    break;
            }
        }

        String avoidValue=buildAvoidParameterString(avoidHighways,avoidTolls,avoidFerry);

        String directions=buildDirectionsParamaterString(locations);

        // The avoid and perspective strings already start with "&", or are empty.
        return String.format("directions?%s&mode=%s%s&units=%s%s&maptype=%s&key=%s",directions,transportMode,avoidValue,unit,perspectiveData,mapType,frontendKey);
    }

    /**
     * Fills a format template: the first location is the origin, the last is the destination and
     * any in between become "|"-separated waypoints. [A, B, C, D] gives
     * "origin=A&destination=D&waypoints=B|C"; a single location leaves the destination empty.
     */
    private static String buildDirectionsParamaterString(String[] locations) {
        int i=0;
        String originPlaceID="";
        String destinationPlaceID="";
        StringBuilder waypointsBuilder= new StringBuilder("origin=%s&destination=%s");
        // Waypoints exist only with three or more locations.
        if(locations.length > 2){
            waypointsBuilder.append("&waypoints=");
        }

        for(String l:locations){
            if(i == 0){
                originPlaceID=encodeForURL(l);
            }
            else{
                // Encoded values contain "%xx", which String.format would read as format
                // specifiers unless doubled. Origin and destination are format arguments, not part
                // of the template, so they are not doubled.
                if(i < locations.length -1){
                    // Encoded, and "%" doubled because the builder is the format string below.
                    waypointsBuilder.append(encodeForURL(l).replace("%", "%%")).append("|");
                }
                else{
                    destinationPlaceID=encodeForURL(l);
                }
            }

            i++;
        }

        if(locations.length > 2){
            // Drops the trailing "|" after the last waypoint.
            waypointsBuilder.setLength(waypointsBuilder.length()-1);
        }

        return String.format(waypointsBuilder.toString(),originPlaceID,destinationPlaceID);
    }

    /**
     * Returns "" when nothing is avoided; otherwise the values appear in the order ferries,
     * highways, tolls whatever the order of the data chunks, for example "&avoid=ferries|tolls"
     * for tolls and ferries.
     */
    private static String buildAvoidParameterString(boolean avoidHighways,boolean avoidTolls,boolean avoidFerry) {
        StringBuilder avoidValue=new StringBuilder();
        if(avoidFerry || avoidHighways || avoidTolls){
            avoidValue.append("&avoid=");

            if(avoidFerry){
                avoidValue.append("ferries|");
            }
            if (avoidHighways){
                avoidValue.append("highways|");

            }
            if(avoidTolls){
                avoidValue.append("tolls|");
            }

            // removes the | at the end
            avoidValue.setLength(avoidValue.length()-1);
        }
        return avoidValue.toString();
    }


    /**
     * Form-style encoding turns spaces into "+". UTF-8 is a standard charset on every Java
     * platform, so the empty-string fallback is not expected to occur.
     */
    private static String encodeForURL(String value) {
        try {
            return URLEncoder.encode(value,StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            log.warn("Unable to encode value for URL",e);
            return "";
        }
    }

    /**
     * Reverses form encoding ("+" becomes a space); a blank result makes generateEmbedURL fail.
     */
    private static String decodeURL(String inputURL) {
        try {
            return URLDecoder.decode(inputURL,StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            log.warn("Unable to decode URL",e);
            return "";
        }
    }

    /*
    * Google Maps Zoom level => Google Maps Embed API zoom level, with x = value - 1
    * MapType = roadmap => x, clamped to [0, 21]
    * MapType != roadmap
    *
    * => -1.43*ln(x)+26.9
    * */
    private static String getTranslatedZoomLevel(String zoom,String mapType) {
        // The last character of the token is a unit suffix and is dropped before parsing, and 1 is
        // subtracted. On a roadmap "15z" gives "14.0z", clamped to 0 to 21.
        try {
            double zoomDouble = Double.parseDouble(zoom.substring(0,zoom.length() -1))-1;
            if(mapType.equals("roadmap")){
                    if(zoomDouble < 0){
                        return "0z";
                    }
                    else if(zoomDouble > 21){
                        return "21z";
                    }

                    return String.format("%.1fz",zoomDouble);
            }
            else{
                // Values from 70 down give 21, values from 9361000 up give 2, and values between
                // use the log formula: 1000 gives −1.43·ln(999) + 26.9 ≈ "17.02z".
                if(zoomDouble <= 70){
                    return "21z";
                }
                else if(zoomDouble >= 9361000){ //if more than or equal to 9361000 of the zoom level. It should return zoom level 2.
                    return "2z";
                }
                    double constant = 26.9;
                    double coefficient = -1.43;
                    double zoomConverted = (  coefficient * Math.log(zoomDouble))+ constant;

                    return String.format("%.2fz",zoomConverted);
                }
        }
        catch (NullPointerException | NumberFormatException | IndexOutOfBoundsException e) {
            // Covers a null token, a token too short to drop its suffix, and a non-numeric body.
            log.warn("Unable to convert '{}' to double. using default value: {}", zoom, DEFAULT_ZOOM);
            return String.valueOf(DEFAULT_ZOOM) + 'z';
        }
    }

    private static InputURLType determineURLType(String inputURL) {
        String mapType="";
        try {
            URIBuilder urlBuilder = new URIBuilder(inputURL);

            if (!urlBuilder.getPath().contains("/")) {
                log.warn("Invalid URL, No Paths. URL: {}", inputURL);
                return InputURLType.INVALID;
            }
            String[] paths = urlBuilder.getPath().split("/");
            // Fewer than three elements means nothing follows "/maps", so there is no type to
            // read.
            if(paths.length < 3){
                log.warn("Fewer than the required number of the URL path elements to derive the mapType. {}", inputURL);
                return InputURLType.INVALID;
            }
            else {
                mapType = paths[2];
                if(StringUtils.isBlank(mapType)){
                    log.warn("mapType is blank on URL: {}", inputURL);
                    return InputURLType.INVALID;
                }
            }

        } catch (URISyntaxException e) {
            log.warn(String.format("Unable to construct URI: %s", inputURL), e);
            return InputURLType.INVALID;
        }

        if("place".equals(mapType)){
            return InputURLType.PLACE;
        }
        else if("dir".equals(mapType)){
            return InputURLType.DIRECTIONS;
        }
        else if("search".equals(mapType)){
            return InputURLType.SEARCH;
        }
        else {
            return InputURLType.NORMAL;
        }
    }

    /**
     * Public helper that returns the src of the first iframe that survives cleaning, or null.
     */
    public static String extractIframeSrc(String iframe){
        Document doc = Jsoup.parseBodyFragment(iframe);
        // Cleaning runs before the lookup, so a src whose protocol is not http or https has
        // already been removed and hasAttr fails.
        doc = CLEANER.clean(doc);

        Element element = doc.select(IFRAME).first();
        if(element == null) {
            return null;
        }
        if(!element.hasAttr(SRC)) {
            return null;
        }
        return element.attr(SRC);
    }

    /**
     * Result of validation: either a valid URL, or a failure with an optional message key and
     * arguments.
     */
    public static class ValidationResult {
        final boolean isValid;
        final String validatedUrl;
        final String i18nMessageKey;
        final Serializable[] i18nMessageArgs;

        public ValidationResult(boolean isValid, String validatedUrl, String i18nMessageKey, Serializable[] i18nMessageArgs) {
            this.isValid = isValid;
            this.validatedUrl = validatedUrl;
            this.i18nMessageKey = i18nMessageKey;
            this.i18nMessageArgs = i18nMessageArgs;
        }

        /**
         * Plain failure with an empty message key and no arguments.
         */
        public static ValidationResult failed() {
            return new ValidationResult(false, null,"", new Serializable[0]);
        }
        /**
         * Failure with a message key for the user, such as when a place cannot be looked up.
         */
        public static ValidationResult getValidationMessage(String message,Serializable... i18nMessageArgs) {
            return new ValidationResult(false, null,message, i18nMessageArgs);
        }

        /**
         * href is stored as given, with an empty message key.
         */
        public static ValidationResult success(String href) {
            return new ValidationResult(true, href,"", new Serializable[0]);
        }

        public boolean isValid() {
            return isValid;
        }

        public String getValidatedUrl() {
            return validatedUrl;
        }

        public String getI18nMessageKey() {
            return i18nMessageKey;
        }

        public Serializable[] getI18nMessageArgs() {
            return i18nMessageArgs;
        }
    }
}
