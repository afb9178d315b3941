package com.mivorio.dev546104.app965903;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the current theme. */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The colour held by a theme attribute such as R.attr.colorPrimary. */
	public static int resolveColor(Context context, int attrId) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attrId, value, true);
		return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
	}

	/** The resource id a theme attribute points at, or 0 when it is not set. */
	public static int getThemeResId(Context context, int attrId) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attrId, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
	}

	public static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The primary text colour of a themed toolbar. */
	public static int getToolbarColor(Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary);
	}

	/** The secondary text colour of a themed toolbar, or fallback when the theme has none. */
	public static int getSecondaryTextColor(Context themed, int fallback) {
		TypedValue value = new TypedValue();
		return themed.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)
				? resolveColor(themed, android.R.attr.textColorSecondary) : fallback;
	}
}
