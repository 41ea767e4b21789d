// Stand-in for the ad SDK's interstitial (ads are not rebuilt here): with no ad server it never
// loads, so there is nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	public InterstitialAd(Context context) {}

	public void setAdUnitId(String adUnitId) {}

	public void loadAd(AdRequest adRequest) {}

	public boolean isLoaded() {
		return false;
	}

	public void show() {}
}
