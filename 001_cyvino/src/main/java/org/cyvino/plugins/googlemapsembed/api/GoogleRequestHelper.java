/*
 * Turns map inputs (free-text searches, hexadecimal cids, shared short links and addresses) into
 * Google place ids, redirect targets and "lat,lng" strings by calling Google Maps web endpoints
 * through one shared HTTP client. Each public lookup reads a Guava LoadingCache whose loader calls
 * the matching Internal method. That method builds the URI, runs the request and parses the JSON
 * reply. The place-id and redirect lookups turn a failed load into an empty string and pick debug
 * or error logging from the kind of cause. The lat/lon lookup instead rethrows the underlying
 * cause to its caller.
 */
package org.cyvino.plugins.googlemapsembed.api;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleRequestHelper {

	private static final Logger log = LoggerFactory.getLogger(GoogleRequestHelper.class);

	/**
	 * Redirects are not followed, so the HEAD in generateRedirectedMapLinkInternal sees the first
	 * response's Location header, and a 3xx from a place-id endpoint counts as a non-200 failure.
	 */
	private static final CloseableHttpClient CLIENT = HttpClients.custom().disableRedirectHandling().build();
	private static final JsonParser JSON_PARSER = new JsonParser();
	private static final int BASE16_RADIX = 16;

	private static final String GOOGLES_PLACE_ID_JSON_KEY = "place_id";
	private static final String RESULT_FIELD = "result";
	/**
	 * Message of the IllegalStateException thrown when geocoding finds nothing;
	 * getLatLonFromSearchTerm compares against it to log that case at trace instead of error.
	 */
	private static final String NO_GEOCODE_I18N_KEY = "org.cyvino.confluence.plugins.googlemapsembed.listofaddresses.address.no.geo.code";

	/**
	 * Lookups are cached so that repeated requests for the same term do not call the API again. To ensure that there
	 * aren't stale Place IDs, an expiry setting of 1 day has been set.
	 */

	private static final LoadingCache<CacheKey, String> SEARCH_CACHE = CacheBuilder.newBuilder()
			.maximumSize(1000)
			.expireAfterWrite(1, TimeUnit.DAYS)
			.build(new CacheLoader<CacheKey, String>() {
				// A thrown IOException reaches get() wrapped in ExecutionException and a
				// RuntimeException arrives in UncheckedExecutionException. Guava stores no
				// failures, so the next call retries, while an empty-string result is cached like
				// any other value.
				public String load(@Nonnull CacheKey key) throws IOException {
					return getFirstPlaceIdForSearchInternal(key.term, key.apiKey);
				}
			});

	private static final LoadingCache<CacheKey, String> CID_CACHE = CacheBuilder.newBuilder()
			.maximumSize(1000)
			.expireAfterWrite(1, TimeUnit.DAYS)
			.build(new CacheLoader<CacheKey, String>() {
				public String load(@Nonnull CacheKey key) throws IOException {
					return getPlaceIdFromCidInternal(key.term, key.apiKey);
				}
			});

	/**
	 * Keyed by the URL alone, since the redirect lookup takes no API key.
	 */
	private static final LoadingCache<String, String> REDIRECT_CACHE = CacheBuilder.newBuilder()
			.maximumSize(1000)
			.expireAfterWrite(1, TimeUnit.DAYS)
			.build(new CacheLoader<String, String>() {
				public String load(@Nonnull String sharedInputUrl) throws IOException {
					return generateRedirectedMapLinkInternal(sharedInputUrl);
				}
			});
	
	/**
	 * This loader declares no checked exception, so its failures arrive as
	 * UncheckedExecutionException.
	 */
	private static final LoadingCache<CacheKey, String> LAT_LON_CACHE = CacheBuilder.newBuilder()
			.maximumSize(1000)
			.expireAfterWrite(1, TimeUnit.DAYS)
			.build(new CacheLoader<CacheKey, String>() {
				public String load(@Nonnull CacheKey key) {
					return getLatLonForLocationInternal(key.term, key.apiKey);
				}
			});

	private GoogleRequestHelper() {
	}

	/**
	 * Returns "place_id:<id>" for the first candidate, or an empty string when the phrase is blank
	 * or the lookup fails.
	 */
	public static String getFirstPlaceIdForSearch(String searchPhrase, String backendKey) {
		try {
			return SEARCH_CACHE.get(new CacheKey(searchPhrase, backendKey));
		} catch (ExecutionException | UncheckedExecutionException e) {
			// IllegalArgumentException comes from a non-200 status or an unusable JSON body, which
			// is kept at debug level; anything else, such as a wrapped IOException, is logged as
			// an error.
			if (e instanceof UncheckedExecutionException && e.getCause() instanceof IllegalArgumentException) {
				log.debug("Error {} while searching for placeId by search term: {}", e.getMessage(), searchPhrase);
				return "";
			}
			log.error("Exception thrown while searching for placeId by search term: {}", searchPhrase, e);
			return "";
		}
	}

	/**
	 * Same result format and error handling as getFirstPlaceIdForSearch, but the term is a
	 * hexadecimal cid resolved through the place details endpoint.
	 */
	public static String getPlaceIdFromCid(String cidHex, String backendKey) {
		try {
			return CID_CACHE.get(new CacheKey(cidHex, backendKey));
		} catch (ExecutionException | UncheckedExecutionException e) {
			if (e instanceof UncheckedExecutionException && e.getCause() instanceof IllegalArgumentException) {
				log.debug("Error {} while searching for placeId by cid: {}", e.getMessage(), cidHex);
				return "";
			}
			log.error("Exception thrown while searching for placeId by cid: {}", cidHex, e);
			return "";
		}
	}

	/**
	 * Returns the Location header of the link's first response, so only one redirect hop is
	 * resolved; a missing header or a failed request gives an empty string.
	 */
	public static String generateRedirectedMapLink(String sharedInputUrl) {
		try {
			return REDIRECT_CACHE.get(sharedInputUrl);
		} catch (ExecutionException | UncheckedExecutionException e) {
			if (e instanceof UncheckedExecutionException && e.getCause() instanceof IllegalArgumentException) {
				log.debug("Error {} while searching for redirected map url: {}", e.getMessage(), sharedInputUrl);
				return "";
			}
			log.error("Exception thrown while searching for redirected map url: {}", sharedInputUrl, e);
			return "";
		}
	}
	
	/**
	 * @param searchPhrase
	 * @param backendKey
	 * @return lat/lon position of location
	 * @throws Throwable the cause of the failed lookup
	 */
	public static String getLatLonFromSearchTerm(String searchPhrase, String backendKey) throws Throwable {
		// Unlike the place-id lookups, failures are not turned into an empty string here; the
		// caller gets the exception.
		String result = "";
		try {
			result = LAT_LON_CACHE.get(new CacheKey(searchPhrase, backendKey));
		} catch (ExecutionException | UncheckedExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof IllegalStateException && NO_GEOCODE_I18N_KEY.equals(cause.getMessage())) {
				log.trace("Search for: {}, returned no results", searchPhrase);
			} else {
				log.error("Exception thrown while searching for address: {}", searchPhrase, e);
			}
			// Rethrowing the cause drops the cache's wrapper, so callers can read the i18n key
			// from its message.
			throw cause;
		}
		return result;
	}

	/**
	 * Blank or non-hex input returns an empty string without a request, and that empty value is
	 * then cached for the key.
	 */
	private static String getPlaceIdFromCidInternal(String cidHex, String backendKey) throws IOException {
		if (StringUtils.isBlank(cidHex)) {
			log.warn("Cid term is blank");
			return "";
		}
		BigInteger cidInt;
		try {
			// BigInteger has no 64-bit limit on the parsed cid; for example "1a" becomes 26 and is
			// sent as cid=26.
			cidInt = new BigInteger(cidHex, BASE16_RADIX);
		} catch (NumberFormatException e) {
			log.info("Invalid cid hex found in maps string: {}", cidHex);
			return "";
		}

		URI uri;
		try {
			uri = new URIBuilder("https://maps.googleapis.com/maps/api/place/details/json")
					.addParameter("cid", cidInt.toString())
					.addParameter("key", backendKey)
					.build();
		} catch (URISyntaxException e) {
			log.warn("Unable to Build find_place_from_text URL");
			return "";
		}

		return makePlaceIdRequest(new HttpGet(uri), GoogleRequestHelper::parsePlaceIdFromCidSearchResponse);
	}

	private static String getFirstPlaceIdForSearchInternal(String searchPhrase, String backendKey) throws IOException {
		if (StringUtils.isBlank(searchPhrase)) {
			log.warn("Search phrase is blank");
			return "";
		}

		URI uri;
		try {
			uri = new URIBuilder("https://maps.googleapis.com/maps/api/place/findplacefromtext/json")
					.addParameter("input", searchPhrase)
					.addParameter("inputtype", "textquery")
					.addParameter("key", backendKey)
					.build();
		} catch (URISyntaxException e) {
			log.warn("Unable to Build find_place_from_text URL");
			return "";
		}

		return makePlaceIdRequest(new HttpGet(uri), GoogleRequestHelper::parsePlaceIdFromSearchResponse);
	}

	/**
	 * Shared by both place-id lookups: runs the GET, rejects any status other than 200, then hands
	 * the body text to the given parser.
	 */
	private static String makePlaceIdRequest(HttpGet httpGet, UnaryOperator<String> responseTransformer)
			throws IOException {

		try (CloseableHttpResponse response = CLIENT.execute(httpGet)) {
			// This IllegalArgumentException is not caught by the IOException handler below, so it
			// reaches the cache as an unchecked failure and the public method logs it at debug.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new IllegalArgumentException(
						String.format("Response code %s received from %s", response.getStatusLine().getStatusCode(),
								withoutQuery(httpGet.getURI())));
			}

			return responseTransformer.apply(EntityUtils.toString(response.getEntity()));

		} catch (IOException e) {
			throw new IOException("Unable to perform Place_ID Get Request", e);
		}
	}

	// The query carries the API key, so it is left out of anything that gets logged.
	private static String withoutQuery(URI uri) {
		return uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath();
	}

	/**
	 * A malformed URL makes the HttpHead constructor throw IllegalArgumentException, which the
	 * public method also logs at debug.
	 */
	private static String generateRedirectedMapLinkInternal(String sharedInputURL) throws IOException {
		HttpHead httpHead = new HttpHead(sharedInputURL);

		try (CloseableHttpResponse response = CLIENT.execute(httpHead)) {
			Header locationHeader = response.getFirstHeader("Location");

			// A response without Location, such as a plain 200, is rejected with its status code
			// in the message.
			if (locationHeader == null) {
				throw new IllegalArgumentException(
						String.format("URL '%s' does not provide a Location Header. Status Code: %d",
								sharedInputURL, response.getStatusLine().getStatusCode()));
			}
			return locationHeader.getValue();
		} catch (IOException e) {
			throw new IOException("Unable to get the redirected full link from short link: " + sharedInputURL, e);
		}
	}

	/**
	 * Accepts {"candidates":[{"place_id":"X"}, ...]} and returns "place_id:X". Each check below
	 * throws IllegalArgumentException, so the public method logs it at debug.
	 */
	private static String parsePlaceIdFromSearchResponse(String res) {
		try {
			// A top-level value that is not an object makes Gson throw IllegalStateException,
			// which is not converted here.
			JsonObject json = JSON_PARSER.parse(res).getAsJsonObject();

			if (!json.has("candidates")) {
				throw new IllegalArgumentException(
						String.format("Candidates array not present in JSON result Response: %s", res));
			}
			JsonArray candidatesArray = json.getAsJsonArray("candidates");
			if (candidatesArray.size() == 0) {
				throw new IllegalArgumentException("Candidates array does not contain any elements");
			}
			// Extra candidates are ignored, so an ambiguous phrase resolves to whichever place the
			// API lists first.
			if (candidatesArray.size() > 1) {
				log.debug("Multiple places contained within candidates array, continuing with the first one.");
			}
			JsonElement firstItemElement = candidatesArray.get(0);
			if (!firstItemElement.isJsonObject()) {
				throw new IllegalArgumentException(
						String.format("First element in candidates array is not a json object Response: %s", res));
			}
			JsonObject firstItemObject = firstItemElement.getAsJsonObject();
			if (!firstItemObject.has(GOOGLES_PLACE_ID_JSON_KEY)) {
				throw new IllegalArgumentException(
						String.format("Candidates array element does not have a place_id Response: %s", res));
			}
			return "place_id:" + firstItemObject.get(GOOGLES_PLACE_ID_JSON_KEY).getAsString();
		} catch (JsonParseException e) {
			throw new IllegalArgumentException("Unable to parse location data into JSON", e);
		}
	}

	/**
	 * Expects {"result":{"place_id":"X"}} and returns "place_id:X"; a missing result or place_id
	 * throws IllegalArgumentException.
	 */
	public static String parsePlaceIdFromCidSearchResponse(String response) {
		try {
			JsonElement jsonElement = JSON_PARSER.parse(response);
			if (jsonElement != null && jsonElement.isJsonObject()) {
				JsonObject json = jsonElement.getAsJsonObject();
				if (json.has(RESULT_FIELD)) {
					JsonObject result = json.getAsJsonObject(RESULT_FIELD);
					if (result.has(GOOGLES_PLACE_ID_JSON_KEY)) {
						return "place_id:" + result.get(GOOGLES_PLACE_ID_JSON_KEY).getAsString();
					}
				}
				throw new IllegalArgumentException(
						String.format("Candidates array not present in JSON result Response: %s", response));

			} else {
				throw new IllegalArgumentException("JSON element from {} was not a JsonObject");
			}
		} catch (JsonParseException e) {
			throw new IllegalArgumentException("Unable to parse location data into JSON", e);
		}
	}

	/**
	 * Chains URI building, the GET and JSON extraction; failures are thrown rather than returned.
	 */
	private static String getLatLonForLocationInternal(String address, String apiKey) {
		URI uri = getGoogleGeoCodeURI(address, apiKey);
		String res = doGetRequest(uri);

		return getLatLonFromJsonResponse(res);
	}

	/**
	 * Reads the body before checking the status so a non-200 reply can be logged with its content;
	 * with no entity the result stays an empty string.
	 */
	private static String doGetRequest(URI uri) {
		String res = "";
		HttpGet httpGet = new HttpGet(uri);
		try (CloseableHttpResponse response = CLIENT.execute(httpGet)) {
			if (response.getEntity() != null) {
				res = EntityUtils.toString(response.getEntity());
			} else {
				log.error("Request {} has no entity response", withoutQuery(httpGet.getURI()));
			}
			// Thrown inside the try but outside the IOException handler's reach, so callers see
			// the not-OK key rather than the generic one.
			if (response.getStatusLine().getStatusCode() != 200) {
				log.warn("Response code {} received from uri: {}. response: {}",
						response.getStatusLine().getStatusCode(), withoutQuery(httpGet.getURI()), res);

				throw new IllegalStateException(
						"org.cyvino.confluence.plugins.googlemapsembed.listofaddresses.google.response.not.http.ok.text");
			}

		} catch (IOException e) {
			// Transport failures map to the generic error key; the original exception is only
			// logged.
			log.warn("Unable to perform GET Request", e);
			throw new IllegalStateException(
					"org.cyvino.confluence.plugins.googlemapsembed.listofaddresses.generic.error.text");
		}
		return res;
	}

	/**
	 * Walks results[0].geometry.location; for lat 48.85 and lng 2.35 it returns "48.85,2.35".
	 */
	private static String getLatLonFromJsonResponse(String res) {
		try {
			JsonObject json = JSON_PARSER.parse(res).getAsJsonObject();
			JsonObject latLonJson = json.getAsJsonArray("results").get(0).getAsJsonObject()
					.get("geometry").getAsJsonObject()
					.get("location").getAsJsonObject();

			return latLonJson.get("lat").getAsString() + "," + latLonJson.get("lng").getAsString();

		} catch (IllegalStateException | JsonParseException | NullPointerException e) {
			// A missing field yields null and then NullPointerException, and a wrong type yields
			// IllegalStateException from Gson; both map to the generic error key.
			log.warn("Unable to process geocoding response data", e);
			throw new IllegalStateException(
					"org.cyvino.confluence.plugins.googlemapsembed.listofaddresses.generic.error.text");
		} catch (IndexOutOfBoundsException e) {
			// The "results" array is empty.
			log.trace("No search result returned by google");
			// The no-geocode key lets getLatLonFromSearchTerm log this at trace only.
			throw new IllegalStateException(NO_GEOCODE_I18N_KEY);
		}
	}

	private static URI getGoogleGeoCodeURI(String address, String apiKey) {
		try {
			URI uri = new URI("https://maps.googleapis.com/maps/api/geocode/json");
			URIBuilder urlBuilder = new URIBuilder(uri);
			
			urlBuilder.addParameter("address", address);
			urlBuilder.addParameter("key", apiKey);			
			return urlBuilder.build();
		} catch (URISyntaxException e) {
			log.warn("UriSyntax exception when building geocode url", e);
			throw new IllegalArgumentException("Cannot build URI");
		}
	}

    /**
     * Pairs the looked-up term with the API key, so the same term queried with different keys gets
     * separate cache entries; equals and hashCode both use only these two fields and accept nulls.
     */
    private static class CacheKey {
        final String term;
		final String apiKey;

		CacheKey(String term, String apiKey) {
            this.term = term;
            this.apiKey = apiKey;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CacheKey)) return false;
            CacheKey cacheKey = (CacheKey) o;
            return Objects.equals(term, cacheKey.term) &&
					Objects.equals(apiKey, cacheKey.apiKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(term, apiKey);
        }
    }
}
