/*
 * Tests the pieces under the macros directly: the lookup and checks of the Parameter enum, the
 * Google host check, link validation and the address list parser. validate runs UrlValidator with
 * the MacroStrategy component of the shared licensed host, so the link tests need that host but no
 * server. Each test is a table of inputs and the results expected for them.
 */
package org.cyvino.confluence.plugins.googlemapsembed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.cyvino.plugins.googlemapsembed.api.GoogleDomains;
import org.cyvino.plugins.googlemapsembed.api.MacroStrategy;
import org.cyvino.plugins.googlemapsembed.api.Parameter;
import org.cyvino.plugins.googlemapsembed.api.UrlValidator;
import org.cyvino.plugins.googlemapsembed.api.listOfAddresses.AddressParser;
import org.junit.jupiter.api.Test;

/**
 * The rules that the maps macros rest on: parameters, Google hosts, link validation without
 * network, and the address list parser.
 */
class MapRulesTest {
    private static final String KEY = "PLACEHOLDER_GOOGLE_MAPS_API_KEY";

    private static UrlValidator.ValidationResult validate(String input) throws Exception {
        // Takes the MacroStrategy from the shared host, so the first call here builds that host.
        return UrlValidator.validate(input, LicensedHost.get().getComponent(MacroStrategy.class));
    }

    @Test
    void parameters() {
        assertEquals(Parameter.WIDTH, Parameter.get("width"));
        // search is a macro parameter outside the enum and onload is unknown, so both give null,
        // and values under those keys are not passed on.
        assertNull(Parameter.get("search"));
        assertNull(Parameter.get("onload"));
        assertTrue(Parameter.WIDTH.isValid("640"));
        assertFalse(Parameter.HEIGHT.isValid("50%"));
        // Eleven digits are more than the \d{1,9} pattern allows.
        assertFalse(Parameter.HEIGHT.isValid("99999999999"));
        assertFalse(Parameter.TITLE.isValid(" "));
        assertFalse(Parameter.TITLE.isValid(null));
        // Title has no format, so any non-blank text passes; the markup is escaped when the map is
        // rendered.
        assertTrue(Parameter.TITLE.isValid("<b>any text</b>"));
        assertTrue(Parameter.ZOOM.isValid("21"));
        assertFalse(Parameter.ZOOM.isValid("22"));
        assertFalse(Parameter.ZOOM.isValid("-1"));
    }

    @Test
    void parameterValuesForGoogle() {
        // null and "Road map" do not contain "satellite", so both fall back to roadmap.
        assertEquals("roadmap", Parameter.getMapType(null));
        assertEquals("roadmap", Parameter.getMapType("Road map"));
        assertEquals("satellite", Parameter.getMapType("Satellite"));
        assertEquals("en", Parameter.getLanguageCode(""));
        assertEquals("de", Parameter.getLanguageCode(" de "));
        assertEquals(0, Parameter.getZoomLevel("0"));
        assertNull(Parameter.getZoomLevel("ten"));
        assertNull(Parameter.getZoomLevel(null));
    }

    @Test
    void googleDomains() {
        assertTrue(GoogleDomains.isValidMapsUrl("https://www.google.com/maps/@1,2,3z"));
        assertTrue(GoogleDomains.isValidMapsUrl("https://maps.google.co.uk/maps/place/x"));
        assertTrue(GoogleDomains.isValidMapsUrl("https://google.de/maps"));
        assertTrue(GoogleDomains.isValidMapsUrl("HTTPS://WWW.GOOGLE.COM.AU/maps"));
        assertFalse(GoogleDomains.isValidMapsUrl("http://www.google.com/maps"));
        // Refused: a Google name followed by another domain, a name that only ends in google,
        // userinfo before an @ (which lands in the captured host), and a subdomain other than www
        // or maps.
        assertFalse(GoogleDomains.isValidMapsUrl("https://www.google.com.evil.net/maps"));
        assertFalse(GoogleDomains.isValidMapsUrl("https://evilgoogle.com/maps"));
        assertFalse(GoogleDomains.isValidMapsUrl("https://google.com@evil.net/maps"));
        assertFalse(GoogleDomains.isValidMapsUrl("https://mail.google.com/maps"));
        assertFalse(GoogleDomains.isValidMapsUrl(null));
    }

