package com.torveza.newsongs;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The colour an attribute resolves to, or 0 when the theme doesn't set it.
	 */
	static int getColorAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// true follows references, so a colour given as a resource reference comes back as that
		// resource.
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// A resource id is read through getColor, which gives a state list's default colour;
		// otherwise data holds the literal ARGB value. A theme colour of 0 (transparent black)
		// can't be told from "unset".
		return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
	}

	/**
	 * The resource an attribute points at, such as the toolbar's style, or 0.
	 */
	static int getResourceAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// false keeps the reference itself, so a style attribute gives the style's id, not its
		// contents.
		if (!context.getTheme().resolveAttribute(attr, value, false)) {
			return 0;
		}
		// With no reference, data holds the raw value.
		return value.resourceId != 0 ? value.resourceId : value.data;
	}

	static Context getThemedContext(Context context, int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	/**
	 * The theme's colour for text and controls.
	 */
	static int getPrimaryColor(Context context) {
		return getColorAttr(context, R.attr.colorPrimary);
	}

	/**
	 * The theme's dimmer colour, for controls that are off; the primary colour when it has none.
	 */
	static int getSecondaryColor(Context context, int primaryColor) {
		int color = getColorAttr(context, android.R.attr.textColorSecondary);
		// A secondary colour of 0 counts as unset.
		return color != 0 ? color : primaryColor;
	}
}
