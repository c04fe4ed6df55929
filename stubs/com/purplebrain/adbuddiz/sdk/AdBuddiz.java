// Stand-in for the ad service: no ad network is reached; it is ready once cacheAds has run, and
// showing an ad shows nothing.
package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;

public class AdBuddiz {

	private static volatile boolean cached;

	public static void setPublisherKey(String publisherKey) {
	}

	public static void cacheAds(Activity activity) {
		cached = true;
	}

	public static boolean isReadyToShowAd(Activity activity) {
		return cached;
	}

	/**
	 * Shows nothing, unlike the real SDK's full-screen ad.
	 */
	public static void showAd(Activity activity) {
	}
}
