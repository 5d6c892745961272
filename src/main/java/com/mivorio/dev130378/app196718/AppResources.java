package com.mivorio.dev130378.app196718;

/**
 * The app's resources that the views read by their own names.
 */
public class AppResources {

	public static class ScrimStyleables {
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
		public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
		public static final int[] SlidingPanel = R.styleable.SlidingPanel;
		public static final int[] TintableImageView = R.styleable.TintableImageView;
	}
}
