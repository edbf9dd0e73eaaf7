// Stand-in for the ad SDK's interstitial ad (play-services-ads is not served here): loading
// completes on the main looper by calling the listener's onAdLoaded, and show shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * This load always succeeds here, whereas a real load can fail through onAdFailedToLoad.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null) {
				listener.onAdLoaded();
			}
		});
	}

	public void show() {
	}
}
