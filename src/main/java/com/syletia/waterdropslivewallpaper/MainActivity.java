/*
 * Main menu screen that sends the user to the wallpaper picker, the settings, the store pages or
 * the user agreement. onCreate wires four layout rows to onClick and the license text to
 * openUserAgreement, then adds a banner ad. Choosing "set wallpaper" or "settings" first requests
 * an interstitial ad, which shows itself once it loads, and then starts the target screen.
 * Pressing back opens RateDialog instead of closing the screen.
 */
package com.syletia.waterdropslivewallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends Activity implements View.OnClickListener {
	LinearLayout setwp,setting,rate,more;
	TextView licensetxt,vendortxt;
	
	/**
	 * Loads a smart banner with the unit id from resources and appends it to adsLayout; it relies
	 * on setContentView having run, which is why onCreate calls it last.
	 */
	private void setupAdBanner() {
		AdView bannerAd = new AdView(this);
		bannerAd.setAdSize(AdSize.SMART_BANNER);
		String adUnitId = getString(R.string.admob_banner);
		bannerAd.setAdUnitId(adUnitId);
		AdRequest adRequest = new AdRequest.Builder().build();
		bannerAd.loadAd(adRequest);
		LinearLayout container = (LinearLayout) findViewById(R.id.adsLayout);
		container.addView(bannerAd);
	}

	/**
	 * Loading is asynchronous, so the ad is shown from onAdLoaded only after the request
	 * completes, separately from the startActivity call that onClick makes right after this
	 * returns.
	 */
	private void subscribeToInterstitialAdsForSetWallpaper() {
		InterstitialAd interstitialAd = new InterstitialAd(this);
		String adUnitId = getString(R.string.admob_interstitial);
		interstitialAd.setAdUnitId(adUnitId);
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				interstitialAd.show();
			}
		});
	}
	
	public void openUserAgreement(){
		Intent intent = new Intent(this,UserAgreementActivity.class);
		startActivity(intent);
	}

	/**
	 * super is not called, so back never finishes this activity directly; the RateDialog
	 * constructor shows itself, and its Exit and Rate buttons finish the activity. A theme of 0
	 * makes Dialog use the context's default dialog theme.
	 */
	@Override
	public void onBackPressed() {
        if (Build.VERSION.SDK_INT >= 11) {
            new RateDialog(MainActivity.this,
                    android.R.style.Theme_Holo_Dialog_NoActionBar);
        } else {
            new RateDialog(MainActivity.this, 0);
        }
    }

	@Override
	public void onClick(View view) {
		// Views are compared by identity with the fields assigned in onCreate.
		if (view == setwp) {
			subscribeToInterstitialAdsForSetWallpaper();
			Intent intent = new Intent(
					WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			// The extra preselects this app's wallpaper service in the system preview.
			intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
					new ComponentName(this, MyWallpaperService.class));
			startActivity(intent);
		} else if (view == setting) {
			subscribeToInterstitialAdsForSetWallpaper();
			Intent myIntent = new Intent(MainActivity.this,
					MyPreferencesActivity.class);
			startActivity(myIntent);
		} else if (view == rate) {
			// The store link is built from the package name, e.g.
			// details?id=com.syletia.waterdropslivewallpaper.
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id="
							+ getPackageName())));
		} else if (view == more) {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/developer?id=sample_developer")));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		vendortxt = (TextView) findViewById(R.id.vendor_textview);
		vendortxt.setText(getString(R.string.about_vendor)+ " " + getString(R.string.app_name));
		licensetxt = (TextView) findViewById(R.id.license_button);
		licensetxt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openUserAgreement();
				
			}
		});
		// The casts require these ids to be LinearLayouts in activity_main.
		setwp = (LinearLayout) findViewById(R.id.set_wallpaper);
		setting = (LinearLayout) findViewById(R.id.setting);
		rate = (LinearLayout) findViewById(R.id.rate);
		more = (LinearLayout) findViewById(R.id.more);
		setwp.setOnClickListener(this);
		setting.setOnClickListener(this);
		rate.setOnClickListener(this);
		more.setOnClickListener(this);
		setupAdBanner();
	}
}
