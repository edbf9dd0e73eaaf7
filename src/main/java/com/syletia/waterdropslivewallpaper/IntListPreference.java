/*
 * Keeps a list preference's numeric entry value in the stored preferences as an int instead of
 * text.
 */
package com.syletia.waterdropslivewallpaper;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference whose entry values are numbers, stored as an int so that getInt reads them.
 */
public class IntListPreference extends ListPreference {
	public IntListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		// A value that isn't a number throws NumberFormatException.
		return persistInt(Integer.parseInt(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// Reads the stored int, 0 if none, back as text.
		return String.valueOf(getPersistedInt(0));
	}
}
