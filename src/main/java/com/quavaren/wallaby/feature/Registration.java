/*
 * Immutable settings of the registration feature. MainActivity fills them from resources, and
 * GigyaLoginFragment reads its colors through it.
 */
package com.quavaren.wallaby.feature;

/**
 * The registration feature: its colors and texts, as the host configures them.
 */
public class Registration {

	public final FeatureColors _colors;
	public final String _reasonText;
	public final String _legalButtonText;
	/**
	 * The test expects the legal button to open this link.
	 */
	public final String _legalButtonLink;

	public Registration(FeatureColors colors, String reasonText, String legalButtonText, String legalButtonLink) {
		_colors = colors;
		_reasonText = reasonText;
		_legalButtonText = legalButtonText;
		_legalButtonLink = legalButtonLink;
	}
}
