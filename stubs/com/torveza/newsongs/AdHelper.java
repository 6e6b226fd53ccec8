// Stand-in for the ad service: the app's content ad slot stays empty, no ad is loaded or shown.
package com.torveza.newsongs;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {

	private AdHelper() {
	}

	static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	static void refresh() {
	}
}
