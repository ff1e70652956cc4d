// Stand-in for the ad service's interstitial: loadAd makes an ad ready at once, and show(),
// having nothing to display, closes it at once and tells the listener.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	private AdListener listener = new AdListener();
	private boolean loaded = false;

	public InterstitialAd(Context context) {
	}

	/**
	 * Ignores the unit ID, which the real class stores for loading.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (loaded) {
			loaded = false;
			listener.onAdClosed();
		}
	}
}
