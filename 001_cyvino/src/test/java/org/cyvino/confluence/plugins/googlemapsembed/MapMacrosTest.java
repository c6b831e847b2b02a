/*
 * Renders the googlemaps, Nordic and address macros on the shared licensed host and compares the
 * HTML with the expected markup for page view, PDF and Word. The tests cover which parameters are
 * kept, dropped or refused, how each kind of link becomes an embed URL, how the exports size and
 * centre a static image, and the licence check. One test sets a system property and clears it
 * again in a finally block. The licence test builds its own unlicensed host.
 */
package org.cyvino.confluence.plugins.googlemapsembed;

import static org.cyvino.confluence.plugins.googlemapsembed.LicensedHost.render;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.host.Host;

/**
 * The maps macros run through the host stand-in as Confluence runs them on a page.
 */
class MapMacrosTest {
    private static final String KEY = "PLACEHOLDER_GOOGLE_MAPS_API_KEY";
    /**
     * The opening of the error box; on an error the macro shows this box and a message instead of
     * a map.
     */
    private static final String ERROR = "<div class=\"googlemapsembed-error\" role=\"alert\">";
    /**
     * A link with coordinates and zoom 12z that is valid on its own; the error tests combine it
     * with parameters that clash with a link.
     */
    private static final String PAGE_LINK = "https://www.google.com/maps/@59.9139,10.7522,12z";

    @Test
    void searchMapInPageView() throws Exception {
        // Every parameter here is valid, so all of them pass through: "Satellite" becomes
        // satellite, and the markup in the title is escaped inside the attribute.
        String html = render("googlemaps", "display", "search", "Oslo", "language", "no", "maptype", "Satellite",
                "zoom", "12", "width", "800", "height", "300", "title", "Map <b>");
        assertEquals("<iframe src=\"https://www.google.com/maps/embed/v1/search?q=Oslo&amp;key=" + KEY
                + "&amp;maptype=satellite&amp;language=no&amp;zoom=12\" width=\"800\" height=\"300\" frameborder=\"0\""
                + " marginheight=\"0\" marginwidth=\"0\" scrolling=\"no\" title=\"Map &lt;b&gt;\" allowfullscreen></iframe>", html.trim());
    }

    @Test
    void invalidParametersKeepTheDefaults() throws Exception {
        // Each value fails its check: 60% is not a whole number, 30 is above the zoom limit of 21,
        // and a blank scrolling value is invalid. So the defaults 600, 400 and scrolling "no"
        // stay, and no zoom is sent.
        String html = render("googlemaps", "display", "search", "Oslo", "width", "60%", "zoom", "30", "scrolling", " ");
        assertTrue(html.contains("width=\"600\" height=\"400\""), html);
        assertTrue(html.contains("scrolling=\"no\""), html);
        assertFalse(html.contains("zoom="), html);
        // The leading space makes " 700" fail the digit pattern, so the PDF keeps the 600x400
        // default.
        assertTrue(render("googlemaps", "pdf", "search", "Oslo", "width", " 700").contains("size=600x400"));
    }

