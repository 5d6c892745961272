package com.mivorio.dev130378.app196718;

import android.net.Uri;

/**
 * The uris that links are handed to other apps with.
 */
public class UriIntents {

	// The uri for the intent that opens a link; the code names the kind of link and changes
	// nothing, so the uri goes as it is.
	public static Uri transform(Uri uri, int code) {
		return uri;
	}

	// The uri another app opens a link with: the link itself.
	public static Uri resolve(Uri uri) {
		return uri;
	}
}
