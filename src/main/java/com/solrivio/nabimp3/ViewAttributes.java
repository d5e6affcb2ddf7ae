package com.solrivio.nabimp3;

/**
 * The attribute sets that the app's custom views read, in the order that they read them.
 */
final class ViewAttributes
{
	static final class Styleable
	{
		/** adjust flags, ratio parent id, width ratio, height ratio */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
