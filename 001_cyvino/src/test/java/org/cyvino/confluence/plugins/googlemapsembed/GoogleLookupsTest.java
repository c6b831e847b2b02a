/*
 * Renders the maps macros through the shared licensed host in every case that needs a Google
 * lookup, while a local HTTPS server answers as Google Maps for the whole class. BeforeAll starts
 * that server before any test and AfterAll stops it, so the tests need the server to be up and the
 * JVM to send Google's host names to it. Each test checks the rendered HTML for the embed or
 * static-map URL built from the server's answers, or for the message shown when a lookup fails.
 */
package org.cyvino.confluence.plugins.googlemapsembed;

import static org.cyvino.confluence.plugins.googlemapsembed.LicensedHost.render;
import static org.cyvino.confluence.plugins.googlemapsembed.LicensedHost.renderBody;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.google.GoogleMaps;

/**
 * The macro paths that call Google (place links, short links, lists of addresses), against the
 * Google Maps stand-in that this test starts on 127.0.0.1:443; the surefire argLine maps Google's
 * host names there and trusts its certificate.
 */
class GoogleLookupsTest {
    /**
     * The API key the host gives the macros; every expected URL carries it verbatim.
     */
    private static final String KEY = "PLACEHOLDER_GOOGLE_MAPS_API_KEY";
    /**
     * The start of the iframe src for a place embed; each place test appends the place ID and
     * query that its lookup should yield.
     */
    private static final String PLACE_EMBED = "src=\"https://www.google.com/maps/embed/v1/place?q=place_id:";
    /**
     * Oslo's coordinates as the address lookup returns them, with the comma written as %2C, as it
     * appears inside the static-map markers.
     */
    private static final String OSLO = "59.9138688%2C10.7522454";
    private static final String BERGEN = "60.3912628%2C5.3220544";
    private static HttpsServer google;

    @BeforeAll
    static void startGoogle() throws Exception {
        // The server's certificate comes from the trust store named by javax.net.ssl.trustStore,
        // so that property must be set; without it Path.of gets null and throws before any test
        // runs. The port is fixed at 443 because the links carry no port.
        google = GoogleMaps.start(Path.of(System.getProperty("javax.net.ssl.trustStore")), 443);
    }

