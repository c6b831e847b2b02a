package org.cyvino.plugins.googlemapsembed.api;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Google hosts that a maps page link may come from.
 */
public class GoogleDomains
{
    private static final Pattern HTTPS_HOST = Pattern.compile("^https://([^/?#:]+)(:\\d+)?([/?#].*)?$", Pattern.CASE_INSENSITIVE);
    // google.TLD, google.co.CC or google.com.CC, bare or with www. or maps.
    private static final Pattern GOOGLE_HOST = Pattern.compile("^((www|maps)\\.)?google\\.(co\\.[a-z]{2}|com\\.[a-z]{2}|[a-z]{2,})$");

    private GoogleDomains()
    {
    }

    /**
     * True only for an https URL whose host is a Google host.
     */
    public static boolean isValidMapsUrl(String url)
    {
        if (url == null)
        {
            return false;
        }
        Matcher matcher = HTTPS_HOST.matcher(url.trim());
        return matcher.matches() && GOOGLE_HOST.matcher(matcher.group(1).toLowerCase(Locale.ROOT)).matches();
    }
}