    @Test
    void linkMapsInPageView() throws Exception {
        // A plain view link: 12z becomes 11.0z, and the coordinates become the center.
        assertTrue(render("googlemaps", "display", "href", PAGE_LINK).contains(
                "src=\"https://www.google.com/maps/embed/v1/view?zoom=11.0z&amp;center=59.9139,10.7522&amp;maptype=roadmap&amp;key=" + KEY + "\""));
        // A Street View link turns into a streetview embed whose location, heading, pitch and
        // field of view are taken from the link.
        assertTrue(render("googlemaps", "display", "href", "https://www.google.com/maps/@48.8584,2.2945,3a,75y,90h,95t/data=!3m6!1e1"
                + "!3m4!1sAF1Qip!2e10!6shttps:%2F%2Fstreetviewpixels-pa.googleapis.com%2Fv1!7i13312!8i6656").contains(
                "src=\"https://www.google.com/maps/embed/v1/streetview?location=48.8584,2.2945&amp;heading=90&amp;pitch=5.0&amp;fov=75&amp;key="));
        // For directions, the first and last places become origin and destination and the places
        // in between become waypoints. Mode and avoid come from the link's data part, and 7z
        // becomes 6.0z.
        assertTrue(render("googlemaps", "display", "href", "https://www.google.com/maps/dir/Oslo/Drammen/Bergen/@60.0,8.0,7z/data=!4m2!4m1!3e2!1b1").contains(
                "src=\"https://www.google.com/maps/embed/v1/directions?origin=Oslo&amp;destination=Bergen&amp;waypoints=Drammen"
                        + "&amp;mode=walking&amp;avoid=highways&amp;units=metric&amp;zoom=6.0z&amp;center=60.0,8.0&amp;maptype=roadmap&amp;key="));
        // A pasted iframe is reduced to its src, and output=embed is added to it.
        assertTrue(render("googlemaps", "display", "href", "<iframe src=\"https://www.google.com/maps/embed?pb=!1m18!1m12\" width=\"600\"></iframe>")
                .contains("src=\"https://www.google.com/maps/embed?pb=!1m18!1m12&amp;output=embed\""));
        // A My Maps viewer link over http is rewritten to the https embed form, and its query is
        // kept.
        assertTrue(render("googlemaps", "display", "href", "http://www.google.com/maps/d/viewer?mid=1abc&z=10")
                .contains("src=\"https://www.google.com/maps/d/embed?mid=1abc&amp;z=10&amp;output=embed\""));
    }

    @Test
    void linkMapErrors() throws Exception {
        // A search and a link together are refused, and so are language, map type and zoom given
        // with a link.
        assertEquals(ERROR + "Give either a search or a link, not both.</div>",
                render("googlemaps", "display", "href", PAGE_LINK, "search", "Oslo").trim());
        assertEquals(ERROR + "Language can only be set for a search, not for a link.</div>",
                render("googlemaps", "display", "href", PAGE_LINK, "language", "de").trim());
        assertEquals(ERROR + "Map type can only be set for a search, not for a link.</div>",
                render("googlemaps", "display", "href", PAGE_LINK, "maptype", "Satellite").trim());
        assertEquals(ERROR + "Zoom can only be set for a search, not for a link.</div>",
                render("googlemaps", "display", "href", PAGE_LINK, "zoom", "3").trim());
        // A link whose host is not a Google host is refused.
        assertEquals(ERROR + "The link is not a valid Google Maps link.</div>",
                render("googlemaps", "display", "href", "https://example.com/maps/@1,2,3z").trim());
    }

    @Test
    void defaultMapWithoutSearchOrLink() throws Exception {
        // With neither a search nor a link, the macro shows a fixed world view at zoom 1, and the
        // language given is not added to this URL.
        assertTrue(render("googlemaps", "display", "language", "de").contains(
                "src=\"https://www.google.com/maps/embed/v1/view?center=0%2C60&amp;key=" + KEY + "&amp;zoom=1\""));
    }

    @Test
    void pdfExport() throws Exception {
        // The static image is capped at 640 on each side, so 800x700 gives 640x640, and the box
        // centres it with padding (800 - 640) / 2 = 80 on the left and (700 - 640) / 2 = 30 on
        // top. A search given no zoom exports at zoom 18.
        assertEquals("<div class=\"googlemapsembed-export\" style=\"width: 800px; height: 700px; padding-left: 80px; padding-top: 30px\">"
                + "<img src=\"https://maps.googleapis.com/maps/api/staticmap?maptype=roadmap&amp;size=640x640&amp;key=" + KEY
                + "&amp;center=Oslo&amp;zoom=18&amp;language=en&amp;markers=color%3Ared%7COslo\" alt=\"\"/></div>",
                render("googlemaps", "pdf", "search", "Oslo", "width", "800", "height", "700").trim());
        // A view link exports at its own zoom 12, centred on its coordinates with a marker there.
        // The 600x400 default is inside the cap, so the size is not changed.
        assertTrue(render("googlemaps", "pdf", "href", PAGE_LINK).contains("size=600x400&amp;key=" + KEY
                + "&amp;center=59.9139%2C10.7522&amp;zoom=12&amp;language=en&amp;markers=color%3Ared%7C59.9139%2C10.7522\""));
    }

