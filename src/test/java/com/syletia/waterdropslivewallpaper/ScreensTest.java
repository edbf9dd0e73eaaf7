/*
 * Checks the app's screens on the host through Robolectric. The home screen's rows must start the
 * expected intents. Back must open a rate dialog whose buttons dismiss it, exit or open the store.
 * The settings screen must store its values under the wallpaper's preferences file. Started
 * intents are read from the shadow's queue rather than actually opened, and a local content
 * provider answers the media query when an image is picked.
 */
package com.syletia.waterdropslivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The home screen, its rows, the agreement, the rate dialog and the settings screen */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * The store page that the rate row, the dialog's rate button and the about setting are
	 * expected to open.
	 */
	private static final String STORE = "https://play.google.com/store/apps/details?id="
			+ "com.syletia.waterdropslivewallpaper";

	/** MainActivity as the launcher opens it, from the manifest's MAIN/LAUNCHER intent */
	private MainActivity launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails if the manifest's launcher entry points at some other activity.
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		// setup drives the activity through its lifecycle to resumed and visible, so its layout
		// and listeners exist.
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	private static Intent clickAndGetStarted(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Returns and removes the latest started intent, or null if the click started none.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void homeScreenShowsVendorLineBannerAndRows() {
		MainActivity activity = launch();
		assertEquals("Syletia: Water Drops Live Wallpaper",
				((TextView) activity.findViewById(R.id.vendor_textview)).getText().toString());
		LinearLayout ads = activity.findViewById(R.id.adsLayout);
		// The banner is expected as the first child of adsLayout.
		assertTrue(ads.getChildAt(0) instanceof AdView);
		for (int id : new int[] { R.id.set_wallpaper, R.id.setting, R.id.rate, R.id.more,
				R.id.license_button }) {
			assertTrue(activity.findViewById(id).hasOnClickListeners());
		}
	}

	@Test
	public void setWallpaperOpensTheChooserOnThisService() {
		MainActivity activity = launch();
		Intent intent = clickAndGetStarted(activity, R.id.set_wallpaper);
		// Runs the main looper's queued tasks, so work posted by the click completes before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle(); // the interstitial loads and is shown
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
		// The chooser must preselect this app's own service, not just any live wallpaper.
		assertEquals(new ComponentName(activity, MyWallpaperService.class),
				intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
	}

	@Test
	public void settingsRowOpensTheSettings() {
		MainActivity activity = launch();
		Intent intent = clickAndGetStarted(activity, R.id.setting);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MyPreferencesActivity.class.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void rateAndMoreRowsOpenTheStore() {
		MainActivity activity = launch();
		// Each row's intent carries its store page as the data URI.
		assertEquals(STORE, clickAndGetStarted(activity, R.id.rate).getDataString());
		assertEquals("https://play.google.com/store/apps/developer?id=sample_developer",
				clickAndGetStarted(activity, R.id.more).getDataString());
	}

	@Test
	public void userAgreementLoadsThePolicyPage() {
		Intent intent = clickAndGetStarted(launch(), R.id.license_button);
		// Builds the agreement activity from the intent the license button started, as the system
		// would.
		UserAgreementActivity agreement = Robolectric
				.buildActivity(UserAgreementActivity.class, intent).setup().get();
		WebView webView = agreement.findViewById(R.id.user_agreement_webview);
		assertEquals("file:///android_asset/user_agreement.html",
				shadowOf(webView).getLastLoadedUrl());
	}

	private static Dialog pressBack(MainActivity activity) {
		activity.onBackPressed();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails unless back left a dialog showing.
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void backOpensTheRateDialog() {
		MainActivity activity = launch();
		Dialog dialog = pressBack(activity);
		// The dialog's static typeface must be set once it has been shown.
		assertNotNull(RateDialog.mediumTypeface);
		// Cancel only closes the dialog; the activity keeps running.
		dialog.findViewById(R.id.btCancle).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		pressBack(activity).findViewById(R.id.btExit).performClick();
		assertTrue(activity.isFinishing());

		// A fresh activity is needed, since the previous one is finishing.
		activity = launch();
		pressBack(activity).findViewById(R.id.btRate).performClick();
		assertEquals(STORE, shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
	}

	private static SharedPreferences prefs() {
		// Uses the same file name constant as the wallpaper service, so these are the values the
		// service reads.
		return RuntimeEnvironment.getApplication().getSharedPreferences(
				MyWallpaperService.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static void click(Preference preference) {
		// Calls the listener directly, as a click in the settings list would.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	@Test
	public void settingsStoreTheirValuesForTheWallpaper() {
		MyPreferencesActivity settings = Robolectric.setupActivity(MyPreferencesActivity.class);
		// Opening the settings is expected to have written these defaults already.
		assertEquals("leaves", prefs().getString("settings_bg_image", null));
		assertEquals(2, prefs().getInt("settings_quality", 0));
		assertFalse(prefs().getBoolean("settings_auto_ripples", true));

		((IntListPreference) settings.findPreference("settings_quality")).setValue("3");
		assertEquals(3, prefs().getInt("settings_quality", 0));

		click(settings.findPreference("settings_about"));
		assertEquals(STORE, shadowOf(settings).getNextStartedActivity().getDataString());
	}

	/** A media provider that knows one picked image */
	public static class Media extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args,
				String order) {
			// Columns follow the caller's projection, and the single row has one value, so callers
			// are expected to ask for one column.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { "/sdcard/Pictures/sea.jpg" });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// The remaining operations are unused here and return null or 0.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void customImageStoresThePickedPathOnlyOnSuccess() {
		MyPreferencesActivity settings = Robolectric.setupActivity(MyPreferencesActivity.class);
		// Clicking the custom image setting is expected to start an image picker for a result.
		click(settings.findPreference("settings_custom_image"));
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.getData());

		// Registers this provider under the authority media.test, so the picked URI below resolves
		// to it.
		Robolectric.setupContentProvider(Media.class, "media.test");
		Intent failed = new Intent().setData(Uri.parse("content://no.such.provider/1"));
		// An OK result whose URI no provider answers must leave the setting unchanged.
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, failed);
		Intent picked = new Intent().setData(Uri.parse("content://media.test/images/1"));
		// A cancelled result must be ignored even though its URI would resolve.
		shadowOf(settings).receiveResult(picker, Activity.RESULT_CANCELED, picked);
		assertEquals("leaves", prefs().getString("settings_bg_image", null));

		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, picked);
		// Only an OK result with a resolvable URI stores the path that the provider's query
		// returned.
		assertEquals("/sdcard/Pictures/sea.jpg", prefs().getString("settings_bg_image", null));
	}
}
