/*
 * Static helpers that resolve theme attributes and derive colours from them. resolveResourceId
 * finds a style and getBackgroundColor reads that style's background. From that background,
 * getForegroundColor picks a readable text colour and getAccentColor a dimmed accent.
 */
package com.solrivio.nabimp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours derived from the theme: the toolbar style's background, a readable colour on it, and a
 * muted accent for controls that are off.
 */
final class ThemeUtils
{
	/**
	 * The resource that a theme attribute points at, such as the style in toolbar_theme, or 0.
	 */
	static int resolveResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// The true argument follows references, so an attribute that points at another attribute
		// resolves all the way to its final resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The android:colorBackground of a style; white when the style sets none.
	 */
	static int getBackgroundColor(Context context, int styleResId)
	{
		TypedArray styles = context.obtainStyledAttributes(styleResId,
				new int[] { android.R.attr.colorBackground });
		int color = styles.getColor(0, Color.WHITE);
		// The TypedArray is recycled once the colour has been read, as the API requires.
		styles.recycle();
		return color;
	}

	/**
	 * White on a dark background, black on a light one.
	 */
	static int getForegroundColor(int backgroundColor)
	{
		// The weights 0.299, 0.587 and 0.114 give perceived brightness on a 0 to 255 scale. For
		// example, #FF8000 gives 0.299*255 + 0.587*128 ≈ 151.4.
		double luminance = 0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
				+ 0.114 * Color.blue(backgroundColor);
		// 128 splits the scale in half, so the #FF8000 example (≈151.4) gets black text.
		return (luminance < 128) ? Color.WHITE : Color.BLACK;
	}

	/**
	 * The accent halfway towards the background, opaque. Example: white on black gives #FF7F7F7F.
	 */
	static int getAccentColor(int backgroundColor, int accentColor)
	{
		// Each channel is averaged with integer division; Color.rgb makes the result opaque
		// whatever alpha the inputs had.
		return Color.rgb((Color.red(backgroundColor) + Color.red(accentColor)) / 2,
				(Color.green(backgroundColor) + Color.green(accentColor)) / 2,
				(Color.blue(backgroundColor) + Color.blue(accentColor)) / 2);
	}

	/**
	 * The colour that a theme attribute resolves to, or 0 when the theme does not set it.
	 */
	static int resolveColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true))
		{
			return 0;
		}
		// A reference is looked up as a colour resource, while a colour written inline in the
		// theme is returned straight from data.
		return (value.resourceId != 0) ? context.getResources().getColor(value.resourceId) : value.data;
	}
}
