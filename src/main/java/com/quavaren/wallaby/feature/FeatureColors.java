/*
 * Holds one feature's set of colors and derives button backgrounds and hint colors from it.
 */
package com.quavaren.wallaby.feature;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;

/**
 * The colors a feature's screens are drawn in.
 */
public class FeatureColors {

	@ColorInt public final int _foreground;
	@ColorInt public final int _background;
	@ColorInt public final int _buttonNormal;
	/**
	 * Holds text colors per state, so a pressed or disabled button can look different.
	 */
	public final ColorStateList _buttonText;

	public FeatureColors(@ColorInt int foreground, @ColorInt int background, @ColorInt int buttonNormal, ColorStateList buttonText) {
		_foreground = foreground;
		_background = background;
		_buttonNormal = buttonNormal;
		_buttonText = buttonText;
	}

	/**
	 * A new drawable each call, since a view may tint or filter its own background.
	 */
	public Drawable getButtonBackgroundDrawable() {
		return new ColorDrawable(_buttonNormal);
	}

	/**
	 * The color at half its alpha, for hints.
	 */
	@ColorInt
	public static int createHintColor(@ColorInt int color) {
		// The unsigned shift takes the top seven bits, which is the alpha halved, and moves them
		// back into place. For example, 0xFF336699 becomes 0x7F336699.
		return (color & 0x00FFFFFF) | ((color >>> 25) << 24);
	}
}
