package org.cyvino.plugins.googlemapsembed.api;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * The macro parameters that are passed on to the rendered map. MacroHandler and
 * MacroHandlerListOfAddresses keep a value only when its parameter is known and the value valid.
 */
public enum Parameter
{
    // Read by the exports with Integer.parseInt, so only whole numbers pass.
    WIDTH("width", Pattern.compile("\\d{1,9}")),
    HEIGHT("height", Pattern.compile("\\d{1,9}")),
    ID("id"),
    CLASS("class"),
    TITLE("title"),
    STYLE("style"),
    FRAMEBORDER("frameborder"),
    LONGDESC("longdesc"),
    MARGINHEIGHT("marginheight"),
    MARGINWIDTH("marginwidth"),
    NAME("name"),
    SCROLLING("scrolling"),
    LANGUAGE("language"),
    MAPTYPE("maptype"),
    ZOOM("zoom");

    private static final String ROADMAP = "roadmap";
    private static final String SATELLITE = "satellite";
    private static final String DEFAULT_LANGUAGE = "en";
    private static final int MIN_ZOOM = 0;
    private static final int MAX_ZOOM = 21;

    private final String key;
    private final Pattern format;

    Parameter(String key)
    {
        this(key, null);
    }

    Parameter(String key, Pattern format)
    {
        this.key = key;
        this.format = format;
    }

    /**
     * @return the parameter with this macro key, or null for a key it does not know.
     */
    public static Parameter get(String key)
    {
        for (Parameter parameter : values())
        {
            if (parameter.key.equals(key))
            {
                return parameter;
            }
        }
        return null;
    }

    /**
     * Blank values are never valid; zoom must be a level Google takes and width and height whole
     * numbers.
     */
    public boolean isValid(String value)
    {
        if (StringUtils.isBlank(value))
        {
            return false;
        }
        if (this == ZOOM)
        {
            return getZoomLevel(value) != null;
        }
        return format == null || format.matcher(value).matches();
    }

    /**
     * "satellite" when a satellite map is asked for (e.g. "Satellite"), otherwise "roadmap" (e.g.
     * the Nordic macro's "Road map", or no value at all).
     */
    public static String getMapType(String value)
    {
        return StringUtils.containsIgnoreCase(value, SATELLITE) ? SATELLITE : ROADMAP;
    }

    /**
     * The language code Google takes, "en" when none is given.
     */
    public static String getLanguageCode(String value)
    {
        return StringUtils.isBlank(value) ? DEFAULT_LANGUAGE : value.trim();
    }

    /**
     * @return the zoom level 0 to 21, or null for a missing, non-numeric or out-of-range value.
     */
    public static Integer getZoomLevel(String value)
    {
        if (StringUtils.isBlank(value))
        {
            return null;
        }
        try
        {
            int zoom = Integer.parseInt(value.trim());
            return zoom >= MIN_ZOOM && zoom <= MAX_ZOOM ? zoom : null;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
