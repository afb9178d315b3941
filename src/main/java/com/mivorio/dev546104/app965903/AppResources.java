package com.mivorio.dev546104.app965903;

/** Attribute sets of the app's custom views. */
public final class AppResources {
	private AppResources() {
	}

	public static final class StyleableAttrs {
		/** adjustDimension, heightRatio, parentId, widthRatio: indices 0 to 3. */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private StyleableAttrs() {
		}
	}
}
