package org.cyvino.plugins.googlemapsembed.api;

/**
 * The "@lat,lng,zoomz" part of a Google Maps link, as text.
 */
public class MapCoordinates
{
    final String latitude;
    final String longitude;
    final String zoom;

    public MapCoordinates(String latitude, String longitude, String zoom)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
    }
}
