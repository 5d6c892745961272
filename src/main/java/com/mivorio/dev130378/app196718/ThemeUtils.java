package com.mivorio.dev130378.app196718;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the theme.
 */
public class ThemeUtils {

	// The style the theme gives the attribute; 0 when it gives none.
	public static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	// The theme's primary text colour.
	public static int getTextColor(Context themed) {
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	// The theme's secondary text colour, or colour when it has none.
	public static int getTintColor(Context themed, int colour) {
		int tint = getAttrColor(themed, android.R.attr.textColorSecondary);
		return tint != 0 ? tint : colour;
	}

	// The colour the theme gives the attribute; 0 when it gives none.
	public static int getAttrColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}
}