    @Test
    void linksThatBecomeEmbedApiUrls() throws Exception {
        // A search link becomes an embed search: the hl query is dropped, 14z becomes 13.0z, and
        // the coordinates become the center.
        assertEquals("https://www.google.com/maps/embed/v1/search?q=coffee+shops&zoom=13.0z&center=59.9,10.7&maptype=roadmap&key=" + KEY,
                validate("https://www.google.com/maps/search/coffee+shops/@59.9,10.7,14z?hl=en").getValidatedUrl());
        assertEquals("https://www.google.com/maps/embed/v1/view?zoom=17.02z&center=59.9,10.7&maptype=satellite&key=" + KEY,
                validate("https://www.google.com/maps/@59.9,10.7,1000m/data=!3m1!1e3").getValidatedUrl());
        // This link has no coordinates, so the directions URL gets no zoom and no center.
        assertEquals("https://www.google.com/maps/embed/v1/directions?origin=A&destination=B&mode=transit&avoid=ferries|highways|tolls"
                        + "&units=imperial&maptype=roadmap&key=" + KEY,
                validate("https://www.google.com/maps/dir/A/B/data=!3b1!1b1!2b1!4e1!3e3").getValidatedUrl());
        // The path segments are decoded and encoded again, so the apostrophe comes out as %27
        // while %26 and %25 stay. The middle segment becomes the waypoint.
        assertEquals("https://www.google.com/maps/embed/v1/directions?origin=Ben+%26+Jerry%27s&destination=Bergen&waypoints=100%25+Pure"
                        + "&mode=driving&units=metric&maptype=roadmap&key=" + KEY,
                validate("https://www.google.com/maps/dir/Ben+%26+Jerry's/100%25+Pure/Bergen").getValidatedUrl());
    }

    @Test
    void linksKeptAsEmbedLinks() throws Exception {
        // output=classic is replaced by output=embed.
        assertEquals("https://maps.google.co.uk/maps?q=Oslo&output=embed",
                validate("https://maps.google.co.uk/maps?q=Oslo&output=classic").getValidatedUrl());
        // An embed API link is kept, with its &amp; unescaped to &.
        assertEquals("https://www.google.com/maps/embed/v1/place?q=Oslo&key=x",
                validate("https://www.google.com/maps/embed/v1/place?q=Oslo&amp;key=x").getValidatedUrl());
        // A My Maps edit link becomes the embed form.
        assertEquals("https://www.google.com/maps/d/embed?mid=1&output=embed",
                validate("https://www.google.com/maps/d/edit?mid=1").getValidatedUrl());
    }

    @Test
    void invalidLinks() throws Exception {
        // Covers null, blank, a foreign host, a path outside maps, directions with one place, a
        // coordinate without a longitude, an iframe without src and a non-http scheme; each must
        // be invalid and have an empty message key.
        for (String input : new String[]{null, "  ", "https://maps.google.evil.com/maps", "https://www.google.com/notmaps",
                "https://www.google.com/maps/dir/Oslo", "https://www.google.com/maps/@59.9", "<iframe width=\"5\"></iframe>",
                "javascript:alert(1)"}) {
            UrlValidator.ValidationResult result = validate(input);
            assertFalse(result.isValid(), input);
            assertEquals("", result.getI18nMessageKey(), input);
        }
    }

    @Test
    void addressList() {
        // Paragraphs, br tags and newlines all split addresses; each address is trimmed, and blank
        // ones are dropped.
        assertEquals(List.of("Oslo", "Bergen"), AddressParser.getAddressesFiltered("<p>Oslo</p><p>Bergen</p>"));
        assertEquals(List.of("Oslo", "Bergen", "Trondheim"), AddressParser.getAddressesFiltered("Oslo<br/>Bergen\n\n  Trondheim "));
        // Entities are decoded, so &amp; becomes &.
        assertEquals(List.of("A & B"), AddressParser.getAddressesFiltered("<p>A &amp; B</p>"));
        assertEquals(List.of(), AddressParser.getAddressesFiltered("<p> </p>"));
        // null gives an empty list rather than an error.
        assertEquals(List.of(), AddressParser.getAddressesFiltered(null));
        // Markup that appears once the entities are decoded is refused, even when the tags hold no
        // text.
        assertThrows(IllegalArgumentException.class, () -> AddressParser.getAddressesFiltered("<p>&lt;b&gt;Main St</p>"));
        assertThrows(IllegalArgumentException.class, () -> AddressParser.getAddressesFiltered("<p>&lt;b&gt;&lt;/b&gt;</p>"));
    }
}