    @Test
    void pdfOfALinkWithoutCoordinatesShowsTheDefaultImageAndATinyLink() throws Exception {
        String image = "<img src=\"http://localhost:8090/download/resources/org.cyvino.confluence.plugins.googlemapsembed/GoogleMapsEmbed_80_v2.png\"";
        // A place link without coordinates cannot be drawn as a static map, so the PDF falls back
        // to the plug-in's image. With no page ID, there is no link to the page.
        String noPage = render("googlemaps", "pdf", "href", "https://www.google.com/maps/place/Oslo");
        assertTrue(noPage.contains(image) && noPage.contains("(no link to the page is available)"), noPage);
        // host.pageId gives the render a page, which turns into a short link to that page;
        // clearing it in finally keeps it from reaching later tests.
        System.setProperty("host.pageId", "123456");
        try {
            String onPage = render("googlemaps", "pdf", "href", "https://www.google.com/maps/place/Oslo");
            assertTrue(onPage.contains(image) && onPage.contains("Open the page to see it: http://localhost:8090/x/2n9c</p>"), onPage);
        } finally {
            System.clearProperty("host.pageId");
        }
    }

    @Test
    void wordExport() throws Exception {
        // Word keeps the requested 900x300 in the img attributes, while the image asked of Google
        // is 640x300.
        assertEquals("<div class=\"googlemapsembed-export\"><img src=\"https://maps.googleapis.com/maps/api/staticmap?maptype=satellite&amp;size=640x300"
                + "&amp;key=" + KEY + "&amp;center=Oslo&amp;zoom=5&amp;language=en&amp;markers=color%3Ared%7COslo\" width=\"900\" height=\"300\" alt=\"\"/></div>",
                render("googlemaps", "word", "search", "Oslo", "width", "900", "height", "300", "maptype", "satellite", "zoom", "5").trim());
    }

    @Test
    void nordicParametersAreTranslated() throws Exception {
        // The Nordic keys address, zoom_level and map_type are translated, and the map type
        // "normal" is taken as roadmap.
        assertTrue(render("googlemaps-nordic", "display", "address", "Oslo", "zoom_level", "10", "map_type", "normal").contains(
                "src=\"https://www.google.com/maps/embed/v1/search?q=Oslo&amp;key=" + KEY + "&amp;maptype=roadmap&amp;language=en&amp;zoom=10\""));
        // zoom is not a key the Nordic macro reads, so the 5 is ignored and the Word export uses
        // zoom 14.
        assertTrue(render("googlemaps-nordic", "word", "address", "Oslo", "zoom", "5").contains("&amp;zoom=14&amp;"));
    }

    @Test
    void wikiMarkupEntryDropsEntriesThatAreNotStrings() throws Exception {
        // A wiki-markup macro gets a raw map. The Integer zoom value and the Integer key are both
        // dropped, so the result equals a plain search for Oslo with the defaults.
        Map<Object, Object> raw = new HashMap<>();
        raw.put("search", "Oslo");
        raw.put("zoom", 3);
        raw.put(7, "width");
        String html = LicensedHost.get().macro("googlemaps", true, "display", raw, "");
        assertTrue(html.contains("embed/v1/search?q=Oslo&amp;key=" + KEY + "&amp;maptype=roadmap&amp;language=en\""), html);
    }

    @Test
    void withoutALicenceEveryMacroShowsTheLicenceError() throws Exception {
        // The three macros, in each output type and entry path tried here, must all give this same
        // error when the host is built without a licence.
        String licenceError = ERROR + "Google Maps macros need a valid licence. Ask your administrator to check the app licence.</div>";
        // Left open: the host's static ComponentLocator now points at it.
        Host unlicensed = new Host();
        assertEquals(licenceError, unlicensed.macro("googlemaps", false, "display", Map.of("search", "Oslo"), "").trim());
        assertEquals(licenceError, unlicensed.macro("googlemaps-nordic", true, "pdf", Map.of("address", "Oslo"), "").trim());
        assertEquals(licenceError, unlicensed.macro("googlemaps-addresses", false, "word", Map.of(), "Oslo").trim());
    }
}
