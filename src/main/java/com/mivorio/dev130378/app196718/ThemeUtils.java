package com.mivorio.dev130378.app196718;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads colours and styles from the theme.
 */
public class ThemeUtils {

	// The colour the theme gives the attribute; 0 when it gives none.
	public static int getAttrColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}
}
