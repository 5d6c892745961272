package com.mivorio.dev130378.app196718;

import android.content.Context;

/**
 * The app's name, as the screens show it.
 */
public class AppIconResolver {

	// The string resource id of the app's name, from the application info.
	public static int resolve(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	// The string with that resource id.
	public static String getLabel(Context context, int resId) {
		return context.getString(resId);
	}
}