    @AfterAll
    static void stopGoogle() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        google.stop(0);
    }

    @Test
    void placeLinks() throws Exception {
        // The place name and coordinates are looked up to a place ID. The link's 17z comes out as
        // zoom 16.0z, one level lower, and the link's coordinates become the center.
        assertTrue(render("googlemaps", "display", "href", "https://www.google.com/maps/place/Oslo+City+Hall/@59.9119,10.7336,17z")
                .contains(PLACE_EMBED + "ChIJ3wSTc4BuQUYRzOV53s5hpYc&amp;zoom=16.0z&amp;center=59.9119,10.7336&amp;maptype=roadmap&amp;key=" + KEY + "\""));
        // Without a place name the place is found from the data part of the link; here too 16z
        // becomes 15.0z.
        assertTrue(render("googlemaps", "display", "href", "https://www.google.com/maps/place/@59.927,10.7,16z/data=!4m5!3m4!1s0x46416e644c47dc2f:0x9b0c8a6f0e4d2c11")
                .contains(PLACE_EMBED + "ChIJL9xHTGRuQUYR9sXxFTLyVjg&amp;zoom=15.0z&amp;center=59.927,10.7&amp;maptype=roadmap&amp;key=" + KEY + "\""));
    }

    @Test
    void unknownPlaceGivesTheUnableToGeocodeMessage() throws Exception {
        assertEquals("<div class=\"googlemapsembed-message\">Google Maps could not find the place \"Atlantis\". Check the link,"
                        + " or share the place again from Google Maps.</div>",
                render("googlemaps", "display", "href", "https://www.google.com/maps/place/Atlantis/@0,0,3z").trim());
        // A link without a place name whose lookup fails names an empty place in the message.
        assertTrue(render("googlemaps", "display", "href", "https://www.google.com/maps/place/@0,0,3z/data=!1s0x0:0xabc")
                .contains("could not find the place \"\""));
    }

    @Test
    void shortLinksAreFollowed() throws Exception {
        // Each short link is resolved through the server and then handled as the full link it
        // points to: a place, a plain view at zoom 11.0z, or a place again. One that leads nowhere
        // counts as an invalid link.
        assertTrue(render("googlemaps", "display", "href", "https://goo.gl/maps/cityhall1").contains(PLACE_EMBED + "ChIJ3wSTc4BuQUYRzOV53s5hpYc&amp;"));
        assertTrue(render("googlemaps", "display", "href", "https://maps.app.goo.gl/oslo2").contains(
                "src=\"https://www.google.com/maps/embed/v1/view?zoom=11.0z&amp;center=59.9138688,10.7522454&amp;maptype=roadmap&amp;key="));
        assertTrue(render("googlemaps", "display", "href", "https://g.page/vigeland-park").contains(PLACE_EMBED + "ChIJL9xHTGRuQUYR9sXxFTLyVjg&amp;"));
        assertTrue(render("googlemaps", "display", "href", "https://goo.gl/maps/unknown").contains("The link is not a valid Google Maps link."));
    }

    @Test
    void listOfAddressesInPageView() throws Exception {
        // Each body paragraph is one address, and case does not matter, since "bergen" still
        // geocodes. The zoom parameter is passed on to the static map.
        String html = renderBody("googlemaps-addresses", "display", "<p>Oslo</p><p>bergen</p>", "zoom", "5");
        // The coordinates of both addresses are joined into one markers value with %7C between
        // them, and the page view uses the default 600x400.
        assertTrue(html.contains("<img src=\"https://maps.googleapis.com/maps/api/staticmap?key=" + KEY + "&amp;size=600x400&amp;markers=color%3Ared%7C"
                + OSLO + "%7C" + BERGEN + "&amp;maptype=roadmap&amp;language=en&amp;zoom=5\" width=\"600\" height=\"400\""), html);
        assertTrue(html.contains("Addresses: 2"), html);
    }

    @Test
    void listOfAddressesWithAnUnknownAddress() throws Exception {
        String html = renderBody("googlemaps-addresses", "display", "Oslo<br/>Nowhere<br/>Bergen");
        // The failed address is reported with its position and the total, and an error ID of 48
        // letters and digits that changes on each run, which is why a regex is used.
        assertTrue(html.matches("(?s).*<li>Address 2 of 3 - Google Maps found no location for &quot;Nowhere&quot; \\(error ID [A-Za-z0-9]{48}\\)</li>.*"), html);
        // One failed address is enough to leave out the map image, while the count still includes
        // it.
        assertFalse(html.contains("<img"), html);
        assertTrue(html.contains("Addresses: 3"), html);
    }

    @Test
    void listOfAddressesEdgeCases() throws Exception {
        // A blank body gives an empty markers list and still renders a map rather than an error.
        String empty = renderBody("googlemaps-addresses", "display", " ");
        assertTrue(empty.contains("&amp;markers=color%3Ared%7C&amp;maptype=roadmap"), empty);
        // Escaped markup in an address makes the whole list unreadable, so one error is shown
        // instead of a map.
        assertEquals("<div class=\"googlemapsembed-error\" role=\"alert\">The list of addresses could not be read: write one plain-text address a line.</div>",
                renderBody("googlemaps-addresses", "display", "<p>&lt;b&gt;Oslo</p>").trim());
    }

    @Test
    void listOfAddressesExports() throws Exception {
        String pdf = renderBody("googlemaps-addresses", "pdf", "<p>Oslo</p>", "width", "800");
        // The static image is capped at 640 pixels wide, so width 800 gives size 640x400, and the
        // box centres it with padding-left (800 - 640) / 2 = 80. Height 400 needs no top padding.
        assertTrue(pdf.contains("style=\"width: 800px; height: 400px; padding-left: 80px; padding-top: 0px\"><img src=\"https://maps.googleapis.com"
                + "/maps/api/staticmap?key=" + KEY + "&amp;size=640x400&amp;markers=color%3Ared%7C" + OSLO + "&amp;"), pdf);
        String word = renderBody("googlemaps-addresses", "word", "<p>Bergen</p>", "height", "700");
        // In Word the cap applies to the height: 700 becomes 640 in the size, while the img
        // attributes keep the requested 600 by 700.
        assertTrue(word.contains("size=600x640&amp;markers=color%3Ared%7C" + BERGEN + "&amp;maptype=roadmap&amp;language=en\" width=\"600\" height=\"700\""), word);
    }
}
