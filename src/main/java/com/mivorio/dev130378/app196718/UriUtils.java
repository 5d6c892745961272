package com.mivorio.dev130378.app196718;

import android.net.Uri;

/**
 * Reads links: what kind they are and how to show them.
 */
public class UriUtils {

	private static final int MAX_DISPLAY_LENGTH = 40;

	// Whether the uri is an http or https link, which the WebView loads itself.
	public static boolean isWebLink(Uri uri) {
		return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
	}

	// Whether the uri is one of the app's own links (scheme "mivorio").
	public static boolean isMivorioLink(Uri uri) {
		return "mivorio".equals(uri.getScheme());
	}

	// The uri as a user reads it: an address without its scheme (mailto:, tel:, sms:...), else the
	// whole uri.
	public static String getDisplayText(Uri uri) {
		return uri.isOpaque() ? uri.getSchemeSpecificPart() : uri.toString();
	}

	// The text cut to its first characters, with "..." at the end, when it is long.
	public static String shortenForDisplay(String text) {
		if (text.length() <= MAX_DISPLAY_LENGTH) {
			return text;
		}
		return text.substring(0, MAX_DISPLAY_LENGTH - 3) + "...";
	}

	// The uri the dialer gets: a tel: uri is dialled as it is.
	public static Uri toDialUri(Uri uri) {
		return uri;
	}
}
