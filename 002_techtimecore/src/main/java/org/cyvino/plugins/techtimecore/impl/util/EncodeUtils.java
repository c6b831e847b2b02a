/*
 * Percent-encodes error text as UTF-8 form data, with small adjustments for mail bodies and
 * support links.
 */
package org.cyvino.plugins.techtimecore.impl.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Utility class to normalise encoding issues
 * 
 */
public class EncodeUtils {

	public static String encodeForMail(@Nonnull String errorInfo) {
		// URLEncoder turns spaces into "+" and a literal plus into %2B, so this only changes
		// spaces, e.g. "a b" becomes "a%20b".
		return EncodeUtils.utf8Encode(errorInfo).replace("+", "%20");
	}

	public static String encodeForSupportUrl(@Nonnull String errorInfo) {
		// Drops every encoded colon, so "x:y" becomes "xy".
		return EncodeUtils.utf8Encode(errorInfo).replace("%3A", "");
	}

	public static String utf8Encode(@Nonnull String errorInfo) {
		try {
			return URLEncoder.encode(errorInfo, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			// On failure the text is returned unencoded.
			return errorInfo;
		}
	}
}
