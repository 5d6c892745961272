/*
 * Reads the chosen player type from the default shared preferences by its enum name, with STREAM
 * when none is stored.
 */
package com.mivorio.dev130378.app196718;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings.
 */
public class PodcastPreferences {

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
