package com.mivorio.dev130378.app196718;

import java.util.Locale;

/**
 * Formats a position in ms as "m:ss".
 */
public class TimeFormatter {

	public static String format(int ms) {
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
