package com.mivorio.dev130378.app196718;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it shows no ad and leaves the container empty.
 */
public class AdManager {

	public static void loadContentAd(Activity activity, LinearLayout container) {
	}

	public static void loadContentAd(Activity activity, LinearLayout container, AdSettings.Placement placement) {
	}

	public static void refresh() {
	}
}
