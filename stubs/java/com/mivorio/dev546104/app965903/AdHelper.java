/*
 * Stand-in for the ad service, which is not rebuilt here: a "banner" is one solid placeholder view
 * put into the screen's ad layout. A second load replaces the first.
 */
package com.mivorio.dev546104.app965903;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
	private AdHelper() {
	}

	public static void loadAd(Activity activity, LinearLayout layout) {
		View banner = new View(activity);
		banner.setBackgroundColor(Color.LTGRAY);
		int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
		layout.removeAllViews();
		layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
	}

	/** Ads resume when a screen comes back; the placeholder needs nothing. */
	public static void refresh() {
	}
}
