package com.syletia.waterdropslivewallpaper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Activity holding the wallpaper settings.
 */
public class MyPreferencesActivity extends PreferenceActivity {
	private boolean resumed = false;

	class ImagePickerListener implements Preference.OnPreferenceClickListener {
		
		@Override
		public final boolean onPreferenceClick(Preference preference) {
			/*
			 * We start a request for user to chose an image used as source for
			 * background texture
			 */
			Intent imagePicker = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Request code 3 must match the case in onActivityResult.
			startActivityForResult(imagePicker, 3);
			return true;
		}
	}

	class OpenStoreListener implements Preference.OnPreferenceClickListener {
		@Override
		public final boolean onPreferenceClick(Preference preference) {
			/* We start a request to launch Android Market */
			Intent openStore = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id="
							+ MyPreferencesActivity.this.getPackageName()));
			MyPreferencesActivity.this.startActivity(openStore);
			return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 3:
			/*
			 * We finished the request to pick up custom texture for background.
			 * The path of the picked image file is stored in the user's
			 * preferences so the new background is used
			 */
			if (resultCode == RESULT_OK) {
				// Any RuntimeException from the query, an empty cursor or a missing column is
				// logged, and the stored setting is left unchanged.
				String[] projection = { MediaStore.Images.Media.DATA };
				Cursor cursor = null;
				try {
					cursor = getContentResolver().query(data.getData(),
							projection, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(projection[0]);
					String filePath = cursor.getString(columnIndex);
					cursor.close();
					// We get the path to file
					// change the preferences

					PreferenceManager.setDefaultValues(getApplicationContext(),
							MyWallpaperService.SHARED_PREFS_NAME,
							Context.MODE_PRIVATE, R.xml.prefs, false);
					SharedPreferences prefs = getSharedPreferences(
							MyWallpaperService.SHARED_PREFS_NAME,
							Context.MODE_PRIVATE);
					SharedPreferences.Editor ed = prefs.edit();
					// Writing this key fires the wallpaper engine's change listener, which then
					// loads the path as a custom background.
					ed.putString("settings_bg_image", filePath);
					ed.commit();

				} catch (RuntimeException ex) {
					Log.e("MyPreferences activity",
							"Error while getting path to custom image: " + ex);
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			break;
		default:

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before addPreferencesFromResource so the screen reads and writes the
		// wallpaper's shared file, not the default one.
		getPreferenceManager().setSharedPreferencesName(
				MyWallpaperService.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.prefs);

		// Both keys must exist in R.xml.prefs or findPreference returns null.
		Preference openStore = findPreference("settings_about");
		openStore.setOnPreferenceClickListener(new OpenStoreListener());

		Preference imagePicker = findPreference("settings_custom_image");
		imagePicker.setOnPreferenceClickListener(new ImagePickerListener());
	}

	@Override
	protected void onPause() {
		resumed = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		resumed = true;
		super.onResume();
	}
}
